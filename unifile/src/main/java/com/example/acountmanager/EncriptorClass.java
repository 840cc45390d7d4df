/*
 * Pairs a username and password with an AES key from Security and encrypts or decrypts them with
 * it. GenerateAESKey must be called before the encrypt methods, which otherwise pass a null key.
 */
package com.example.acountmanager;

import com.galdetro.androidlibraries.Security;

public class EncriptorClass {

    private String aesKey, userName, password;

    Security seurity = new Security();

    public EncriptorClass(String userName,String password)
    {
        this.userName = userName;
        this.password = password;
    }

    public String GenerateAESKey(){
       aesKey= seurity.aesKeyGenerator();
       return aesKey;
    }

    public String EncryptUserName(){
        return seurity.aesEncrypt(aesKey,userName);
    }

    public String EncryptPassword(){
        return seurity.aesEncrypt(aesKey,password);
    }

    public String DecryptUserName(String aesK, String userN){
        return seurity.aesDecrypt(aesK,userN);
    }

    /**
     * Decrypts the password field with the stored key, so it expects the constructor to have
     * received ciphertext.
     */
    public String DecryptPassword(){
        return seurity.aesDecrypt(aesKey,password);
    }

    public String Decryptuser(){
        return seurity.aesDecrypt(aesKey,password);
    }

}
