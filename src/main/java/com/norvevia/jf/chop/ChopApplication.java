/*
 * Initializes the Parse client once, when the app process starts, using the application id and
 * server URL from string resources.
 */
package com.norvevia.jf.chop;

import android.app.Application;

import com.parse.Parse;

public class ChopApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
