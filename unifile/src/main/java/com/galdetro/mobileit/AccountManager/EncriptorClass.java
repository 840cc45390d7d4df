/*
 * Holds a key and a string given to the constructor and forwards them to the Security library to
 * encrypt or decrypt. GenerateAESKey uses neither field. After the no-argument constructor both
 * fields stay null.
 */
package com.galdetro.mobileit.AccountManager;

import com.galdetro.androidlibraries.Security;

public class EncriptorClass {
    private String aesKey,searlizedMapString;
    Security seurity = new Security();
    public EncriptorClass(){
    }
    public EncriptorClass(String aesKey,String searlizedMapString) {
        this.aesKey =aesKey;
        this.searlizedMapString =searlizedMapString;
    }
    public String GenerateAESKey(){
        return seurity.aesKeyGenerator();
    }
    public String EncryptData(){
        return seurity.aesEncrypt(aesKey,searlizedMapString);
    }
    public String DecryptData(){
        return seurity.aesDecrypt(aesKey,searlizedMapString);
    }
}
