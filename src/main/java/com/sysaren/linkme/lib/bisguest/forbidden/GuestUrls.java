/*
 * Builds the init-visitor endpoint URL, using the staging base when Environment.isStg() is true
 * and the production base otherwise.
 */
package com.sysaren.linkme.lib.bisguest.forbidden;

import com.sysaren.linkme.immutable.Environment;

public class GuestUrls {

    public static String getInitVisitorUrl() {
        return getBaseUrl() + "/linkMe/v2/initVisitor";
    }

    private static String getBaseUrl() {
        return Environment.isStg() ?
                "https://test-wifi.provider.example:61443/pawf-uc/rest"
                : "https://wifi.provider.example/pawf-uc/rest";
    }

}
