// Stand-in for Facebook's LoginManager (the Facebook sign-in service cannot be had here): holds who
// is signed in. Signing in (from LoginButton) signs in the one account that Account reads, with the
// permissions asked for, and tells the callback on the main thread; while someone is signed in the
// same token is handed back again; logOut forgets it, so the next sign-in starts afresh.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.Account;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;

import java.io.IOException;
import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private AccessToken accessToken;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        accessToken = null;
    }

    /** Called by LoginButton when tapped. */
    public void logIn(final Collection<String> permissions, final FacebookCallback<LoginResult> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (accessToken == null) {
                    try {
                        accessToken = new AccessToken(Account.read().getString("id"), permissions);
                    } catch (IOException | JSONException e) {
                        callback.onError(new FacebookException("Signing in failed: " + e.getMessage()));
                        return;
                    }
                }
                callback.onSuccess(new LoginResult(accessToken));
            }
        });
    }
}
