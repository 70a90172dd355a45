package com.sysaren.linkme.immutable;

public class Environment {

    /**
     * Production unless the app selects the test host at start.
     */
    private static boolean stg = false;

    public static boolean isStg() {
        return stg;
    }

    public static void setStg(boolean isStg) {
        stg = isStg;
    }
}
