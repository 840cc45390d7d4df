/*
 * Exposes the package's C2D_MESSAGE permission name as a constant string.
 */
package com.galdetro.mobileit.unifile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galdetro.mobileit.unifile.permission.C2D_MESSAGE";
    }
}
