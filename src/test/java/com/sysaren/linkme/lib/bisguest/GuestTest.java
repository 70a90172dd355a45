package com.sysaren.linkme.lib.bisguest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;
import com.sysaren.linkme.immutable.Environment;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.bisguest.entity.Guest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import stubs.GuestServerStub;

@RunWith(RobolectricTestRunner.class)
public class GuestTest {

    private static final String PREFERENCES = "com.sysaren.linkme.lib.bisguest";
    /**
     * These are the preference file and key that store and stored write and read directly.
     */
    private static final String KEY = "com.sysaren.linkme.lib.v2.bisguest";
    private static final String STORED_GUEST =
            "{\"openid\":\"o1\",\"visitorToken\":\"t1\",\"uid\":\"u1\",\"mobile\":\"13812345678\"}";

    private final ILibBisGuestContract guests = ILibBisGuestContract.Factory.getSingleInstance();
    /**
     * Codes of bus events in arrival order; nextEvent drains them with a timeout.
     */
    private final LinkedBlockingQueue<Integer> events = new LinkedBlockingQueue<>();
    private Context context;
    private Subscription listener;
    private Path devices;
    private HttpsServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Environment.setStg(true);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        listener = ILibBisBusContract.Factory.getSingleInstance().toObservable()
                .subscribe(event -> events.add(event.getCode()));
        devices = Files.createTempFile("devices", ".properties");
        server = GuestServerStub.start(Paths.get("target/stub-keystore.p12"), devices);
    }

    @After
    public void tearDown() throws Exception {
        // Destroy comes first, since it cancels a pending retry, as the last test shows.
        guests.destroy();
        listener.unsubscribe();
        // One test stops the server itself and sets the field to null.
        if (server != null) {
            server.stop(0);
        }
        Files.delete(devices);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private void store(String guestJson) throws Exception {
        // commit writes before returning, so init sees the value. encrypt gives the Base64 3DES
        // form that des3Decode reads.
        preferences().edit().putString(KEY, GuestServerStub.encrypt(guestJson)).commit();
    }

    private String stored() {
        return preferences().getString(KEY, "");
    }

    private void setMobile(String mobile) throws Exception {
        Files.write(devices, ("device-1=" + mobile + "\n").getBytes());
    }

    private Integer nextEvent(int seconds) throws InterruptedException {
        // Returns null when no event arrives in time, which lets tests assert that none was sent.
        return events.poll(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void initUsesStoredGuestAtOnce() throws Exception {
        store(STORED_GUEST);
        guests.init(context);
        // Checked without waiting, because the stored guest is taken during init itself.
        assertTrue(guests.isGuestActive());
        assertEquals(Integer.valueOf(40), nextEvent(1));
        assertEquals("o1", guests.getGuestOpenid());
        assertEquals("t1", guests.getGuestVisitorToken());
        assertEquals("u1", guests.getGuestUid());
        assertEquals("13812345678", guests.getGuestMobile());
    }

    @Test
    public void storedDataWithEmptyFieldOrBadEncryptionIsNoGuest() throws Exception {
        // An empty mobile counts as no guest even though it decrypts. With the devices file empty,
        // the server cannot supply one either.
        store("{\"openid\":\"o1\",\"visitorToken\":\"t1\",\"uid\":\"u1\",\"mobile\":\"\"}");
        guests.init(context);
        assertFalse(guests.isGuestActive());
        guests.destroy();
        preferences().edit().putString(KEY, "bm90IDNERVM=").commit();
        guests.init(context);
        assertFalse(guests.isGuestActive());
        assertNull(nextEvent(1));
    }

    @Test
    public void destroyClearsTheSameGuestInPlace() throws Exception {
        store(STORED_GUEST);
        guests.init(context);
        Guest guest = guests.getGuest();
        guests.destroy();
        // The same object stays in place after destroy, now inactive and cleared, so holders of
        // that reference see the change.
        assertSame(guest, guests.getGuest());
        assertFalse(guest.isActive());
        assertFalse(guests.isGuestActive());
        assertNull(guest.getOpenid());
        assertNull(guests.getGuestMobile());
    }

    @Test
    public void toStringHidesTokenAndMasksMobile() {
        // 13812345678 must show as 138****5678, keeping the first three and last four digits.
        String text = new Guest("o1", "secret-token", "u1", "13812345678", true).toString();
        assertTrue(text, text.contains("138****5678"));
        assertFalse(text, text.contains("secret-token"));
        assertFalse(text, text.contains("13812345678"));
    }

    @Test
    public void initWithNothingStoredFetchesAndStoresTheGuest() throws Exception {
        setMobile("13900001111");
        guests.init(context);
        assertEquals(Integer.valueOf(40), nextEvent(10));
        assertTrue(guests.isGuestActive());
        assertEquals("13900001111", guests.getGuestMobile());
        String openid = guests.getGuestOpenid();
        assertNotNull(openid);
        assertNotEquals("", stored());

        // With the server gone, the second init can only find the same openid and mobile in what
        // the first init stored.
        server.stop(0);
        server = null;
        guests.destroy();
        guests.init(context);
        assertTrue(guests.isGuestActive());
        assertEquals(openid, guests.getGuestOpenid());
        assertEquals("13900001111", guests.getGuestMobile());
    }

    @Test
    public void initRetriesUntilTheServerKnowsTheDevice() throws Exception {
        Files.write(devices, "other-device=13900001111\n".getBytes());
        guests.init(context);
        // The device is unknown at first, so no event arrives within 2 s and no guest exists.
        assertNull(nextEvent(2));
        assertFalse(guests.isGuestActive());
        setMobile("13900002222");
        // Once the device is listed, a retry succeeds within 12 s with no further init.
        assertEquals(Integer.valueOf(40), nextEvent(12));
        assertEquals("13900002222", guests.getGuestMobile());
    }

    @Test
    public void updateReplacesTheGuestOnlyWhenTheMobileChanged() throws Exception {
        setMobile("13900001111");
        guests.init(context);
        assertEquals(Integer.valueOf(40), nextEvent(10));
        String before = stored();
        guests.update(context);
        for (int i = 0; i < 100 && before.equals(stored()); i++) {
            Thread.sleep(100);
        }
        assertNotEquals(before, stored());
        // With the same mobile, storage is refreshed but no event is sent.
        assertNull(nextEvent(1));

        setMobile("13900003333");
        guests.update(context);
        assertEquals(Integer.valueOf(46), nextEvent(10));
        assertEquals("13900003333", guests.getGuestMobile());
    }

    @Test
    public void initWithRefreshUsesStoredGuestThenTheServers() throws Exception {
        store(STORED_GUEST);
        setMobile("13900004444");
        guests.init(context, true);
        // The stored guest is in use right after init with refresh, and the server's guest
        // replaces it later.
        assertEquals("13812345678", guests.getGuestMobile());
        assertEquals(Integer.valueOf(40), nextEvent(1));
        assertEquals(Integer.valueOf(46), nextEvent(10));
        assertEquals("13900004444", guests.getGuestMobile());
    }

    @Test
    public void destroyCancelsAPendingRetry() throws Exception {
        Files.write(devices, "other-device=13900001111\n".getBytes());
        guests.init(context);
        Thread.sleep(1000);
        guests.destroy();
        setMobile("13900005555");
        // After destroy, even a now-known device yields nothing for 7 s.
        assertNull(nextEvent(7));
        assertFalse(guests.isGuestActive());
    }
}
