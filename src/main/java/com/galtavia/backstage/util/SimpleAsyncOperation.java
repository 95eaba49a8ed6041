/*
 * Callbacks that report an asynchronous operation's result on success or its user data on failure.
 */
package com.galtavia.backstage.util;

public interface SimpleAsyncOperation {
    void onSuccess(Object result);
    void onFailure(Object userdata);
}
