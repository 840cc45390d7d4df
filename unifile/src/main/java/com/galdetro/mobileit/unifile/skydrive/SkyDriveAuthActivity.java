/*
 * Runs a Live sign-in for a SkyDrive account and saves the refresh token into the provider
 * settings. onCreate reads the settings map from the intent, then signin starts an AsyncTask whose
 * background step only posts the login back to the UI thread. On success, authComplete saves the
 * settings and fetches metadata before the activity finishes. On error, any open progress dialog
 * is closed, and the activity either just finishes or first reports the error to the factory.
 */
package com.galdetro.mobileit.unifile.skydrive;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.galdetro.mobileit.unifile.models.Config;
import com.galdetro.mobileit.unifile.models.LiveAccessClass;
import com.galdetro.mobileit.unifile.uielements.UnifileDialog;
import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;

import java.util.Arrays;
import java.util.HashMap;

public class SkyDriveAuthActivity extends Activity
{
	/**
	 * Filled in onCreate and later read by authComplete, so it must be set before signin starts.
	 */
	static HashMap<String, String> providerSettings;
	String refreshToken;
	boolean backpressed = false;
	private LiveAuthClient mAuthClient;
	private LiveAccessClass mApp;
	Activity activity;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
    	providerSettings = (HashMap<String, String>)this.getIntent().getSerializableExtra("providerSettings");
		activity = this;
		// Called before super.onCreate, which is harmless because the login work is posted to the
		// UI thread and runs only after onCreate returns.
		signin();
		
		super.onCreate(savedInstanceState);
	}
	
	public void signin() {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(final Void... params) {

                activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        	
                        	mApp = new LiveAccessClass();
                    		
                            mAuthClient = new LiveAuthClient(activity, "YOUR_CLIENT_ID");
                            mApp.setAuthClient(mAuthClient);
                            
                            mAuthClient.login(activity, Arrays.asList(Config.SCOPES), new LiveAuthListener() {

                                    @Override
                                    public void onAuthComplete(LiveStatus status,
                                                               LiveConnectSession session, Object userState) {
                                        // Any status other than CONNECTED is ignored here, which
                                        // leaves the activity open.
                                        if (status == LiveStatus.CONNECTED) {
                                        	refreshToken = session.getRefreshToken();
                                        	authComplete();
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onAuthError(LiveAuthException exception, Object userState) {
                                    	UnifileDialog unifileDialog = UnifileDialog.getInstance();

        								if(unifileDialog != null) {
        									unifileDialog.setProgress(100);
        									unifileDialog.cancel();
        								}

        								// A user cancel is recognised only by this exact message,
        								// compared without regard to case. Any other non-null
        								// error takes the branch below.
        								if(exception != null && exception.getLocalizedMessage().equalsIgnoreCase("The user cancelled the login operation.")) {
        									finish();
        									backpressed = false;
        								} else if(exception != null) {
                                    		// The error context and the "Download" code are set
                                    		// before the grid observer is triggered, so that
                                    		// observers read the current values.
                                    		ErrorManager.appContext = SkyDriveSettings.factory.appContext;
    										ErrorManager.errorCode = "Download";
    										SkyDriveFactory.gridItemsList.triggerObserver();
                                        	finish();
        								}
                                    }
                            });
                        }
                });
                
                return null;
            }
        };

        task.execute();
		SkyDriveFactory.currentTask = task;
    }

	public void authComplete() {
		// Stores the token under "refreshToken", saves the whole map under its ProviderName entry,
		// and then requests metadata using the updated map.
		providerSettings.put("refreshToken", refreshToken);
		SkyDriveSettings.factory.saveProviderSettings(providerSettings.get("ProviderName"), providerSettings);
		SkyDriveSettings.factory.getMetadata(providerSettings);
    }
}
