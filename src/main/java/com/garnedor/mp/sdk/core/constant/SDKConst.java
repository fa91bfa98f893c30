package com.garnedor.mp.sdk.core.constant;

public class SDKConst {

    // Origin of messages and call events sent from this client.
    public static final String ORIGIN = "ANDROID";

    // Resource name of this client on the IM server.
    public static final String OF_RESOURCE = "Android";
}
