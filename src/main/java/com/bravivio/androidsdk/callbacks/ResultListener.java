package com.bravivio.androidsdk.callbacks;

import java.io.Serializable;

/**
 * The callback of an SDK call. It is Serializable because the pages' listeners travel to
 * WebViewActivity inside an Intent.
 */
public interface ResultListener<T> extends Serializable {
    void callback(T data);
}
