/*
 * Holds one lazily created shared instance whose public isPreviewMode flag, false until set, is
 * seen by every caller of getInstance.
 */
package com.telrivan.missions.utils;

public class GlobalSingleton {

    public boolean isPreviewMode = false;
    private static GlobalSingleton globalSingleton = null;

    private GlobalSingleton() {

    }

    public static GlobalSingleton getInstance() {
        if (globalSingleton == null) {
            globalSingleton = new GlobalSingleton();
        }
        return globalSingleton;
    }


}
