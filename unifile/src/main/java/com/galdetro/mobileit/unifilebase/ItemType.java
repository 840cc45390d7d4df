package com.galdetro.mobileit.unifilebase;

/**
 * The kinds of item the grid shows. The name is what GridItem stores and what the code compares.
 */
public enum ItemType {
    Container, Provider, Folder, Document, SPList, SPWeb
}
