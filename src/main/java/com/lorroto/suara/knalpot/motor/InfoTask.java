package com.lorroto.suara.knalpot.motor;

import android.os.AsyncTask;

/**
 * A lookup of one track's info in the background, reported to its InfoTaskCallback on the main
 * thread. The screens keep the running one and cancel it when its dialog goes; a cancelled task
 * reports nothing.
 */
abstract class InfoTask<P> extends AsyncTask<P, Void, ItemInfo> {
    private final InfoTaskCallback callback;

    InfoTask(InfoTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(ItemInfo info) {
        if (callback != null) {
            callback.onGetItemInfo(info);
        }
    }
}
