package com.garnedor.mp.sdk.core.bean;

/**
 * The user signed in to the SDK, set by the host app through SDKInit.setUser.
 */
public class SDKUser {

    private final String uid;
    private final String name;
    private final String compName;
    private final String compId;

    public SDKUser(String uid, String name, String compName, String compId) {
        this.uid = uid;
        this.name = name;
        this.compName = compName;
        this.compId = compId;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getCompName() {
        return compName;
    }

    public String getCompId() {
        return compId;
    }
}
