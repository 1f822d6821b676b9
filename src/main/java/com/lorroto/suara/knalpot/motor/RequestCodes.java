package com.lorroto.suara.knalpot.motor;

/** Request codes that keep the PendingIntents of one process apart. */
public final class RequestCodes {
    private static int lastCode;

    private RequestCodes() {
    }

    public static synchronized int next() {
        return ++lastCode;
    }
}
