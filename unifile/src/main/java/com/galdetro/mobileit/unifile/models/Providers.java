/*
 * Groups the two provider collections: MandatoryProviders, whose entries carry full settings, and
 * SupportedProviders, which is only a list of strings.
 */
package com.galdetro.mobileit.unifile.models;

public class Providers {
    /**
     * Both fields stay null until set; the getters return the stored objects, not copies.
     */
    private MandatoryProviders MandatoryProviders;

    private SupportedProviders SupportedProviders;

    public MandatoryProviders getMandatoryProviders ()
    {
        return MandatoryProviders;
    }

    public void setMandatoryProviders (MandatoryProviders MandatoryProviders)
    {
        this.MandatoryProviders = MandatoryProviders;
    }

    public SupportedProviders getSupportedProviders ()
    {
        return SupportedProviders;
    }

    public void setSupportedProviders (SupportedProviders SupportedProviders)
    {
        this.SupportedProviders = SupportedProviders;
    }

}
