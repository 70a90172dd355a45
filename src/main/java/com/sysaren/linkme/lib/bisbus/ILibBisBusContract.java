package com.sysaren.linkme.lib.bisbus;

import android.support.annotation.Keep;

import com.sysaren.linkme.lib.bisbus.entity.BusEvent;
import com.sysaren.linkme.lib.bisbus.forbidden.BusContractImpl;

import rx.Observable;

public interface ILibBisBusContract {

    @Keep
    class Factory {

        private static ILibBisBusContract instance = new BusContractImpl();

        public static ILibBisBusContract getSingleInstance() {
            return instance;
        }
    }

    /**
     * Hands the event to every current listener, on the sender's thread.
     */
    void send(BusEvent event);

    /**
     * The events sent from the moment of subscribing.
     */
    Observable<BusEvent> toObservable();
}
