/*
 * Keeps one Android account of a configurable type whose password is stored AES-encrypted, with
 * the key saved as text in AesKey.txt under the app's files directory. init must run first,
 * because every other method uses the activity and account manager it sets. AddAccount replaces
 * any existing accounts, generates and saves a key, and stores the encrypted password. getPassword
 * reads the key file back and decrypts that password with Security.
 */
package com.example.acountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.widget.TextView;
import android.widget.Toast;

import com.galdetro.androidlibraries.Security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class AcountClass {

    public static final String EXTRA_REQUEST_CODE = "req.code";

    public static final int REQ_CODE_CREATE = 1;

    public static final int REQ_CODE_UPDATE = 2;

    public static final int RESP_CODE_SUCCESS = 0;

    public static final int RESP_CODE_ERROR = 1;

    public static final int RESP_CODE_CANCEL = 2;

    public static final String PARAM_CREATE = "create";

    public static final String PARAM_AUTHTOKEN_TYPE = "auth.token";

    Security se;

    Activity activity;

    AccountManager accMgr;

    TextView user, pass;

    String key, decryptedPass, decryptedUser, encryptedPass, encryptedUser;

    /**
     * Holds the last account name seen, under key "name"; it persists across calls, so a name
     * found earlier survives a later lookup that finds no accounts.
     */
    Map<String, String> credentialMap = new HashMap<String, String>();

    Map<String, String> aKey = new HashMap<String, String>();

    Account[] accounts;

    String name, accountType;

    EncriptorClass encriptor;

    Context mContext;

    IBinder binder;

    TextView tvUsername;

    TextView tvPassword;

    public AcountClass() {
        se = new Security();
    }

    public void init(Activity activity) {
        this.activity = activity;
        accMgr = AccountManager.get(activity);
        // The account type comes from the launching intent's extra, with a fixed default when the
        // extra is absent.
        accountType = activity.getIntent().getStringExtra(PARAM_AUTHTOKEN_TYPE);
        if (accountType == null) {
            accountType = "auth.vendor.example/";
        }
    }

    public void writeToFile(String dKey) {
        try {
            String path = activity.getApplicationContext().getFilesDir() + "/AesKey.txt";
            File file = new File(path);
            // The FileOutputStream below creates or truncates the file in both branches, so on
            // success the file holds only the new key.
            if (file.exists()) {
                file.delete();
            } else {
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file);
            out.write(dKey.getBytes());
            out.close();
            System.out.println("File created :" + file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void AddAccount(String username, String password) {
        // Removes all accounts of this type first, since the key file about to be overwritten
        // holds the only stored key.
        delete();
        encriptor = new EncriptorClass(username, password);
        key = encriptor.GenerateAESKey();
        writeToFile(key);
        encryptedPass = encriptor.EncryptPassword();
        Account accountt = new Account(username, accountType);
        accMgr.addAccountExplicitly(accountt, encryptedPass, null);
    }

    public String getPassword() {
        accounts = accMgr.getAccountsByType(accountType);
        // Each account overwrites the name, so the last one returned is used, and a toast is shown
        // for each account.
        for (Account acc : accounts) {
            name = acc.name;
            credentialMap.put("name", name);

            Toast.makeText(activity.getApplicationContext(), "Account Type " + accountType + " exists", Toast.LENGTH_LONG).show();
        }
        if (credentialMap.get("name") == null) {
            return null;
        }
        Account account = new Account(credentialMap.get("name"), accountType);

        String accountPass = accMgr.getPassword(account);

        String fileName = activity.getApplicationContext().getFilesDir() + "/AesKey.txt";
        File file = new File(fileName);
        if (file.exists()) {
            try {
                FileInputStream fIn = new FileInputStream(file);
                StringBuilder build = new StringBuilder();
                BufferedReader buff = new BufferedReader(new InputStreamReader(fIn, "UTF-8"));
                String strng;
                // Lines are joined without separators, so the key comes back as the single string
                // writeToFile wrote.
                while ((strng = buff.readLine()) != null) {
                    build.append(strng);
                    aKey.put("sKey", build.toString());
                }
                fIn.close();
                decryptedPass = se.aesDecrypt(aKey.get("sKey"), accountPass);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If the key file is missing or reading fails, the value from an earlier call, or null, is
        // returned.
        return decryptedPass;
    }

    public String getUsername() {
        accounts = accMgr.getAccountsByType(accountType);
        for (Account acc : accounts) {
            name = acc.name;
            credentialMap.put("name", name);
        }
        // Returns the last account name found, or a name cached by an earlier call.
        return credentialMap.get("name");
    }

    public void delete() {
        AccountManager am = AccountManager.get(activity);
        accounts = am.getAccountsByType(accountType);
        for (Account item : accounts) {
            // With a null callback and handler, the outcome of each removal is not awaited here.
            am.removeAccount(item, null, null);
        }
    }
}
