// Stand-in for Facebook's CallbackManager (the Facebook sign-in service cannot be had here). The
// real sign-in runs in an activity of its own and comes back through the caller's
// onActivityResult; the stand-in signs in without one (see LoginButton), so no activity result is
// ever the sign-in's and onActivityResult leaves every one to the caller.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Returns whether the result was the sign-in's. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
