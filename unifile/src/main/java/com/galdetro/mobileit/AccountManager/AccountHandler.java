/*
 * Stores a username and password for a named container in the Android account store. The pair is
 * serialized to JSON with Gson, encrypted through the Security library with a key read from a file
 * in the app's files directory, and saved as the account's password. getAuthData reverses that
 * path: it reads the stored password, decrypts it with the same file key and parses the JSON back
 * into the two values. init must run first, because it sets the activity, the AccountManager and
 * the account type that the other methods use. Accounts are matched by name ignoring case.
 */
package com.galdetro.mobileit.AccountManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.widget.TextView;

import com.galdetro.androidlibraries.Security;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class AccountHandler {
    Account[] accounts;
    AccountManager accMgr;
    String name,accountType;
    Context mContext;
    Activity activity;
    IBinder binder;
    EncriptorClass encriptor;
    public static final String PARAM_AUTHTOKEN_TYPE = "auth.token";
    public static final String PARAM_CREATE        = "create";
    public static final String EXTRA_REQUEST_CODE  = "req.code";
    public static final int REQ_CODE_CREATE        = 1;
    public static final int REQ_CODE_UPDATE        = 2;
    public static final int RESP_CODE_ERROR        = 1;
    public static final int RESP_CODE_SUCCESS      = 0;
    TextView tvUsername;
    TextView tvPassword;
    TextView user;
    TextView pass;
    String encryptedData,decryptedData;
    Map<String,String> credentialMap = new HashMap<String, String>();
    Map<String,String> aKey= new HashMap<String, String>();
    public static final int RESP_CODE_CANCEL = 2;
    public static String accountKey;
    Security se = new Security();

    /**
     * The account type comes from the launching intent's "auth.token" extra and falls back to
     * "unifile" when that extra is absent.
     */
    public void init(Activity activity,Context mContext){
        this.activity =activity;
        this.mContext =mContext;
        accMgr =AccountManager.get(this.activity);
        accountType = this.activity.getIntent().getStringExtra("auth.token");
        if(accountType==null){
            accountType ="unifile";
        }
    }

    /**
     * An account whose name matches containerName, ignoring case, only has its password replaced;
     * otherwise a new account is added with a null user-data bundle.
     */
    public void AddAccount(String containerName,String username,String password){
        HashMap<String, String> usernameAndPassword = new HashMap<String, String>();
        usernameAndPassword.put("Username", username);
        usernameAndPassword.put("Password",password);
        Gson gsonParser = new Gson();
        String serializedMapString = gsonParser.toJson(usernameAndPassword);
        // The key is read from the file on every call rather than cached, and it is kept in the
        // static accountKey.
        accountKey = getAesKey();
        encriptor = new EncriptorClass(accountKey,serializedMapString);
        encryptedData = encriptor.EncryptData();

        Account existingAccount = getAccount(containerName);
        if(existingAccount== null){
            Account account = new Account(containerName,accountType);
            accMgr.addAccountExplicitly(account,encryptedData,null);
        } else {
            AccountManager.get(mContext).setPassword(existingAccount,encryptedData);
        }
    }
    /**
     * Joins the lines of AesKey.txt with no separators, so lines "ab" and "cd" give "abcd". A
     * missing file yields a single space. aKey lives on between calls, so a failed read returns
     * the key from an earlier successful read, or null if there was none.
     */
    private String getAesKey(){
        File keyFile = new File(activity.getApplicationContext().getFilesDir() + "/AesKey.txt");
        String key;
        if(keyFile.exists()) {
            try {
                FileInputStream fIn = new FileInputStream(keyFile);
                StringBuilder returnString = new StringBuilder();
                BufferedReader inputReader = new BufferedReader(new InputStreamReader(fIn, "UTF-8"));
                String line = null;
                while ((line = inputReader.readLine()) != null) {
                    returnString.append(line);
                    // The map is overwritten after each line, so once the loop ends it holds the
                    // full concatenation.
                    aKey.put("sKey", returnString.toString());
                }
                fIn.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            key= aKey.get("sKey");
        }else {
            key = " ";
        }
        return key;
    }
    /**
     * Returns {username, password}. Decryption only matches what AddAccount stored if the key file
     * has not changed since.
     */
    public String[] getAuthData(Account account){
        String encryptedData = accMgr.getPassword(account);
        accountKey = getAesKey();
        decryptedData = se.aesDecrypt(accountKey,encryptedData);
        HashMap<String, String> accountDetails = new HashMap<String, String>();
        Gson gsonParser = new Gson();
        // Passing the raw HashMap class makes Gson read the JSON object into a plain map keyed by
        // "Username" and "Password".
        accountDetails = gsonParser.fromJson(decryptedData,accountDetails.getClass());
        String[] authenticationData = {accountDetails.get("Username"),accountDetails.get("Password")};
        return authenticationData;
    }
    /**
     * Returns the first account of this type whose name matches ignoring case, or null if none
     * matches. It also refreshes the accounts field.
     */
    public Account getAccount(String containerName) {
        AccountManager am = AccountManager.get(activity);
        accounts = am.getAccountsByType(accountType);
        Account account = null;
        for (Account item : accounts) {
            if (item.name.equalsIgnoreCase(containerName))
            {
                account = item;
                break;
            }
        }
        return account;
    }

    /**
     * Removes every matching account, not just the first. The null callback and handler mean the
     * removal result is never checked here.
     */
    public void delete(String containerName){
        AccountManager am = AccountManager.get(activity);
        accounts = am.getAccountsByType(accountType);
        for (Account item : accounts){
            if (item.name.equalsIgnoreCase(containerName)){
                am.removeAccount(item, null, null);
            }
        }
    }
}
