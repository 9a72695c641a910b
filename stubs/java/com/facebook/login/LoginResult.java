// Stand-in for Facebook's LoginResult (the Facebook sign-in service cannot be had here): what a
// successful sign-in hands the app: its access token.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {

    private final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
