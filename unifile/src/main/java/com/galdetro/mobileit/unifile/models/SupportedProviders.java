/*
 * Holds the supported providers as a plain list of strings, stored and returned by reference.
 */
package com.galdetro.mobileit.unifile.models;

import java.util.ArrayList;

public class SupportedProviders {
    private ArrayList<String> Provider;

    public ArrayList<String> getProvider ()
    {
        return Provider;
    }

    public void setProvider (ArrayList<String> Provider)
    {
        this.Provider = Provider;
    }

}
