package com.box.boxjavalibv2.utils;

import com.box.boxjavalibv2.dao.BoxResourceType;

/**
 * Utilities class used for Box connection.
 */

public final class Utils {

    private Utils(){}


    /**
     * Return the container string given the box resource type. The containers string
     * are in plural and lowercase.
     * @param type The type of the sub object
     * @return The string naming the container to access sub resource.
     */
    public static String getContainerString(BoxResourceType type){
        String literal = null;
        switch(type){
            case FILE_VERSION:
                literal = "versions";
                break;
            default:
                literal = type.toPluralString();

        }
        return literal;
    }

}
