// Stand-in for Facebook's FacebookCallback (the Facebook sign-in service cannot be had here): told
// how a sign-in ended.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
