/*
 * Backs the bus with one RxJava PublishSubject. send pushes each event to the current subscribers,
 * and toObservable lets callers subscribe without being able to emit.
 */
package com.sysaren.linkme.lib.bisbus.forbidden;

import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.bisbus.entity.BusEvent;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class BusContractImpl implements ILibBisBusContract {

    /**
     * Serialized, since events are sent from several threads.
     */
    private final Subject<BusEvent, BusEvent> bus = PublishSubject.<BusEvent>create().toSerialized();

    @Override
    public void send(BusEvent event) {
        bus.onNext(event);
    }

    @Override
    public Observable<BusEvent> toObservable() {
        // asObservable hides onNext, so only send can put events on the bus.
        return bus.asObservable();
    }
}
