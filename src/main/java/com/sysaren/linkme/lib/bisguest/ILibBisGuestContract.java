/*
 * Declares the guest-account contract: callers start it with init, refresh it with update, read
 * the current guest and its fields, and end it with destroy. Factory returns one shared
 * implementation that is created when the class loads.
 */
package com.sysaren.linkme.lib.bisguest;

import android.content.Context;
import android.support.annotation.Keep;

import com.sysaren.linkme.lib.bisguest.entity.Guest;
import com.sysaren.linkme.lib.bisguest.forbidden.GuestContractImpl;

public interface ILibBisGuestContract {

    @Keep
    class Factory {

        private static ILibBisGuestContract instance = new GuestContractImpl();

        public static ILibBisGuestContract getSingleInstance() {
            return instance;
        }
    }

    void init(Context context);

    void init(Context context, boolean isRetry);

    void update(Context context);

    boolean isGuestActive();

    void destroy();

    Guest getGuest();

    String getGuestOpenid();

    String getGuestVisitorToken();

    String getGuestUid();

    String getGuestMobile();
}
