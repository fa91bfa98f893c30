/*
 * Is a BroadcastReceiver that passes each intent it receives, unchanged, to the ResultHandler
 * given at construction.
 */
package com.velvetra.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands every intent it receives to its ResultHandler.
 */
public class LocalReceiver extends BroadcastReceiver {

    private final ResultHandler resultHandler;

    public interface ResultHandler {
        void handle(Intent intent);
    }

    public LocalReceiver(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This runs on the thread that the broadcast is delivered on, and resultHandler must not
        // be null.
        resultHandler.handle(intent);
    }
}
