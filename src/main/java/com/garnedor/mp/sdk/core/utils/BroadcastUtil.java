package com.garnedor.mp.sdk.core.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class BroadcastUtil {

    /**
     * Whether any receiver is registered for the action. LocalBroadcastManager has no public
     * query, so its private action table (mActions) is read; an action whose receivers are all
     * unregistered is removed from it.
     */
    @SuppressWarnings("unchecked")
    public static boolean isRegister(LocalBroadcastManager manager, String action) {
        try {
            Field field = LocalBroadcastManager.class.getDeclaredField("mActions");
            field.setAccessible(true);
            Map<String, ? extends List<?>> actions = (Map<String, ? extends List<?>>) field.get(manager);
            List<?> receivers = actions.get(action);
            return receivers != null && !receivers.isEmpty();
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void sendBroadCast(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
