package com.garnedor.mp.sdk.core.utils;

import java.util.UUID;

public class PublicTool {

    /**
     * A random UUID without its dashes, 32 hex digits.
     */
    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
