/*
 * Callback interface whose update method an observable grid calls to announce changes.
 */
package com.galdetro.mobileit.unifilebase.models;

public interface GridObserver {
    void update();
}
