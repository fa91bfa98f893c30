package com.garnedor.mp.sdk.core.callback;

/**
 * Result of an SDK operation that may span several requests.
 */
public interface ResultCallback<T> {

    void onStart();

    void onSuccess(T result);

    void onError(Exception e);
}
