// Stand-in for Facebook's FacebookException (the Facebook sign-in service cannot be had here): the
// error that FacebookCallback.onError is given when signing in fails.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
