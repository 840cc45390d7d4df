/*
 * Plain bean of six String properties describing a provider, each read and written through a
 * getter and setter that return or store the field unchanged.
 */
package com.galdetro.mobileit.unifile.models;

public class MandatoryProvider {
    private String Name;

    private String ProviderType;

    private String ProviderUri;

    /**
     * Kept as a String rather than a boolean; no parsing is done here.
     */
    private String UseDomainCredentials;

    private String DefaultUser;

    private String DefaultPassword;

    /**
     * Each getter returns null until its setter has been called.
     */
    public String getName ()
    {
        return Name;
    }

    public void setName (String Name)
    {
        this.Name = Name;
    }

    public String getProviderType ()
    {
        return ProviderType;
    }

    public void setProviderType (String ProviderType)
    {
        this.ProviderType = ProviderType;
    }

    public String getProviderUri ()
    {
        return ProviderUri;
    }

    public void setProviderUri (String ProviderUri)
    {
        this.ProviderUri = ProviderUri;
    }

    public String getUseDomainCredentials ()
    {
        return UseDomainCredentials;
    }

    public void setUseDomainCredentials (String UseDomainCredentials)
    {
        this.UseDomainCredentials = UseDomainCredentials;
    }

    public String getDefaultUser ()
    {
        return DefaultUser;
    }

    public void setDefaultUser (String DefaultUser)
    {
        this.DefaultUser = DefaultUser;
    }

    public String getDefaultPassword ()
    {
        return DefaultPassword;
    }

    public void setDefaultPassword (String DefaultPassword)
    {
        this.DefaultPassword = DefaultPassword;
    }

}
