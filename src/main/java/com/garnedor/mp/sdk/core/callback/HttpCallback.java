package com.garnedor.mp.sdk.core.callback;

/**
 * Result of a business-server request; T is the type the reply's data is parsed into. All three
 * methods run on the main thread.
 */
public interface HttpCallback<T> {

    void onStart();

    void onSuccess(T result);

    void onError(Exception e);
}
