/*
 * Drives the Signup screen in Robolectric against the running Parse Server, covering email signup,
 * the checks on empty fields and unagreed terms, the Enter key and keyboard, login with a wrong
 * and then a right password, and Facebook sign-in. Each test starts signed out of Parse and
 * Facebook and opens Signup as Main's menu does. It waits for the spinner to hide, then taps and
 * checks the screen started next, the _User rows read back over REST and the saved preferences.
 * Parse and Picasso answer on the main looper, so every check follows an await or settle that
 * keeps idling it.
 */
package com.norvevia.jf.chop;

import static com.norvevia.jf.chop.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.List;

// Conscrypt, which Robolectric installs by default, fails every https handshake here (the Facebook picture).
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The username the Facebook test expects its user row to carry; that test deletes any row
     * holding it first, so each run starts with none.
     */
    private static final String FB_ID = "100000000000001";

    /**
     * Logging out of both before each test keeps a session left by an earlier test from sending
     * Signup or Main down the signed-in path.
     */
    @Before
    public void signedOut() {
        ParseUser.logOut();
        // The Facebook logout matters because the Facebook test signs in twice and needs a fresh
        // Facebook login each time.
        LoginManager.getInstance().logOut();
    }

    /** Signup as Main's menu opens it, once its placeholder picture is uploaded. */
    private static Signup signupFromMain() {
        // The "Came from" value "Main" is the extra that Main's menu puts on this intent, as
        // MenuTest checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Signup.class).putExtra("Came from", "Main");
        Signup signup = Robolectric.buildActivity(Signup.class, intent).setup().get();
        View spinner = signup.findViewById(R.id.signup_progressBAR);
        // Actions start only once the spinner turns INVISIBLE, after the placeholder upload; await
        // idles the main looper for up to 60 seconds before failing.
        await("the picture upload", () -> spinner.getVisibility() == View.INVISIBLE);
        return signup;
    }

    /**
     * Sets both fields on every call, so passing "" clears a field left over from an earlier call.
     */
    private static void type(Signup signup, String email, String password) {
        ((EditText) signup.findViewById(R.id.main_profile_handle)).setText(email);
        ((EditText) signup.findViewById(R.id.password)).setText(password);
    }

    /** The screen started next. The clock moves on meanwhile: Picasso delivers a picture only after a delay. */
    private static Intent awaitNext(android.app.Activity activity) {
        // A one-element array lets the lambda hand the intent it found back out to this method.
        Intent[] next = new Intent[1];
        await("the next screen", () -> {
            // idleFor moves the looper's clock 100 ms per poll, so posts delayed into the future
            // also run, which a plain idle would leave waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // getNextStartedActivity removes the intent it returns, so it is stored at once rather
            // than read a second time.
            return (next[0] = shadowOf(activity).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    /**
     * Fetches the saved picture's bytes so the test can decode the image and measure its width.
     */
    private static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void signUpFromMainsMenuCreatesTheUserSavesTheLoginAndOpensMain() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.Logoff);
        Intent toSignup = shadowOf(main).getNextStartedActivity();
        assertEquals(Signup.class.getName(), toSignup.getComponent().getClassName());
        Signup signup = Robolectric.buildActivity(Signup.class, toSignup).setup().get();
        View spinner = signup.findViewById(R.id.signup_progressBAR);
        await("the picture upload", () -> spinner.getVisibility() == View.INVISIBLE);

        // unique appends the first 8 characters of a random UUID, so every run signs up a new
        // address that no earlier run has used.
        String email = Backend.unique("new") + "@mail.example";
        type(signup, email, "Secret1");
        ((CheckBox) signup.findViewById(R.id.signup_IagreeTerms)).setChecked(true);
        signup.findViewById(R.id.actionButton).performClick();

        assertEquals(Main.class.getName(), awaitNext(signup).getComponent().getClassName());
        List<JSONObject> rows = Backend.find("_User", Backend.where("username", email).toString());
        assertEquals(1, rows.size());
        JSONObject row = rows.get(0);
        assertEquals(email, row.getString("email"));
        // The expected handle lacks the random suffix that unique added to the email, so it is a
        // fixed value.
        assertEquals("new$!", row.getString("handle"));
        assertEquals(0, row.getInt("numberOfRatings"));
        // PaypalEmail is saved as an empty string, the same field that Backend.signUp fills with
        // "".
        assertEquals("", row.getString("PaypalEmail"));
        assertNotNull(row.getJSONObject("profilePic").getString("url"));
        assertEquals(row.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
        // The login is kept under the username and the session token of the new current user, and
        // no password is stored.
        SharedPreferences prefs = signup.getSharedPreferences("com.Chop.prefs", Context.MODE_PRIVATE);
        assertEquals(email, prefs.getString("username", null));
        assertEquals(ParseUser.getCurrentUser().getSessionToken(), prefs.getString("sessionToken", null));
        assertNull(prefs.getString("password", null));
    }

    @Test
    public void signUpRefusesEmptyFieldsAndTermsNotAgreed() {
        // The three refusals below run in this order because the checks come in that order: email,
        // then password, then terms.
        Signup signup = signupFromMain();
        View go = signup.findViewById(R.id.actionButton);
        String email = Backend.unique("refused") + "@mail.example";

        type(signup, "", "secret");
        go.performClick();
        assertEquals(signup.getString(R.string.signup_noEmail), ShadowToast.getTextOfLatestToast());
        type(signup, email, "");
        go.performClick();
        assertEquals(signup.getString(R.string.signup_noPassword), ShadowToast.getTextOfLatestToast());
        type(signup, email, "secret");
        go.performClick();
        assertEquals(signup.getString(R.string.signup_mustAgree), ShadowToast.getTextOfLatestToast());

        // Idling for one second gives any request a chance to run, so the checks that no screen
        // opened and no row exists are meaningful.
        Backend.settle(1000);
        assertNull(shadowOf(signup).getNextStartedActivity());
        assertTrue(Backend.find("_User", Backend.where("username", email).toString()).isEmpty());
    }

    @Test
    public void enterInThePasswordFieldSubmitsAndATapOnTheBackgroundHidesTheKeyboard() {
        Signup signup = signupFromMain();
        EditText password = signup.findViewById(R.id.password);
        // With both fields empty, Enter produces the same noEmail toast as the action button,
        // showing it runs the same checks.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(signup.getString(R.string.signup_noEmail), ShadowToast.getTextOfLatestToast());

        InputMethodManager keyboard = (InputMethodManager) signup.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(signup).setCurrentFocus(password); // Robolectric answers getCurrentFocus() from its shadow
        keyboard.showSoftInput(password, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // A tap on the background view takes the soft keyboard away from the focused password
        // field.
        signup.findViewById(R.id.main_profile_BG).performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void logInAfterSwitchingToLoginAndAWrongPasswordIsRefused() throws Exception {
        // Backend.signUp leaves the new user signed in with password "secret", which is why the
        // next line logs out.
        String username = Backend.signUp("login").getUsername();
        ParseUser.logOut();
        Signup signup = signupFromMain();
        // Switching to login hides the terms checkbox, since logging in does not require agreeing
        // to the terms.
        signup.findViewById(R.id.loginButton).performClick();
        assertEquals(View.INVISIBLE, signup.findViewById(R.id.signup_IagreeTerms).getVisibility());
        View go = signup.findViewById(R.id.actionButton);

        type(signup, username, "wrong");
        go.performClick();
        // The refusal comes back from the server asynchronously, so the test waits for a toast
        // before reading it.
        await("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast is the errorMessage string with the server's error text appended.
        assertEquals(signup.getString(R.string.errorMessage) + "Invalid username/password.",
                ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());

        type(signup, username, "secret");
        go.performClick();
        assertEquals(Main.class.getName(), awaitNext(signup).getComponent().getClassName());
        assertEquals(username, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void facebookSignInWaitsForTheTermsThenCreatesTheUserWithItsPictureAndLogsTheSameAccountIn() throws Exception {
        // Deleting through the master-key REST call removes any user left by an earlier run, so
        // this run creates the row afresh.
        for (JSONObject old : Backend.find("_User", Backend.where("username", FB_ID).toString())) {
            Backend.rest("DELETE", "users/" + old.getString("objectId"), null);
        }
        Signup signup = signupFromMain();
        signup.findViewById(R.id._fb_login).performClick();
        // Without the terms agreed, the tap must produce only the mustAgree2 toast: the screen
        // stays touchable, no screen opens and no row appears.
        Backend.settle(1000);
        assertEquals(signup.getString(R.string.signup_mustAgree2), ShadowToast.getTextOfLatestToast());
        assertTrue(Backend.touchable(signup));
        assertNull(shadowOf(signup).getNextStartedActivity());
        assertTrue(Backend.find("_User", Backend.where("username", FB_ID).toString()).isEmpty());

        ((CheckBox) signup.findViewById(R.id.signup_IagreeTerms)).setChecked(true);
        signup.findViewById(R.id._fb_login).performClick();

        assertEquals(Main.class.getName(), awaitNext(signup).getComponent().getClassName());
        List<JSONObject> rows = Backend.find("_User", Backend.where("username", FB_ID).toString());
        assertEquals(1, rows.size());
        JSONObject row = rows.get(0);
        assertEquals("pat.doe@mail.example", row.getString("email"));
        assertEquals("Pat Doe", row.getString("name"));
        assertEquals("Pat", row.getString("firstName"));
        assertEquals("Doe", row.getString("lastName"));
        assertEquals("female", row.getString("gender"));
        // The generated handle starts with the account's first name; the rest of it is not
        // checked.
        assertTrue(row.getString("handle").startsWith("Pat"));
        byte[] png = download(row.getJSONObject("profilePic").getString("url"));
        // Facebook's picture fitted to signup_test, not the 48 px placeholder that the layout shows before it.
        assertEquals(signup.findViewById(R.id.signup_test).getWidth(), BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        assertEquals(row.getString("objectId"), ParseUser.getCurrentUser().getObjectId());

        // Signing in again on a new Signup must log into the same row, with the same objectId and
        // still exactly one row for FB_ID.
        ParseUser.logOut();
        LoginManager.getInstance().logOut();
        Signup again = signupFromMain();
        ((CheckBox) again.findViewById(R.id.signup_IagreeTerms)).setChecked(true);
        again.findViewById(R.id._fb_login).performClick();
        assertEquals(Main.class.getName(), awaitNext(again).getComponent().getClassName());
        assertEquals(row.getString("objectId"), ParseUser.getCurrentUser().getObjectId());
        assertEquals(1, Backend.find("_User", Backend.where("username", FB_ID).toString()).size());
    }
}
