// Part of the Facebook sign-in stand-in (the Facebook sign-in service cannot be had here): the one
// account that signing in knows, read from the class-path resource com/facebook/account.json
// (stubs/resources/com/facebook/account.json): id, email, name, link, first_name, last_name,
// gender.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Account {

    private Account() {
    }

    public static JSONObject read() throws IOException, JSONException {
        InputStream in = Account.class.getClassLoader().getResourceAsStream("com/facebook/account.json");
        if (in == null) {
            throw new IOException("com/facebook/account.json is not on the class path");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }
}
