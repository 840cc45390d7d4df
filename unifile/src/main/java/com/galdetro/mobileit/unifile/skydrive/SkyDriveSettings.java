package com.galdetro.mobileit.unifile.skydrive;

// Holds the SkyDrive factory in a static variable
public class SkyDriveSettings {
    public static SkyDriveFactory factory;
}
