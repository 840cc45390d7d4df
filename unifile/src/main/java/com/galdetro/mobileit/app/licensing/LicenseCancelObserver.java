/*
 * Callback an observer implements so it can refresh its license view.
 */
package com.galdetro.mobileit.app.licensing;

public interface LicenseCancelObserver {
    public void updateLicenseView();
}
