/*
 * Holds one guest account's openid, visitor token, uid, mobile and activation flag. It is filled
 * by Gson from decoded JSON or by the constructor, and its toString masks the token and the mobile
 * so the object can be logged.
 */
package com.sysaren.linkme.lib.bisguest.entity;

public class Guest {

    private String openid;
    private String visitorToken;
    private String uid;
    private String mobile;
    private boolean isActive;

    public Guest() {
    }

    public Guest(String openid, String visitorToken, String uid, String mobile, boolean isActive) {
        this.openid = openid;
        this.visitorToken = visitorToken;
        this.uid = uid;
        this.mobile = mobile;
        this.isActive = isActive;
    }

    /**
     * Masks the middle four digits of any run of eleven digits, so "13812345678" becomes
     * "138****5678". Null, empty strings and strings with no such run come back unchanged.
     */
    private String convertHideMobile(String number) {
        try {
            if (number != null && number.length() > 0) {
                number = number.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return number;
    }

    /**
     * Wipes every field in place rather than dropping the object, so anyone holding this same
     * reference sees null fields and isActive false afterwards.
     */
    public void clean() {
        openid = null;
        visitorToken = null;
        uid = null;
        mobile = null;
        isActive = false;
    }

    public String getMobile() {
        return mobile;
    }

    public String getOpenid() {
        return openid;
    }

    public String getUid() {
        return uid;
    }

    public String getVisitorToken() {
        return visitorToken;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setVisitorToken(String visitorToken) {
        this.visitorToken = visitorToken;
    }

    @Override
    public String toString() {
        // the visitor token is masked so it never reaches the logs
        return "Guest{" +
                "openid='" + openid + '\'' +
                ", visitorToken='" + (visitorToken != null ? "****" : null) + '\'' +
                ", uid='" + uid + '\'' +
                ", mobile='" + convertHideMobile(mobile) + '\'' +
                ", isActive=" + isActive +
                '}';
    }
}
