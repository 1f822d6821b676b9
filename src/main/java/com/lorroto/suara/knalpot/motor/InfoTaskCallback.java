package com.lorroto.suara.knalpot.motor;

/**
 * Receives the result of an InfoTask on the main thread: null when the lookup failed.
 */
interface InfoTaskCallback {
    void onGetItemInfo(ItemInfo info);
}
