/*
 * Top of the chain ProviderInfo → Providers → mandatory and supported providers.
 */
package com.galdetro.mobileit.unifile.models;

public class ProviderInfo {
    private Providers Providers;

    public Providers getProviders ()
    {
        return Providers;
    }

    public void setProviders (Providers Providers)
    {
        this.Providers = Providers;
    }

}
