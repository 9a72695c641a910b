// Stand-in for Facebook's GraphRequest (the Facebook sign-in service cannot be had here): only the
// "me" request. It answers, on the main thread, the fields of the account (see Account) that the
// access token names: those listed in the "fields" parameter, or all when none are listed; the id
// always, and the email only when the token holds the "email" permission. A token of another
// account, or an account that cannot be read, gets a null object.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = answer();
                callback.onCompleted(object, new GraphResponse(object));
            }
        });
    }

    private JSONObject answer() {
        try {
            JSONObject account = Account.read();
            if (!account.getString("id").equals(accessToken.userId)) {
                Log.e("GraphRequest", "the token is not the account's: " + accessToken.userId);
                return null;
            }
            List<String> fields = new ArrayList<>();
            String asked = parameters.getString("fields");
            if (asked == null) {
                for (Iterator<String> keys = account.keys(); keys.hasNext(); ) {
                    fields.add(keys.next());
                }
            } else {
                for (String field : asked.split(",")) {
                    fields.add(field.trim());
                }
            }
            JSONObject object = new JSONObject();
            object.put("id", account.getString("id"));
            for (String field : fields) {
                if (field.equals("email") && !accessToken.permissions.contains("email")) {
                    continue;
                }
                if (account.has(field)) {
                    object.put(field, account.get(field));
                }
            }
            return object;
        } catch (IOException | JSONException e) {
            Log.e("GraphRequest", "the account cannot be read", e);
            return null;
        }
    }
}
