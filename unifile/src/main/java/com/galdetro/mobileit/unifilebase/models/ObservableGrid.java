/*
 * Contract for attaching a GridObserver and later firing its update callback on demand.
 */
package com.galdetro.mobileit.unifilebase.models;

public interface ObservableGrid {

    void registerObserver(GridObserver gridObserver);
    void triggerObserver();
}
