package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Stand-in (see AndroidNetworking): gets a JSON body parsed into T, on the main thread.
 */
public interface ParsedRequestListener<T> {
    void onResponse(T response);

    void onError(ANError anError);
}
