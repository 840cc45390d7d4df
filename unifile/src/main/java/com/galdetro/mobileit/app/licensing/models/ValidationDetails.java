/*
 * Public-field pair of a token key and a service URL, with no accessors.
 */
package com.galdetro.mobileit.app.licensing.models;

import java.util.UUID;

public class ValidationDetails {
    public UUID TokenKey;
    public String ServiceUrl;
}
