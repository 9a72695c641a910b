package com.norvevia.jf.chop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting on the main looper, taps and screens, the running Parse Server and the mail outbox. */
final class Backend {

    static final String SERVER = "http://127.0.0.1:1337/parse/";
    static final String MASTER_KEY = "chop-local-master-key";

    private Backend() {
    }

    /** Runs the main looper until the condition holds; Parse, Volley and Picasso answer there. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for what must not happen. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view of the screen that shows the given text and can be tapped. */
    static void click(Activity activity, int text) {
        View view = withText(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull(activity.getString(text), view);
        view.performClick();
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for the app to start its next screen, which must be the given one. */
    static Intent next(Class<?> screen) {
        Intent[] found = new Intent[1];
        await(screen.getSimpleName(), () -> (found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), found[0].getComponent().getClassName());
        return found[0];
    }

    static void has(JSONObject row, String... fieldsAndValues) {
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            assertEquals(fieldsAndValues[i], fieldsAndValues[i + 1], row.optString(fieldsAndValues[i]));
        }
    }

    static boolean touchable(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    /** Lays a list out on a screen of 480 by 800 pixels, with the rows that fit. */
    static void layOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** A user with only a username, password and handle: no email and no picture. */
    static String bareUser(String handle) {
        try {
            return rest("POST", "users", where("username", unique("bare"), "password", "secret", "handle", handle))
                    .getString("objectId");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Signs up a new user with the fields that Signup gives one, and leaves them signed in. */
    static ParseUser signUp(String handle) throws ParseException {
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        String name = unique("user");
        user.setUsername(name + "@mail.example");
        user.setPassword("secret");
        user.setEmail(name + "@mail.example");
        user.put("handle", handle);
        user.put("numberOfRatings", 0);
        user.put("PaypalEmail", "");
        user.put("cell", "");
        user.put("home", "");
        user.put("ext", "");
        user.put("Experience", "");
        user.signUp();
        return user;
    }

    /** A REST call with the master key; body may be null. */
    static JSONObject rest(String method, String path, JSONObject body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-Parse-Application-Id", "chop");
            c.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
            c.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (c.getResponseCode() >= 400) {
                throw new AssertionError(method + " " + path + ": " + text);
            }
            return new JSONObject(text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The rows of a class that match a REST "where", newest first. */
    static List<JSONObject> find(String className, String where) {
        try {
            String path = ("_User".equals(className) ? "users" : "classes/" + className)
                    + "?order=-createdAt&limit=1000&where=" + URLEncoder.encode(where, "UTF-8");
            JSONArray results = rest("GET", path, null).getJSONArray("results");
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < results.length(); i++) {
                rows.add(results.getJSONObject(i));
            }
            return rows;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Creates a row with the master key and returns its objectId. */
    static String create(String className, JSONObject row) {
        try {
            return rest("POST", "classes/" + className, row).getString("objectId");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject where(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return o;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** When the tests started; the outbox may hold mails of earlier runs. */
    private static final Instant START = Instant.now();

    /** The mails of the stand-in web server's outbox sent to an address since the tests started; each must have come over https. */
    static List<JSONObject> mailsTo(String to) {
        List<JSONObject> mails = new ArrayList<>();
        try {
            Path outbox = Paths.get(System.getProperty("chop.outbox"));
            if (!Files.exists(outbox)) {
                return mails;
            }
            for (String line : Files.readAllLines(outbox, StandardCharsets.UTF_8)) {
                JSONObject mail = new JSONObject(line);
                if (to.equals(mail.optString("to")) && !Instant.parse(mail.getString("time")).isBefore(START)) {
                    assertEquals("https", mail.getString("scheme"));
                    mails.add(mail);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return mails;
    }
}
