/*
 * Node of GridItemTree's chain: a GridItem and the link onward.
 */
package com.galdetro.mobileit.unifile.models;

import com.galdetro.mobileit.unifilebase.models.GridItem;

public class TreeModel {


    public GridItem gridItem;
    public TreeModel rightChild;
}
