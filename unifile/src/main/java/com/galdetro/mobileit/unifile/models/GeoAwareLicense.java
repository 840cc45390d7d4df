/*
 * Model with public fields whose GeoAwareLicenseID is the @PrimaryProperty key used by
 * ListOperations comparisons.
 */
package com.galdetro.mobileit.unifile.models;

import com.galdetro.mobileit.unifile.helpers.PrimaryProperty;

import java.util.UUID;

public class GeoAwareLicense {

    @PrimaryProperty
    public UUID GeoAwareLicenseID;
    public String LicenseKey;
    public double Latitude;
    public double Longitude;
    public int Radius;
    public boolean AvailableOutsideRange;
}
