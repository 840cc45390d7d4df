/*
 * Holds a list of MandatoryProvider entries; the getter returns the same list object the setter
 * stored.
 */
package com.galdetro.mobileit.unifile.models;

import java.util.ArrayList;

public class MandatoryProviders {
    private ArrayList<MandatoryProvider> MandatoryProvider;

    public ArrayList<MandatoryProvider> getMandatoryProvider ()
    {
        return MandatoryProvider;
    }

    public void setMandatoryProvider (ArrayList<MandatoryProvider> MandatoryProvider)
    {
        this.MandatoryProvider = MandatoryProvider;
    }
}
