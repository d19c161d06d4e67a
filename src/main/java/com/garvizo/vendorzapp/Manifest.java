/*
 * Exposes one custom permission name as a compile-time constant that code can reference.
 */
package com.garvizo.vendorzapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.vendorzapp.purebatters.permission.C2D_MESSAGE";
    }
}
