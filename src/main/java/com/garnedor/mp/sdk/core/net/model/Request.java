/*
 * Holds one business-server call, filled through its setters and read by MPHttpClient, which
 * builds the JSON body from it.
 */
package com.garnedor.mp.sdk.core.net.model;

import android.content.Context;

import java.util.List;

/**
 * One business-server call: the business id and its positional params.
 */
public class Request {

    /**
     * MPHttpClient uses this only to read the server address string.
     */
    private final Context context;
    private String businessID;
    /**
     * This is null until setParams is called. MPHttpClient iterates over it, so it must be set
     * before the request is posted.
     */
    private List<String> params;

    public Request(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getBusinessID() {
        return businessID;
    }

    public void setBusinessID(String businessID) {
        this.businessID = businessID;
    }

    public List<String> getParams() {
        return params;
    }

    public void setParams(List<String> params) {
        this.params = params;
    }
}
