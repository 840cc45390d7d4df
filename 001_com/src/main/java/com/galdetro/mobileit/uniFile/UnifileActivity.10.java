package com.galdetro.mobileit.unifile;

import android.annotation.SuppressLint;
import android.app.Activity;
import com.galdetro.mobileit.app.licensing.LicenseCancelObserver;
import com.galdetro.mobileit.unifile.uielements.DialogObserver;
import com.galdetro.mobileit.unifile.uielements.UnifileDialog;
import com.galdetro.mobileit.unifilebase.models.GridObserver;

@SuppressLint("InflateParams")
public class UnifileActivity extends Activity implements GridObserver, DialogObserver, LicenseCancelObserver {

	UnifileDialog unifileDialog;
	/**
	 * Static, so every instance of this activity shares one value.
	 */
	static boolean isLicenseViewOpen = false;

	boolean isDisplayingDialog = false;
	boolean isFileDialog = false;

	@Override
	public void updateDialog(int fileSize) {
		// Acts only once progress is exactly 100; both flags are cleared before the dialog is
		// dismissed and the file step runs.
		if (unifileDialog.getProgress() == 100) {
			isDisplayingDialog = false;
			isFileDialog = false;
			unifileDialog.dismiss();

			openOrSaveFile();
		}
	}

	@Override
	public void updateLicenseView() {
		isLicenseViewOpen = false;
	}
}
