/*
 * Progress dialog that passes each setProgress value to its registered DialogObservers and keeps
 * the most recently constructed dialog in a static field. Background code reaches it through
 * getInstance without holding a reference, so progress goes to whichever dialog was created last,
 * and getInstance returns null until one has been constructed.
 */
package com.galdetro.mobileit.unifile.uielements;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

public class UnifileDialog extends ProgressDialog implements ObservableDialog {
		
	int progress = 0;
	ArrayList<DialogObserver> dialogObservers;
	static UnifileDialog currentInstance;
		
	public UnifileDialog(Context context) {
		super(context);	
		dialogObservers = new ArrayList<DialogObserver>();
		currentInstance = this;
	}
	
	@Override
	public void setProgress(int value) {
		super.setProgress(value);
		
		progress = value;		
		this.notifyObservers();
	}	
	
	public ArrayList<DialogObserver> getObservers() {
		return dialogObservers;		
	}
	
	public void setObservers(ArrayList<DialogObserver> dialogObservers) {
		this.dialogObservers = dialogObservers;
	}
	
	@Override
	public void notifyObservers() {
		// A null list given to setObservers makes this throw on every later setProgress.
		Iterator<DialogObserver> dialogIterator = dialogObservers.iterator();
		
		while (dialogIterator.hasNext())
		{
			dialogIterator.next().updateDialog(progress);
		}
	}
	
	@Override
	public void registerObserver(DialogObserver dialogObserver) {
		dialogObservers.add(dialogObserver);		
	}
	
	@Override
	public void removeObserver(DialogObserver dialogObserver) {
		dialogObservers.remove(dialogObserver);		
	}
	
	public static UnifileDialog getInstance() {
		return currentInstance;
	}

}
