package com.sysaren.linkme.lib.bisnet;

public class PAResponse {

    public String code;

    public String msg;

    /**
     * The server answers code "0" when it did what was asked.
     */
    public boolean isOK() {
        return "0".equals(code);
    }
}
