/*
 * Describes a guest request sent by POST to the visitor-initialization URL from GuestUrls; its
 * four fields, marked @RequestParameter, are the values the request carries.
 */
package com.sysaren.linkme.lib.bisguest.forbidden.protocol;

import com.sysaren.linkme.lib.bisguest.forbidden.GuestUrls;
import com.sysaren.linkme.lib.bisnet.PARequest;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.net.RequestParameter;

public class GuestRequest extends PARequest<GuestResponse> {


    @RequestParameter
    public String deviceID;

    @RequestParameter
    public String nonce;

    @RequestParameter
    public String signature;

    @RequestParameter
    public String timestamp;


    /**
     * Hands the base GuestResponse.class, matching the generic type, together with the caller's
     * callback.
     */
    public GuestRequest(IRequestCallBack<GuestResponse> callBack) {
        super(GuestResponse.class, callBack);
    }

    @Override
    protected String getReqMethod() {
        return "POST";
    }

    @Override
    protected String getReqUrl() {
        return GuestUrls.getInitVisitorUrl();
    }
}
