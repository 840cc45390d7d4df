/*
 * Observer contract: a dialog keeps registered DialogObservers and pushes its progress to them on
 * notify.
 */
package com.galdetro.mobileit.unifile.uielements;

public interface ObservableDialog {
	public void registerObserver(DialogObserver dialogObserver);
	public void removeObserver(DialogObserver dialogObserver);
	public void notifyObservers();
}
