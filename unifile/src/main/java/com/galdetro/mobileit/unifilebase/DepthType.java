package com.galdetro.mobileit.unifilebase;

/**
 * How far up the tree getHighLevelStructure looks from the given item.
 */
public enum DepthType {
    Parent, GrandParent, GreatGrandParent
}
