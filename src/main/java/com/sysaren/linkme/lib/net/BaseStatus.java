/*
 * Outcome of one request: whether it succeeded and, if not, the exception behind it. PARequest
 * passes null on success.
 */
package com.sysaren.linkme.lib.net;

public class BaseStatus {

    private final boolean successful;
    private final Throwable throwable;

    public BaseStatus(boolean successful, Throwable throwable) {
        this.successful = successful;
        this.throwable = throwable;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
