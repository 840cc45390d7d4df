/*
 * Subject side of an observer pattern: implementers keep LicenseCancelObserver listeners and
 * notify them.
 */
package com.galdetro.mobileit.app.licensing;

public interface LicenseCancelObservable {

    public void registerObserver(LicenseCancelObserver o);

    public void removeObserver(LicenseCancelObserver o);

    public void notifyObservers();
}
