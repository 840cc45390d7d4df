package com.galdetro.mobileit.app.licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdetro.mobileit.unifilebase.errormanagement.ErrorManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Asks the licence server for a sample container, a licence key's container or an access code's
 * licence. The server's base address is the system property unifile.licenseServer (default
 * http://127.0.0.1:8099). The maker's server can't be had and its stand-in refuses every request,
 * so what a granted licence would write (Licenses/key--ContainerGuid--name.txt and
 * FriendlyName/ContainerDetails.txt) is not implemented: every answer, or none, is a refusal and
 * nothing is written.
 */
public class LicenseView implements LicenseCancelObservable {

    public Dialog licenseDialog;

    String apiId;
    String accessCode;
    String licenseKey;
    Context context;
    ArrayList<Integer> densities;
    View alertView;
    int emailEditId;
    int licenseEditId;
    int validationTextId;
    ProgressBar progressBar;
    ArrayList<LicenseCancelObserver> observers = new ArrayList<LicenseCancelObserver>();

    public LicenseView(String apiId, String accessCode, Context context, ArrayList<Integer> densities) {
        this.apiId = apiId;
        this.accessCode = accessCode;
        this.context = context;
        this.densities = densities;
    }

    public LicenseView(String apiId, ArrayList<Integer> densities, String licenseKey, Context context) {
        this.apiId = apiId;
        this.densities = densities;
        this.licenseKey = licenseKey;
        this.context = context;
    }

    public LicenseView(String apiId, View alertView, int emailEditId, int licenseEditId,
            int validationTextId, ArrayList<Integer> densities) {
        this.apiId = apiId;
        this.alertView = alertView;
        this.emailEditId = emailEditId;
        this.licenseEditId = licenseEditId;
        this.validationTextId = validationTextId;
        this.densities = densities;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
        ((EditText) alertView.findViewById(licenseEditId)).setText(accessCode);
    }

    public void downloadSampleContainer() {
        new LicenseRequest(null).execute("/sampleContainer", "AccessCode", accessCode);
    }

    public void autoAttachLicense() {
        new LicenseRequest(null).execute("/attachLicense", "LicenseKey", licenseKey);
    }

    /**
     * Shows alertView in the licence dialog. OK sends the email and access code to the licence
     * server; Cancel, back or a refusal closes the dialog and notifies the observers.
     */
    public void addLicenseDetails(Context context, String packageName, final Activity activity,
            int progressBarId, int imageId, String appLogoName) {
        this.context = context;
        progressBar = (ProgressBar) alertView.findViewById(progressBarId);
        progressBar.setVisibility(View.INVISIBLE);
        ((ImageView) alertView.findViewById(imageId)).setImageResource(
                context.getResources().getIdentifier(appLogoName, "drawable", packageName));

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(alertView)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        notifyObservers();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        notifyObservers();
                    }
                })
                .create();
        licenseDialog = dialog;
        dialog.show();

        // Set after show so that OK keeps the dialog open while the request runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ((EditText) alertView.findViewById(emailEditId)).getText().toString().trim();
                String code = ((EditText) alertView.findViewById(licenseEditId)).getText().toString().trim();
                TextView validationText = (TextView) alertView.findViewById(validationTextId);

                if (email.isEmpty() || code.isEmpty()) {
                    validationText.setText("Please enter your email and access code");
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                validationText.setText("Validating...");
                new LicenseRequest(activity).execute("/validateLicense", "AccessCode", code, "Email", email);
            }
        });
    }

    @Override
    public void registerObserver(LicenseCancelObserver o) {
        observers.add(o);
    }

    @Override
    public void removeObserver(LicenseCancelObserver o) {
        observers.remove(o);
    }

    @Override
    public void notifyObservers() {
        for (LicenseCancelObserver observer : observers) {
            observer.updateLicenseView();
        }
    }

    /**
     * params[0] is the path under the licence server; the rest are header name/value pairs, sent
     * with the api id. activity is null for the background requests, which only log the refusal.
     */
    private class LicenseRequest extends AsyncTask<String, Void, Integer> {

        Activity activity;

        LicenseRequest(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                String licenseServer = System.getProperty("unifile.licenseServer", "http://127.0.0.1:8099");
                HttpURLConnection connection = (HttpURLConnection) new URL(licenseServer + params[0]).openConnection();
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(6000);
                connection.addRequestProperty("apiid", apiId);
                for (int i = 1; i + 1 < params.length; i += 2) {
                    connection.addRequestProperty(params[i], params[i + 1]);
                }
                int status = connection.getResponseCode();
                connection.disconnect();
                return status;
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            Log.d("uniFile", "License refused (" + status + ")");
            if (activity == null) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
            ((TextView) alertView.findViewById(validationTextId)).setText("License refused");
            licenseDialog.dismiss();
            notifyObservers();

            ErrorManager.appContext = activity;
            ErrorManager.errorCode = "License";
            ErrorManager.displayErrorDialog();
        }
    }
}
