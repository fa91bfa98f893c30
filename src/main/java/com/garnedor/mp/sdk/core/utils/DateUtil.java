/*
 * Gives the current local time as "yyyy-MM-dd HH:mm:ss" text in the default locale.
 */
package com.garnedor.mp.sdk.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String getCurrentTime() {
        // A new formatter is made on each call, so no formatter state is shared between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
