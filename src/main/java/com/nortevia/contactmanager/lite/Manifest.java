/*
 * Holds the package-scoped C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.nortevia.contactmanager.lite;

public final class Manifest {
    public final static class permission {
        public final static java.lang.String C2D_MESSAGE="com.nortevia.contactmanager.lite.permission.C2D_MESSAGE";
    }
}
