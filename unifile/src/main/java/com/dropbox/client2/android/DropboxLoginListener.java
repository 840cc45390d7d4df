package com.dropbox.client2.android;

public abstract class DropboxLoginListener {
    /**
     * Called if the login is successful.
     */
    public abstract void loginSuccessfull();

    /**
     * @param message describing the error.
     */
    public abstract void loginFailed(String message);
}
