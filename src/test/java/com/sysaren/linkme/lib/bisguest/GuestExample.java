/*
 * Drives the guest contract end to end as a manual run that asserts nothing. It selects the test
 * host, sets the device id, prints every bus event, waits for a guest, then runs an update and a
 * destroy, printing the results.
 */
package com.sysaren.linkme.lib.bisguest;

import android.content.Context;
import android.provider.Settings;

import com.sysaren.linkme.immutable.Environment;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Subscription;

/**
 * The app's part, run under Robolectric against the guest server stand-in (README):
 * mvn test -Dtest=GuestExample [-Ddevice=ID]
 */
@RunWith(RobolectricTestRunner.class)
public class GuestExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Environment.setStg(true);
        // -Ddevice sets the ANDROID_ID that DeviceUtil returns; without it the id is
        // example-device.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
                System.getProperty("device", "example-device"));
        // Subscribes before init because the bus delivers only events sent after subscribing.
        Subscription listener = ILibBisBusContract.Factory.getSingleInstance().toObservable()
                .subscribe(event -> System.out.println("bus event " + event.getCode()));

        ILibBisGuestContract guests = ILibBisGuestContract.Factory.getSingleInstance();
        guests.init(context);
        // Polls up to 300 times at 100 ms, about 30 seconds, for the guest to become active.
        for (int i = 0; i < 300 && !guests.isGuestActive(); i++) {
            Thread.sleep(100);
        }
        System.out.println("guest " + guests.getGuest());
        System.out.println("openid " + guests.getGuestOpenid() + ", uid " + guests.getGuestUid()
                + ", mobile " + guests.getGuestMobile());

        guests.update(context);
        // Gives update two seconds before destroy, since update returns before its result arrives.
        Thread.sleep(2000);
        guests.destroy();
        System.out.println("active after destroy: " + guests.isGuestActive());
        listener.unsubscribe();
    }
}
