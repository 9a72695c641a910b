/*
 * Holds a single Volley RequestQueue, created lazily from the application context so it does not
 * keep an Activity alive. pay chains two requests: a GET for a token, then a POST carrying the
 * token, amount and task id. It reports the outcome once through the Boolean listener. A network
 * error on either step reports false, and so does any answer other than "paid".
 */
package com.norvevia.jf.chop;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

// One Volley queue for the whole app: every mail and payment request goes through it.
public class SingletonRequest {

    static final String PAY_URL = "http://www.tasks.example/cgi-bin/public_html/api.php";

    static SingletonRequest instance;
    RequestQueue requestQueue;

    private SingletonRequest(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized so that two first calls cannot build two queues. After the first call the
     * context argument is ignored.
     */
    public static synchronized SingletonRequest getInstance(Context context) {
        if (instance == null) {
            instance = new SingletonRequest(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    // Gets a token, then sends the payment (amount in cents); the answer is "paid" or "unpaid".
    public void pay(final String amount, final String taskId, final Response.Listener<Boolean> paid) {
        // One error listener serves both requests, so a failure at either step reports false.
        final Response.ErrorListener failed = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                paid.onResponse(false);
            }
        };
        StringRequest tokenRequest = new StringRequest(Request.Method.GET, PAY_URL + "?get_token=yes",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String token) {
                        addToRequestQueue(new StringRequest(Request.Method.POST, PAY_URL,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // Compared after trimming and with case kept: "paid\n"
                                        // gives true, while "PAID" or "unpaid" give false.
                                        paid.onResponse(response.trim().equals("paid"));
                                    }
                                }, failed) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<String, String>();
                                // The token is trimmed so surrounding whitespace in the GET
                                // response does not reach the POST.
                                params.put("token", token.trim());
                                params.put("amount", amount);
                                params.put("taskId", taskId);
                                return params;
                            }
                        });
                    }
                }, failed);
        // Caching is off so each payment fetches a fresh token instead of reusing a stored
        // response.
        tokenRequest.setShouldCache(false);
        addToRequestQueue(tokenRequest);
    }
}
