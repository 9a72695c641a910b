package com.norvevia.jf.chop;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

// One Volley queue for the whole app: every mail and payment request goes through it.
public class SingletonRequest {

    static SingletonRequest instance;
    RequestQueue requestQueue;

    private SingletonRequest(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized SingletonRequest getInstance(Context context) {
        if (instance == null) {
            instance = new SingletonRequest(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
