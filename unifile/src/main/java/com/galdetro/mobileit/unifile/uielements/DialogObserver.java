/*
 * Callback that receives the integer progress value pushed by an observable dialog.
 */
package com.galdetro.mobileit.unifile.uielements;

public interface DialogObserver {
	public void updateDialog(int progress);
}
