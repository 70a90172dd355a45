/*
 * Implements the guest contract by forwarding each call to the static GuestInitializer, so all
 * instances share one guest and one set of pending requests.
 */
package com.sysaren.linkme.lib.bisguest.forbidden;

import android.content.Context;

import com.sysaren.linkme.lib.bisguest.ILibBisGuestContract;
import com.sysaren.linkme.lib.bisguest.entity.Guest;

public class GuestContractImpl implements ILibBisGuestContract {

    @Override
    public void init(Context context) {
        // Defaults isRetry to false, so a guest already cached on disk is used without a network
        // refresh.
        init(context, false);
    }

    @Override
    public void init(Context context, boolean isRetry) {
        // Only the application context is passed on, because the initializer keeps it inside
        // delayed and retried requests that can outlive the caller. isRetry matters only when a
        // cached guest exists; a fetch with no cache retries regardless.
        GuestInitializer.initGuest(context.getApplicationContext(), isRetry);
    }

    @Override
    public void update(Context context) {
        GuestInitializer.updateGuest(context.getApplicationContext());
    }

    @Override
    public boolean isGuestActive() {
        return GuestInitializer.isGuestActive();
    }

    @Override
    public void destroy() {
        // Cancels pending work and blanks the current Guest. After this, isGuestActive is false,
        // while getGuest still returns that emptied object.
        GuestInitializer.reset();
    }

    @Override
    public Guest getGuest() {
        return GuestInitializer.getGuest();
    }

    @Override
    public String getGuestOpenid() {
        return GuestInitializer.getGuestOpenid();
    }

    @Override
    public String getGuestVisitorToken() {
        return GuestInitializer.getGuestVisitorToken();
    }

    @Override
    public String getGuestUid() {
        return GuestInitializer.getGuestUid();
    }

    @Override
    public String getGuestMobile() {
        return GuestInitializer.getGuestMobile();
    }
}
