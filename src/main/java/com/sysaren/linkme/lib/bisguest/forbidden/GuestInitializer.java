/*
 * Keeps the process-wide guest account. It first decodes an encrypted copy from shared
 * preferences; if that is missing or incomplete, it fetches one from the server with a signed
 * request, saves the encrypted response and publishes the guest. requestGuest runs the fetch on
 * the io scheduler, and when retrying is allowed, each failure of a fetch that was not cancelled
 * schedules another attempt through delayRequestGuest five seconds later. The static fields are
 * shared by all callers, and initGuest and updateGuest cancel any earlier fetch before starting
 * their own. Bus event 40 is sent when a guest is first set, and 46 when an update replaces it.
 */
package com.sysaren.linkme.lib.bisguest.forbidden;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.immutable.utils.DeviceUtil;
import com.sysaren.linkme.immutable.utils.RSAUtils;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.bisbus.entity.BusEvent;
import com.sysaren.linkme.lib.bisguest.entity.Guest;
import com.sysaren.linkme.lib.bisguest.forbidden.protocol.GuestRequest;
import com.sysaren.linkme.lib.bisguest.forbidden.protocol.GuestResponse;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;
import com.sysaren.linkme.lib.secure.ILibSecureContract;
import com.sysaren.linkme.lib.storage.ILibStorageContract;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * helper with Linkme app account and activation state<br>
 * 帮助获取 Linkme App 对应的用户账号以及激活状态的类
 */
public class GuestInitializer {

    /**
     * Unit for the five-second delay before a retry in delayRequestGuest.
     */
    private static final TimeUnit timeUnit = TimeUnit.SECONDS;
    /**
     * Shared by all callers. At most one request and one retry are tracked, and starting a new
     * fetch cancels both. Cancelled under the class lock, and set under it only by a stage that is
     * not cancelled.
     */
    private static Subscription requestSubscription = null;
    private static Subscription retrySubscription = null;
    /**
     * Current guest. It is replaced only by a parsed guest with all four fields present; reset
     * empties it in place but never sets it back to null.
     */
    private static Guest guest = null;


    /**
     * Stops any fetch or pending retry first, so a late response is not delivered after the wipe.
     * The stored preference copy is left untouched, so a later initGuest reloads it.
     */
    public static void reset() {
        cancelSubscriptions();
        if (guest != null) {
            guest.clean();
        }
    }


    /**
     * When the cache decodes, the guest is published synchronously, and canRetry then only decides
     * whether a background refresh follows. Without a cache, the network fetch always retries on
     * failure, whatever canRetry says.
     */
    public static void initGuest(final Context context, final boolean canRetry) {

        Lg.i("wf_GuestInitializer init start ...");

        Guest tempGuest = loadGuest(context);

        if (tempGuest != null) {

            guest = tempGuest;

            // Sent only after guest is assigned, so listeners that call getGuest get the new
            // value.
            ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(40, null));

            Lg.i("wf_GuestInitializer init succeed  : " + guest.toString());

            if (canRetry) {
                updateGuest(context);
            }

        } else {

            // Cancels any earlier fetch or timer, so an older request does not also report into
            // guest.
            cancelSubscriptions();

            requestSubscription = requestGuest(context, true, new GuestCallback() {

                @Override
                public void onSuccess(Guest tempGuest) {
                    if (tempGuest != null) {
                        guest = tempGuest;
                        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(40, null));
                        Lg.i("wf_GuestInitializer init succeed  : " + guest.toString());
                    }
                }

                @Override
                public void onFailure(String code, String msg) {
                    Lg.i("wf_GuestInitializer init failed code : " + code + " ,msg : " + msg);
                }
            });

        }

    }

    /**
     * Refreshes from the server without reading the cache and without retrying; a failed update
     * leaves the current guest as it is. A successful response is still saved to preferences by
     * requestGuest, even when guest is not replaced.
     */
    public static void updateGuest(final Context context) {

        Lg.i("wf_GuestInitializer update start ...");

        cancelSubscriptions();

        requestSubscription = requestGuest(context, false, new GuestCallback() {
            @Override
            public void onSuccess(Guest tempGuest) {
                Lg.i("wf_GuestInitializer update complete ...");
                // The new guest is adopted only when one is already set and the mobile differs. A
                // changed mobile swaps guest and sends event 46, while a changed token with the
                // same mobile keeps the old object in memory.
                if (tempGuest != null && guest != null && !TextUtils.equals(guest.getMobile(), tempGuest.getMobile())) {
                    guest = tempGuest;
                    ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(46, null));
                    Lg.i("wf_GuestInitializer update succeed  : " + guest.toString());
                }
            }

            @Override
            public void onFailure(String code, String msg) {
                Lg.i("wf_GuestInitializer update failed code : " + code + " ,msg : " + msg);
            }
        });

    }


    /**
     * Returns null when nothing is stored, because the empty default from loadGuestString fails
     * the isEmpty check in parseGuest.
     */
    private static Guest loadGuest(final Context context) {
        String guestInfo = loadGuestString(context);
        return parseGuest(guestInfo);
    }

    /**
     * Used by both the cache path and the network path, since both hold the same
     * triple-DES-encoded JSON; this is why the raw response string can be saved as it is.
     */
    private static Guest parseGuest(String guestInfo) {

        Guest tempGuest = null;

        if (!TextUtils.isEmpty(guestInfo)) {

            String jsonString = null;

            try {
                // A decode failure is only logged; jsonString stays null and the method returns
                // null.
                jsonString = ILibSecureContract.Factory.getSingleInstance().des3Decode(ILibSecureContract.Des3KeyType.LINKME, guestInfo);
            } catch (Exception e) {
                Lg.i("wf_GuestInitializer tryCreateGuest des3Decode guestInfo failed " + e.getMessage());
            }

            if (!TextUtils.isEmpty(jsonString)) {

                // Gson fills the fields by name, and any isActive value in the JSON is overridden
                // below.
                Guest tempInfo = new Gson().fromJson(jsonString, Guest.class);

                if (tempInfo != null) {

                    String openid = tempInfo.getOpenid();
                    String visitorToken = tempInfo.getVisitorToken();
                    String uid = tempInfo.getUid();
                    String mobile = tempInfo.getMobile();

                    // All four fields must be non-empty; a single empty value makes the whole
                    // record count as no guest.
                    if (!(
                            TextUtils.isEmpty(openid)
                                    || TextUtils.isEmpty(visitorToken)
                                    || TextUtils.isEmpty(uid)
                                    || TextUtils.isEmpty(mobile)
                    )) {

                        // The only place a guest becomes active.
                        tempInfo.setActive(true);

                        Lg.i("wf_GuestInitializer tryCreateGuest guest " + tempInfo.toString());

                        tempGuest = tempInfo;

                    }
                }
            }
        }

        return tempGuest;
    }

    /**
     * Waits five seconds, then starts a new retrying request and stores it as requestSubscription,
     * so cancelSubscriptions can stop either stage; a timer cancelled meanwhile starts none.
     */
    private static Subscription delayRequestGuest(final Context context, final GuestCallback callback) {
        return Observable.timer(5, timeUnit).subscribe(new Subscriber<Long>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable ex) {
            }

            @Override
            public void onNext(Long times) {
                Lg.i("wf_GuestInitializer startDelay onNext along : " + times);
                // Takes the class lock, the same lock cancelSubscriptions holds, so a cancel
                // cannot fall between the check and the assignment. isUnsubscribed here is this
                // timer's own state.
                synchronized (GuestInitializer.class) {
                    if (!isUnsubscribed()) requestSubscription = requestGuest(context, true, callback);
                }
            }
        });
    }

    /**
     * Builds and sends the signed request when subscribed on the io scheduler and routes the
     * outcome into callback. The returned Subscription lets cancelSubscriptions drop a late
     * response.
     */
    private static Subscription requestGuest(final Context context, final boolean canRetry, final GuestCallback callback) {
        return Observable.create(new Observable.OnSubscribe<GuestResponse>() {
            @Override
            public void call(final Subscriber<? super GuestResponse> subscriber) {

                GuestRequest guestRequest = new GuestRequest(
                        new IRequestCallBack<GuestResponse>() {
                            @Override
                            public void onResponse(BaseStatus status, GuestResponse response) {
                                Lg.i("wf_GuestInitializer getGuestRemote observable response call " + response);
                                // Forwards only while the subscriber is still subscribed, so a
                                // cancelled fetch reports neither success nor failure and
                                // schedules no retry.
                                if (!subscriber.isUnsubscribed()) {
                                    if (status.isSuccessful()) {
                                        subscriber.onNext(response);
                                        subscriber.onCompleted();
                                    } else if (status.getThrowable() != null) {
                                        subscriber.onError(status.getThrowable());
                                    } else {
                                        // A failed status with no throwable still becomes an
                                        // error, so the failure-and-retry path in onError runs.
                                        subscriber.onError(new Throwable("Throwable is null"));
                                    }
                                }
                            }
                        });

                String deviceId = DeviceUtil.getDeviceId(context);
                // An unknown device id is signed and sent as an empty string rather than null.
                if (deviceId == null) deviceId = "";
                String timestamp = System.currentTimeMillis() + "";
                String nonce = RSAUtils.nonce(8);
                // The signature covers deviceId, timestamp and nonce in that order, and the same
                // three values are set on the request below.
                String signature = ILibSecureContract.Factory.getSingleInstance().getSignature(
                        ILibSecureContract.SingleKeyType.LINKME,
                        ILibSecureContract.SingleType.SHA256,
                        new String[]{deviceId, timestamp, nonce});

                guestRequest.deviceID = deviceId;
                guestRequest.timestamp = timestamp;
                guestRequest.nonce = nonce;
                guestRequest.signature = signature;

                guestRequest.exec();

            }
        }).subscribeOn(Schedulers.io()).subscribe(new Subscriber<GuestResponse>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                Lg.i("wf_GuestInitializer getGuestRemote subscribe Error http " + e.getMessage());
                if (callback != null) {
                    callback.onFailure("-1", "Error http");
                }
                // isUnsubscribed refers to this response subscriber. delayRequestGuest restarts
                // with canRetry true, so each failure chains another attempt five seconds later,
                // with no limit, until one succeeds or is cancelled.
                if (canRetry) {
                    synchronized (GuestInitializer.class) {
                        if (!isUnsubscribed()) retrySubscription = delayRequestGuest(context, callback);
                    }
                }
            }

            @Override
            public void onNext(GuestResponse response) {
                if (response != null) {
                    if (response.isOK()) {

                        Lg.i("wf_GuestInitializer getGuestRemote subscribe onNext response data : " + response.data);

                        String responseData = response.data;

                        Guest tempGuest = parseGuest(responseData);

                        if (tempGuest != null) {
                            // save encrypted data
                            saveGuest(context, responseData);
                            if (callback != null) {
                                callback.onSuccess(tempGuest);
                            }
                        } else {
                            // A response the server marks OK but whose data fails parseGuest is
                            // reported with the server's own code and msg, and is retried like a
                            // transport error.
                            if (callback != null) {
                                callback.onFailure(response.code, response.msg);
                            }
                            if (canRetry) {
                                synchronized (GuestInitializer.class) {
                                    if (!isUnsubscribed()) retrySubscription = delayRequestGuest(context, callback);
                                }
                            }
                        }

                    } else {
                        Lg.i("wf_GuestInitializer getGuestRemote subscribe onNext response msg : " + response.msg);
                        if (callback != null) {
                            callback.onFailure(response.code, response.msg);
                        }
                        if (canRetry) {
                            synchronized (GuestInitializer.class) {
                                if (!isUnsubscribed()) retrySubscription = delayRequestGuest(context, callback);
                            }
                        }
                    }
                } else {
                    // A null response is treated like a transport error: code -1, then a retry
                    // when allowed.
                    Lg.i("wf_GuestInitializer getGuestRemote subscribe onNext Error http response is null");
                    if (callback != null) {
                        callback.onFailure("-1", "Error http");
                    }
                    if (canRetry) {
                        synchronized (GuestInitializer.class) {
                            if (!isUnsubscribed()) retrySubscription = delayRequestGuest(context, callback);
                        }
                    }
                }
            }

        });
    }


    /**
     * Overwrites the single stored entry; loadGuestString reads the same preference file and key.
     */
    private static void saveGuest(final Context context, final String guestInfo) {
        ILibStorageContract.Factory.getSingleInstance(context).getSharedPreference(context, "com.sysaren.linkme.lib.bisguest").put("com.sysaren.linkme.lib.v2.bisguest", guestInfo);
    }

    private static String loadGuestString(final Context context) {
        return ILibStorageContract.Factory.getSingleInstance(context).getSharedPreference(context, "com.sysaren.linkme.lib.bisguest").get("com.sysaren.linkme.lib.v2.bisguest", "");
    }


    /**
     * Both methods run on whatever thread delivers the response or timer, because no observeOn is
     * applied. onFailure can fire several times for one fetch when retries follow.
     */
    public interface GuestCallback {

        void onSuccess(Guest guest);

        void onFailure(String code, String msg);

    }


    public static boolean isGuestActive() {
        // False before any guest is loaded and after reset, because clean clears the flag.
        return guest != null && guest.isActive();
    }

    public static Guest getGuest() {
        // Returns the shared object itself, so a later reset empties the object the caller holds.
        return guest;
    }

    public static String getGuestOpenid() {
        return guest != null ? guest.getOpenid() : null;
    }

    public static String getGuestVisitorToken() {
        return guest != null ? guest.getVisitorToken() : null;
    }

    public static String getGuestUid() {
        return guest != null ? guest.getUid() : null;
    }

    public static String getGuestMobile() {
        return guest != null ? guest.getMobile() : null;
    }


    /**
     * Synchronized on the class, like the retry blocks. A field that is already unsubscribed is
     * left as it is rather than set to null.
     */
    private static synchronized void cancelSubscriptions() {

        if (requestSubscription != null && !requestSubscription.isUnsubscribed()) {
            requestSubscription.unsubscribe();
            requestSubscription = null;
        }

        if (retrySubscription != null && !retrySubscription.isUnsubscribed()) {
            retrySubscription.unsubscribe();
            retrySubscription = null;
        }

    }

}
