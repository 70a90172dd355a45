/*
 * Reply type for GuestRequest, adding one string field, data, to PAResponse.
 */
package com.sysaren.linkme.lib.bisguest.forbidden.protocol;

import com.sysaren.linkme.lib.bisnet.PAResponse;

public class GuestResponse extends PAResponse {

    public String data;
}
