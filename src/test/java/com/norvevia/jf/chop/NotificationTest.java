/*
 * Tests the worker's notification settings screen under Robolectric. Before each test, a fresh
 * worker is signed up and a GPS fix at LAT, LNG is faked. Each test reaches worker_notification by
 * a different route: the main menu, an intent with no extras, or an intent carrying edits back
 * from Post_location. It closes the first-run prompt, changes choices and saves, then reads the
 * _User row back to check the stored flags, distance, email and currentLocation. Each next screen
 * is built from the intent that next() returns.
 */
package com.norvevia.jf.chop;

import static com.norvevia.jf.chop.Backend.await;
import static com.norvevia.jf.chop.Backend.click;
import static com.norvevia.jf.chop.Backend.has;
import static com.norvevia.jf.chop.Backend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** A worker's notification settings (worker_notification). */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * The faked GPS position; a save without a position chosen on the map must store exactly these
     * values.
     */
    static final double LAT = 46.81;
    static final double LNG = -71.21;

    ParseUser worker;

    @Before
    public void workerWithGps() throws Exception {
        worker = Backend.signUp(Backend.unique("Gus"));
        Context app = RuntimeEnvironment.getApplication();
        // The permission and the enabled provider must be in place for the screen to use the last
        // known fix set below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void settingsFromTheMenuAreSavedWithTheOwnPositionThenMain() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.Notifications);
        worker_notification screen = Robolectric.buildActivity(worker_notification.class, next(worker_notification.class)).setup().get();
        closePrompt(screen);

        // All choices start on; the clicks on task3 and task7 must leave exactly these two as "No"
        // in the saved row.
        screen.task3.performClick();
        screen.task7.performClick();
        ((EditText) screen.findViewById(R.id.worker_notification_email)).setText("gus at mail");
        click(screen, R.string.save);
        assertEquals(screen.getString(R.string.emailError), ShadowToast.getTextOfLatestToast());
        Backend.settle(500);
        assertFalse(user().has("task1"));

        // A unique, valid address with mixed case and a hyphen in the domain must be accepted.
        String email = Backend.unique("gus") + "@Post-2.mail.example";
        ((EditText) screen.findViewById(R.id.worker_notification_email)).setText(email);
        ((EditText) screen.findViewById(R.id.worker_notification_distance)).setText("40");
        click(screen, R.string.save);
        next(Main.class);
        assertEquals(screen.getString(R.string.gotIt), ShadowToast.getTextOfLatestToast());
        JSONObject user = user();
        has(user, "receiveNotification", "Yes", "task1", "Yes", "task2", "Yes", "task3", "No", "task4", "Yes",
                "task5", "Yes", "task6", "Yes", "task7", "No", "task8", "Yes", "email", email, "maximumDistance", "40");
        // With no position chosen on the map, the stored location must equal the faked GPS fix to
        // within 1e-9.
        assertEquals(LAT, user.getJSONObject("currentLocation").getDouble("latitude"), 1e-9);
        assertEquals(LNG, user.getJSONObject("currentLocation").getDouble("longitude"), 1e-9);
    }

    @Test
    public void positionChosenInPostLocationIsSavedThenPostFinal() throws Exception {
        // Worker_PaymentInfo opens the screen with no extras.
        worker_notification screen = Robolectric.buildActivity(worker_notification.class, new Intent()).setup().get();
        closePrompt(screen);
        // Turning off task2 and setting 25 before leaving for Post_location sets up edits that
        // must survive the round trip.
        screen.task2.performClick();
        ((EditText) screen.findViewById(R.id.worker_notification_distance)).setText("25");
        click(screen, R.string.worker_notifications_selectOther);
        Intent intent = next(Post_location.class);
        assertEquals("notifications", intent.getStringExtra("cameFrom"));

        Post_location location = Robolectric.buildActivity(Post_location.class, intent).setup().get();
        // Running the main looper's pending work lets the map fragment finish attaching before it
        // is touched.
        shadowOf(Looper.getMainLooper()).idle();
        View map = location.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (300, 10) on the map picks a point away from the GPS fix; the check
        // below only needs the two positions to differ by more than 1e-4 in total.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300f, 10f, 0));
        // The geocoder finds no city here: Post_location asks for one.
        click(location, R.string.next);
        // The city typed into this dialog fills the gap the geocoder left, so the second "next"
        // can go on.
        AlertDialog city = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) city.findViewById(R.id.inputCity)).setText("Levis");
        city.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(location, R.string.next);
        intent = next(worker_notification.class);
        double lat = intent.getDoubleExtra("lat", 0);
        double lng = intent.getDoubleExtra("long", 0);
        assertTrue(Math.abs(lat - LAT) + Math.abs(lng - LNG) > 1e-4);

        // The screen is rebuilt from the intent Post_location returned, and the first-run prompt
        // must be closed again.
        screen = Robolectric.buildActivity(worker_notification.class, intent).setup().get();
        closePrompt(screen);
        assertFalse(screen.task2.isChecked());
        assertEquals("25", screen.distance.getText().toString());
        click(screen, R.string.save);
        // The saved row must keep the task2 and distance edits and the position chosen on the map,
        // not the GPS fix.
        assertEquals(screen.getString(R.string.worker_payment_info_final), next(Post_Final.class).getStringExtra("finalMessage"));
        JSONObject user = user();
        has(user, "task2", "No", "task3", "Yes", "maximumDistance", "25");
        assertEquals(lat, user.getJSONObject("currentLocation").getDouble("latitude"), 1e-9);
        assertEquals(lng, user.getJSONObject("currentLocation").getDouble("longitude"), 1e-9);
    }

    @Test
    public void editsBroughtBackFromPostLocationWinOverTheSavedSettings() throws Exception {
        // Seeds saved settings that differ from the intent below (task2 "No", distance 30), so
        // each checked field shows which source won.
        Backend.rest("PUT", "users/" + worker.getObjectId(), Backend.where("receiveNotification", "Yes",
                "task1", "Yes", "task2", "No", "task3", "Yes", "task4", "Yes", "task5", "Yes", "task6", "Yes",
                "task7", "Yes", "task8", "Yes", "email", Backend.unique("saved") + "@mail.example", "maximumDistance", 30));
        Intent back = new Intent().putExtra("lat", LAT).putExtra("long", LNG).putExtra("receiveNotification", "On")
                .putExtra("task1", "On").putExtra("task2", "On").putExtra("task3", "On").putExtra("task4", "On")
                .putExtra("task5", "On").putExtra("task6", "On").putExtra("task7", "On").putExtra("task8", "On")
                .putExtra("email", "edited@mail.example").putExtra("distance", "12").putExtra("cameFromMenu", "");
        worker_notification screen = Robolectric.buildActivity(worker_notification.class, back).setup().get();
        // Waits until the screen takes touches again, taken as the end of loading the saved
        // settings.
        await("the saved settings", () -> Backend.touchable(screen));
        assertEquals("edited@mail.example", ((EditText) screen.findViewById(R.id.worker_notification_email)).getText().toString());
        assertEquals("12", screen.distance.getText().toString());
        // task2 is "On" in the intent but "No" on the server, so a checked box shows the intent's
        // values were applied last.
        assertTrue(screen.task2.isChecked());
    }

    /** A worker with no settings yet is told to choose them; OK closes the prompt. */
    private static void closePrompt(worker_notification screen) {
        // Waits for a showing support AlertDialog, checks its text is the settings message,
        // presses OK, then settles 100 ms before the test goes on.
        await("the prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.worker_notifications_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(100);
    }

    private JSONObject user() {
        // Reads the worker's _User row fresh from the server; get(0) throws if the row is not
        // found.
        return Backend.find("_User", Backend.where("objectId", worker.getObjectId()).toString()).get(0);
    }
}
