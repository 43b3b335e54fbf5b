/*
 * Exposes one permission name string as the constant Manifest.permission.C2D_MESSAGE.
 */
package com.ixlevio.tapeacall;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ixlevio.tapeacall.permission.C2D_MESSAGE";
    }
}
