/*
 * Declares the app's custom C2D_MESSAGE permission name as a string constant.
 */
package jp.co.gu3.punkww;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.gu3.punkww.permission.C2D_MESSAGE";
    }
}
