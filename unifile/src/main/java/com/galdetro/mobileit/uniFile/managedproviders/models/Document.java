/*
 * Public-field record of a document's id, name and data strings.
 */
package com.galdetro.mobileit.uniFile.managedproviders.models;

public class Document {
    public String id;
    public String name;
    public String data;
}
