package com.lorroto.suara.knalpot.motor;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads a bundled sound file, executed with its AssetFileDescriptor (which it closes). Made with
 * an InfoTaskCallback, it reports the file's bitrate; made with a ResultCallback, its tags.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    private final ResultCallback resultCallback;
    private TrackInfo trackInfo;

    AssetInfoTask(InfoTaskCallback callback) {
        super(callback);
        resultCallback = null;
    }

    AssetInfoTask(ResultCallback callback) {
        super(null);
        resultCallback = callback;
    }

    @Override
    protected ItemInfo doInBackground(AssetFileDescriptor... files) {
        try (AssetFileDescriptor file = files[0]) {
            if (resultCallback != null) {
                trackInfo = TrackInfo.read(file.createInputStream());
                return null;
            }
            return BitrateTask.fileInfo(BitrateTask.readBitrate(file.createInputStream()));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ItemInfo info) {
        if (resultCallback != null) {
            resultCallback.onResult(trackInfo);
        } else {
            super.onPostExecute(info);
        }
    }
}
