/*
 * Robolectric tests post a task from Main through Post_Type, Post_Description, Post_location and
 * Post_Amount to Post_Final or Signup. They then check the Task row and the mails to an admin
 * address and to nearby opted-in workers. A shadow replaces Geocoder.getFromLocation with a static
 * list the tests control. @Before fixes the device: permissions granted, GPS enabled with its last
 * known position at LAT/LNG, and one Montreal address. The step helpers act like a user: byText
 * finds views by their string, open builds the next screen from the recorded intent, and
 * galleryPicture answers the picker. The backend helpers create workers over REST and keep their
 * ids in the static workers list for @After to delete.
 */
package com.norvevia.jf.chop;

import static com.norvevia.jf.chop.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/** Posting a task, from Main's new-task button to Post_Final, the Task row and the mails. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostTaskTest.DeviceGeocoder.class)
public class PostTaskTest {

    /**
     * The device's last known position, against which the saved taskLocation is checked; ADMIN is
     * the mailbox searched for each task's newTask mail.
     */
    static final double LAT = 45.5017, LNG = -73.5673;
    static final String ADMIN = "admin-tasks@chop.example";

    /** The device's geocoder: the addresses it knows for any point (the app makes its own Geocoder). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Returns a copy of at most max entries, so an empty list yields no address and the
            // app cannot alter the test's list.
            return new ArrayList<>(addresses.subList(0, Math.min(max, addresses.size())));
        }
    }

    @Before
    public void device() {
        ParseUser.logOut();
        Address address = new Address(Locale.CANADA);
        address.setLocality("Montreal");
        address.setAddressLine(0, "100 Rue Sainte-Catherine");
        address.setAdminArea("Quebec");
        address.setPostalCode("H2X 1Y4");
        // Wrapped in an ArrayList because List.of is immutable and tests call clear() on it.
        DeviceGeocoder.addresses = new ArrayList<>(List.of(address));
        // Location, camera and storage are granted up front; one test takes the camera back to
        // exercise the permission path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        // Post_location uses this as the GPS position; setting it to null later leaves the
        // position missing.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** The workers a test made go again, so that the opted-in workers stay few. */
    @After
    public void removeWorkers() {
        // Workers made by worker(lat, lng) are deleted over REST; the static list is cleared so
        // the next test starts empty.
        for (String id : workers) {
            Backend.rest("DELETE", "users/" + id, null);
        }
        workers.clear();
    }

    @Test
    public void signedInUserPostsATaskWithPicturesAtTheGpsAddressAndNearWorkersAreMailed() throws Exception {
        ParseUser owner = Backend.signUp(Backend.unique("Owner"));
        String near = worker(45.55, -73.60);   // about 6 km away, takes tasks within 20 km
        String far = worker(46.81, -71.21);    // about 230 km away

        Post_Description description = toDescription("Task 3");
        String title = Backend.unique("Fence ");
        ((EditText) description.findViewById(R.id.taskTitle)).setText(title);
        ((EditText) description.findViewById(R.id.taskDescription)).setText("Paint the fence");
        // Slot 1 gets a gallery picture. Slot 2 takes the camera branch (dialog item 1) and is
        // answered with an 8 by 8 bitmap in the "data" extra.
        galleryPicture(description, R.id.pic1);
        description.findViewById(R.id.pic2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(description).getNextStartedActivityForResult().intent;
        shadowOf(description).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        // Gives the picture results time to be handled before moving on.
        Backend.settle(100);

        Post_Amount amount = toAmount(description);
        ((EditText) amount.findViewById(R.id.post_amount_taskAmount)).setText("25");
        // Per hour is chosen here; without it, amountType is saved as "Total", as the map test
        // shows.
        byText(amount, R.string.perHour).performClick();
        amount.findViewById(R.id.post_amount_next).performClick();
        // Saving is asynchronous, so the next screen is polled for; with the owner signed in it
        // must be Post_Final.
        Intent fin = awaitNext(amount);
        assertEquals(Post_Final.class.getName(), fin.getComponent().getClassName());
        // Post_Final is built from that intent, and its toast must show Post_Amount's final text.
        Robolectric.buildActivity(Post_Final.class, fin).setup();
        assertEquals(amount.getString(R.string.post_amount_final), ShadowToast.getTextOfLatestToast());

        JSONObject task = Backend.find("Task", Backend.where("title", title).toString()).get(0);
        assertEquals("Task 3", task.getString("type"));
        assertEquals("Paint the fence", task.getString("description"));
        assertEquals("25", task.getString("amount"));
        assertEquals("Per hour", task.getString("amountType"));
        assertEquals("0", task.getString("numberOffers"));
        assertEquals(owner.getObjectId(), task.getString("userId"));
        assertEquals(owner.getEmail(), task.getString("userEmail"));
        assertEquals("New task", task.getString("Status"));
        // newOff is stored as a number, while numberOffers is the string "0".
        assertEquals(0, task.getInt("newOff"));
        assertEquals("", task.getString("paidAmountUpFront"));
        assertEquals("100 Rue Sainte-Catherine", task.getString("taskLocationAddress"));
        assertEquals("Montreal", task.getString("taskLocationCity"));
        assertEquals("Quebec", task.getString("taskLocationProvince"));
        assertEquals("H2X 1Y4", task.getString("taskLocationPostal"));
        assertEquals(LAT, task.getJSONObject("taskLocation").getDouble("latitude"), 1e-9);
        assertEquals(LNG, task.getJSONObject("taskLocation").getDouble("longitude"), 1e-9);
        // All three imageFile pointers exist. Slot 3 was never filled, so the gallery and camera
        // pictures must download as different bytes from it.
        List<String> urls = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            urls.add(task.getJSONObject("imageFile" + i).getString("url"));
        }
        byte[] placeholder = download(urls.get(2));
        assertFalse("gallery picture kept", Arrays.equals(placeholder, download(urls.get(0))));
        assertFalse("camera picture kept", Arrays.equals(placeholder, download(urls.get(1))));

        // Mails are matched by this task's title, since the admin mailbox also holds mails for
        // other tasks.
        await("the admin's mail", () -> mailWith(ADMIN, title) != null);
        JSONObject params = mailWith(ADMIN, title).getJSONObject("params");
        assertEquals("newTask", mailWith(ADMIN, title).getString("mail"));
        assertEquals("25", params.getString("amount"));
        assertEquals("Per hour", params.getString("amountType"));
        await("the near worker's mail", () -> mailWith(near, title) != null);
        assertEquals("notification", mailWith(near, title).getString("mail"));
        // A mail that never comes cannot be awaited, so a fixed wait precedes the check that the
        // far worker got none.
        Backend.settle(1500);
        assertNull(mailWith(far, title));
    }

    @Test
    public void aPlaceTappedOnTheMapWithNoAddressTakesTheTypedCity() throws Exception {
        Backend.signUp(Backend.unique("Owner"));
        // With no address known, Post_location must ask for the city when next is pressed.
        DeviceGeocoder.addresses.clear();
        Post_Description description = toDescription("Task 5");
        String title = Backend.unique("Garden ");
        ((EditText) description.findViewById(R.id.taskTitle)).setText(title);
        ((EditText) description.findViewById(R.id.taskDescription)).setText("Weed the garden");

        byText(description, R.string.next).performClick();
        Post_location location = open(description, Post_location.class);
        Backend.settle(200);
        byText(location, R.string.post_location_selectLocation).performClick();
        View map = location.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // The map must be wider than 200 pixels so that a tap 100 pixels right of centre still
        // lands on it.
        assertTrue(map.getWidth() > 200);
        tap(map, 100);
        byText(location, R.string.next).performClick();
        // With no address, next opens this dialog, and the city typed in it becomes
        // taskLocationCity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputCity)).setText("Laval");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(50);
        byText(location, R.string.next).performClick();
        Post_Amount amount = open(location, Post_Amount.class);
        ((EditText) amount.findViewById(R.id.post_amount_taskAmount)).setText("40");
        amount.findViewById(R.id.post_amount_next).performClick();
        awaitNext(amount);

        JSONObject task = Backend.find("Task", Backend.where("title", title).toString()).get(0);
        assertEquals("Laval", task.getString("taskLocationCity"));
        // No amount type was chosen, so Total is saved.
        assertEquals("Total", task.getString("amountType"));
        JSONObject point = task.getJSONObject("taskLocation");
        // A tap 100 pixels right of centre moves the point east of the GPS position by a small
        // amount, while the latitude stays the same.
        assertEquals(LAT, point.getDouble("latitude"), 1e-6);
        assertTrue("east of the GPS position", point.getDouble("longitude") > LNG + 0.001);
        assertTrue("a tap away", point.getDouble("longitude") < LNG + 0.05);
    }

    @Test
    public void aVisitorSignsUpAtPostAmountAndTheTaskIsPosted() throws Exception {
        String near = worker(45.52, -73.58);
        Post_Description description = toDescription("Task 3");
        String title = Backend.unique("Moving & packing ");
        ((EditText) description.findViewById(R.id.taskTitle)).setText(title);
        ((EditText) description.findViewById(R.id.taskDescription)).setText("Carry boxes");
        galleryPicture(description, R.id.pic1);
        Post_Amount amount = toAmount(description);
        ((EditText) amount.findViewById(R.id.post_amount_taskAmount)).setText("60");
        amount.findViewById(R.id.post_amount_next).performClick();

        // Nobody is signed in, so Post_Amount leads to Signup, which posts the task once the
        // account exists.
        Signup signup = open(amount, Signup.class);
        String email = Backend.unique("visitor") + "@mail.example";
        ((EditText) signup.findViewById(R.id.main_profile_handle)).setText(email);
        ((EditText) signup.findViewById(R.id.password)).setText("secret");
        signup.findViewById(R.id.signup_IagreeTerms).performClick();
        // Gives Signup time to settle after the terms box is ticked and before the action button
        // is pressed.
        Backend.settle(500);
        signup.findViewById(R.id.actionButton).performClick();
        Intent fin = awaitNext(signup);
        assertEquals(Post_Final.class.getName(), fin.getComponent().getClassName());

        // The task belongs to the new user, carries the typed email, and keeps every value entered
        // before sign-up.
        JSONObject task = Backend.find("Task", Backend.where("title", title).toString()).get(0);
        assertEquals(ParseUser.getCurrentUser().getObjectId(), task.getString("userId"));
        assertEquals(email, task.getString("userEmail"));
        assertEquals("Task 3", task.getString("type"));
        assertEquals("Carry boxes", task.getString("description"));
        assertEquals("60", task.getString("amount"));
        assertEquals("Total", task.getString("amountType"));
        assertEquals("New task", task.getString("Status"));
        assertEquals(LAT, task.getJSONObject("taskLocation").getDouble("latitude"), 1e-9);
        assertFalse(Arrays.equals(download(task.getJSONObject("imageFile3").getString("url")),
                download(task.getJSONObject("imageFile1").getString("url"))));
        await("the admin's mail", () -> mailWith(ADMIN, title) != null);
        await("the near worker's mail", () -> mailWith(near, title) != null);
    }

    @Test
    public void missingTitleDescriptionCityPositionAndAmountAreRefused() throws Exception {
        Post_Description description = toDescription("Task 2");
        byText(description, R.string.next).performClick();
        assertEquals(description.getString(R.string.post_description_noTitle), ShadowToast.getTextOfLatestToast());
        ((EditText) description.findViewById(R.id.taskTitle)).setText("Shelves");
        byText(description, R.string.next).performClick();
        assertEquals(description.getString(R.string.post_description_noDescription),
                ShadowToast.getTextOfLatestToast());
        // Refused steps start no screen.
        assertNull(nextScreen(description));
        ((EditText) description.findViewById(R.id.taskDescription)).setText("Put up two shelves");
        galleryPicture(description, R.id.pic1);
        // Reset undoes the chosen picture, which shows as an empty image1_path in the
        // Post_location intent.
        byText(description, R.string.post_description_reset).performClick();
        byText(description, R.string.next).performClick();
        Intent toLocation = nextScreen(description);
        assertEquals("reset clears the picture", "", toLocation.getStringExtra("image1_path"));

        // No position and no address yet: a city is asked for, then the zero position is refused.
        LocationManager lm = (LocationManager) description.getSystemService(Context.LOCATION_SERVICE);
        // The position is kept so it can be restored after the missing-position case.
        Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        DeviceGeocoder.addresses.clear();
        Post_location location = Robolectric.buildActivity(Post_location.class, toLocation).setup().get();
        Backend.settle(200);
        // With neither address nor position, next first opens the city dialog.
        byText(location, R.string.next).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputCity)).setText("Laval");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle(50);
        byText(location, R.string.next).performClick();
        assertEquals(location.getString(R.string.post_location_error), ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen(location));
        // The position comes: "use my location", then next.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        byText(location, R.string.post_location_getLocation).performClick();
        Backend.settle(100);
        byText(location, R.string.next).performClick();

        // No amount is refused; with one, the tapped button goes on (to Signup: nobody is signed in).
        Post_Amount amount = open(location, Post_Amount.class);
        View post = amount.findViewById(R.id.post_amount_next);
        // A touch rather than performClick, so the button clicks only if it is clickable; with no
        // amount it still clicks and shows the error.
        tap(post, 0);
        assertEquals(amount.getString(R.string.post_amount_errorAmount), ShadowToast.getTextOfLatestToast());
        assertNull(nextScreen(amount));
        ((EditText) amount.findViewById(R.id.post_amount_taskAmount)).setText("30");
        tap(post, 0);
        Intent signup = nextScreen(amount);
        assertEquals(Signup.class.getName(), signup.getComponent().getClassName());
        // The city and position chosen on Post_location travel on in the Signup intent.
        assertEquals("Laval", signup.getStringExtra("Task city"));
        assertEquals(LAT, signup.getDoubleExtra("lat", 0), 1e-9);
    }

    @Test
    public void thePictureChoiceWaitsForBothCameraAndStorageAndTheMapPickWaitsForTheMap() {
        Post_Description description = toDescription("Task 2");
        // Denies only the camera; storage stays granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        description.findViewById(R.id.pic1).performClick();
        assertNull("no choice before the camera is allowed", ShadowAlertDialog.getLatestAlertDialog());
        String[] asked = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;
        // Results go straight to the activity under request code 222. Storage granted with camera
        // denied gives no dialog; both granted gives exactly one.
        description.onRequestPermissionsResult(222, asked, new int[] {granted, denied});
        assertNull("nor with the camera refused", ShadowAlertDialog.getLatestAlertDialog());
        description.onRequestPermissionsResult(222, asked, new int[] {granted, granted});
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        Post_location location = Robolectric.buildActivity(Post_location.class,
                new Intent(RuntimeEnvironment.getApplication(), Post_location.class)).create().get();
        location.selectLocation(null); // the map is not ready yet
        // After the wait, a second call with nothing tapped on the map gives the pressMap toast.
        Backend.settle(100);
        location.selectLocation(null);
        assertEquals(location.getString(R.string.post_location_pressMap), ShadowToast.getTextOfLatestToast());
    }

    // --- the user's steps ---

    /** A finger's tap, dx pixels right of the view's centre: a button clicks only when clickable. */
    static void tap(View view, float dx) {
        // Down and up share the start time t; the up comes 50 ms later at the same point.
        long t = SystemClock.uptimeMillis();
        // x is the centre plus dx, and y is the vertical centre.
        float x = view.getWidth() / 2f + dx, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Gives the click handlers time to run.
        Backend.settle(50);
    }

    /** Main's new-task button, then the type's button on Post_Type. */
    static Post_Description toDescription(String type) {
        // main_newTask opens Post_Type. The type's button is found through a string resource named
        // after the type, so "Task 3" becomes "task3".
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        byText(main, R.string.main_newTask).performClick();
        Post_Type postType = open(main, Post_Type.class);
        Backend.settle(300);
        byText(postType, postType.getResources().getIdentifier(type.replace("Task ", "task"), "string",
                postType.getPackageName())).performClick();
        return open(postType, Post_Description.class);
    }

    /** Post_Description's next, then Post_location at the GPS position and its next. */
    static Post_Amount toAmount(Post_Description description) {
        byText(description, R.string.next).performClick();
        Post_location location = open(description, Post_location.class);
        // Gives Post_location time to read the GPS position before next is pressed.
        Backend.settle(200);
        byText(location, R.string.next).performClick();
        return open(location, Post_Amount.class);
    }

    /** Taps a picture slot, picks the gallery and answers with a small PNG from the media store. */
    static void galleryPicture(Post_Description description, int slot) throws Exception {
        // Dialog item 0 is the gallery, and its request must be an ACTION_PICK.
        description.findViewById(slot).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(description).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A new URI on each call keeps the streams registered for different slots apart.
        Uri picture = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        // A 12 by 9 image with one red pixel, encoded as PNG, is what the content resolver returns
        // for that URI.
        BufferedImage image = new BufferedImage(12, 9, BufferedImage.TYPE_INT_RGB);
        image.setRGB(3, 3, 0xFF0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        shadowOf(description.getContentResolver()).registerInputStream(picture,
                new ByteArrayInputStream(png.toByteArray()));
        shadowOf(description).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        Backend.settle(100);
    }

    static View byText(Activity activity, int text) {
        // Collects the views whose text matches the string resource and returns the first; fails
        // when none shows it.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
                View.FIND_VIEWS_WITH_TEXT);
        assertFalse("no view shows " + activity.getString(text), found.isEmpty());
        return found.get(0);
    }

    /** The next screen the app started; the gallery's and camera's intents, answered already, left aside. */
    static Intent nextScreen(Activity from) {
        // Intents with no component are skipped; the gallery and camera requests have none and
        // were answered already.
        Intent next = shadowOf(from).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    static <T extends Activity> T open(Activity from, Class<T> screen) {
        // Fails if the next screen is of another class; otherwise builds that screen from its
        // intent.
        Intent next = nextScreen(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static Intent awaitNext(Activity from) {
        // The array holds the result because the lambda cannot assign a local. Each poll takes the
        // next intent off the recorded queue.
        Intent[] next = new Intent[1];
        await("the next screen", () -> (next[0] = nextScreen(from)) != null);
        return next[0];
    }

    // --- the backend ---

    static final List<String> workers = new ArrayList<>();

    /** A worker, as worker_notification saves one, opted in for Task 3 within 20 km of a point. */
    static String worker(double lat, double lng) {
        // POSTs a user opted in for Task 3 but not Task 5, reaching 20 km around the given point,
        // and records its id for @After. Returns the email, since mails are looked up by address.
        String email = Backend.unique("worker") + "@mail.example";
        JSONObject at = Backend.where("__type", "GeoPoint", "latitude", lat, "longitude", lng);
        workers.add(Backend.rest("POST", "users", Backend.where("username", email, "password", "secret", "email", email,
                "handle", Backend.unique("W"), "receiveNotification", "Yes", "task3", "Yes", "task5", "No",
                "maximumDistance", 20.0, "currentLocation", at)).optString("objectId"));
        return email;
    }

    static JSONObject mailWith(String to, String title) {
        // Returns the first mail to that address whose params title equals the given title, or
        // null if there is none.
        for (JSONObject mail : Backend.mailsTo(to)) {
            if (title.equals(mail.optJSONObject("params").optString("title"))) {
                return mail;
            }
        }
        return null;
    }

    static byte[] download(String url) throws Exception {
        // Reads every byte behind the URL, so pictures can be compared byte for byte.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
