package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

/**
 * Stand-in (see AndroidNetworking): gets every HTTP response, on the main thread; onError only when
 * no response came.
 */
public interface OkHttpResponseListener {
    void onResponse(Response response);

    void onError(ANError anError);
}
