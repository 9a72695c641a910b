/*
 * Robolectric tests that drive the profile screens against the backend and check what they store.
 * Before each test `signedIn` signs up an account and keeps its id in `me`. Each test then opens a
 * screen, fills its fields, presses save and reads the user's row back through `myRow`. Saves
 * finish asynchronously, so results are awaited through toasts or started activities. The helpers
 * find buttons by their label, set and read fields by id, and wait on the latest toast.
 */
package com.norvevia.jf.chop;

import static com.norvevia.jf.chop.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * ObjectId of the account signed up before the current test; `myRow` reads this row to check
     * saved fields.
     */
    private String me;

    @Before
    public void signedIn() throws Exception {
        // Runs before every test, so each test works on its own account under a name from
        // `Backend.unique`.
        me = Backend.signUp(Backend.unique("profile")).getObjectId();
    }

    private static JSONObject myRow(String id) {
        // Queries `_User` filtered on objectId and takes the first match; if no row matches,
        // `get(0)` throws and the test fails.
        return Backend.find("_User", Backend.where("objectId", id).toString()).get(0);
    }

    /** Taps the button that shows this text (the layouts give some buttons no id). */
    private static void tap(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views by the text of the string resource; only the first match in tree order is
        // clicked, and an empty result makes `get(0)` throw.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void awaitToast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text satisfies the
        // wait at once; the tests call `ShadowToast.reset()` before waiting for a repeated
        // message.
        await("the message " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void paymentInfoSavesThePaypalEmailThenOpensNotificationsAndRefusesAnIllFormedOne() throws Exception {
        // `setup()` takes the activity through create, start and resume, so the field below is
        // already filled.
        Worker_PaymentInfo screen = Robolectric.buildActivity(Worker_PaymentInfo.class).setup().get();
        // The payment field starts out holding the signed-in account's email.
        assertEquals(ParseUser.getCurrentUser().getEmail(), text(screen, R.id.worker_Payment_Email));

        set(screen, R.id.worker_Payment_Email, "not an email");
        tap(screen, R.string.save);
        assertEquals(screen.getString(R.string.emailError), ShadowToast.getTextOfLatestToast());
        // Leaves time for any late work before checking that the refused address started no
        // screen.
        Backend.settle(500);
        assertNull(shadowOf(screen).getNextStartedActivity());

        String paypal = Backend.unique("pay") + "@Pay-2.mail.example";
        set(screen, R.id.worker_Payment_Email, paypal);
        tap(screen, R.string.save);
        Intent[] next = new Intent[1];
        // The lambda may only capture effectively final locals, so the intent goes into a
        // one-element array; `getNextStartedActivity` removes the intent it returns, so it has to
        // be kept when first seen.
        await("notification settings", () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(worker_notification.class.getName(), next[0].getComponent().getClassName());
        assertEquals(paypal, myRow(me).getString("PaypalEmail"));
    }

    @Test
    public void mainProfileShowsAndSavesTheUsersFieldsAndSwitchesToTheWorkerProfile() throws Exception {
        // Stores a handle, name and cell through REST before the screen opens, so the screen loads
        // these values.
        Backend.rest("PUT", "users/" + me, Backend.where("handle", "new$!", "name", "Pat Old", "cell", "555-0100"));
        Main_Profile screen = Robolectric.buildActivity(Main_Profile.class).setup().get();
        // A non-empty name field marks that the row has been loaded into the screen.
        await("the fields", () -> text(screen, R.id.main_profile_name).length() > 0);
        // The stored handle `new$!` is shown as an empty field.
        assertEquals("", text(screen, R.id.main_profile_handle));
        assertEquals("555-0100", text(screen, R.id.main_profile_cell));

        String handle = Backend.unique("h");
        set(screen, R.id.main_profile_handle, handle);
        set(screen, R.id.main_profile_name, "Pat New");
        set(screen, R.id.main_profile_home, "555-0200");
        set(screen, R.id.main_profile_ext, "12");
        screen.findViewById(R.id.main_profile_save).performClick();
        awaitToast(screen.getString(R.string.gotIt));
        JSONObject row = myRow(me);
        assertEquals(handle, row.getString("handle"));
        assertEquals("Pat New", row.getString("name"));
        // Cell was not edited, so the value stored at setup stays.
        assertEquals("555-0100", row.getString("cell"));
        assertEquals("555-0200", row.getString("home"));
        assertEquals("12", row.getString("ext"));

        // Clears the first save's toast so the next wait needs a new one.
        ShadowToast.reset();
        set(screen, R.id.main_profile_handle, " ");
        screen.findViewById(R.id.main_profile_save).performClick();
        awaitToast(screen.getString(R.string.gotIt));
        // A handle of one space still shows the confirmation, but the stored handle is then
        // `new$!`, the value stored before the screen opened, and not the one saved just before.
        assertEquals("new$!", myRow(me).getString("handle"));

        screen.findViewById(R.id.main_profile_workerProfile).performClick();
        assertEquals(Main_WorkerProfle.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void workerProfileShowsRatingsOpensCommentsAndSavesPaypalAndExperience() throws Exception {
        // Two ratings for this worker, 4 and 5 stars, the second with an empty comment.
        Backend.create("Ratings", Backend.where("worker", me, "numberOfStars", 4, "comments", "Great work"));
        Backend.create("Ratings", Backend.where("worker", me, "numberOfStars", 5, "comments", ""));
        // A rating for another worker id, which must not count.
        Backend.create("Ratings", Backend.where("worker", Backend.unique("other"), "numberOfStars", 1, "comments", "Bad"));
        Main_WorkerProfle screen = Robolectric.buildActivity(Main_WorkerProfle.class).setup().get();
        await("the rating", () -> text(screen, R.id.main_worker_profile_nbTask).length() > 0);
        // (4 + 5) / 2 = 4.5 over 2 tasks; the other worker's 1-star row is left out.
        assertEquals("4.5 Stars", text(screen, R.id.main_worker_profile_nbRating));
        assertEquals("2 Tasks", text(screen, R.id.main_worker_profile_nbTask));

        screen.findViewById(R.id.main_worker_profile_comments).performClick();
        Intent toComments = shadowOf(screen).getNextStartedActivity();
        // The activity is built from the intent the comments button started, so it gets that
        // intent's extras.
        Main_WorkerComment_List comments = Robolectric.buildActivity(Main_WorkerComment_List.class, toComments).setup().get();
        ListView list = comments.findViewById(R.id.main_worker_commentList);
        // Only one item: the 5-star rating's empty comment is not listed.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Great work", list.getAdapter().getItem(0));

        set(screen, R.id.main_worker_profile_paypal, "pay@");
        tap(screen, R.string.save);
        // An address ending in `@` is refused at once with the email error toast.
        assertEquals(screen.getString(R.string.emailError), ShadowToast.getTextOfLatestToast());

        String paypal = Backend.unique("pay") + "@Pay-2.mail.example";
        set(screen, R.id.main_worker_profile_paypal, paypal);
        set(screen, R.id.main_worker_profile_skills, "Ten years of gardening");
        tap(screen, R.string.save);
        awaitToast(screen.getString(R.string.gotIt));
        JSONObject row = myRow(me);
        assertEquals(paypal, row.getString("PaypalEmail"));
        assertEquals("Ten years of gardening", row.getString("Experience"));

        ShadowToast.reset();
        set(screen, R.id.main_worker_profile_paypal, "");
        tap(screen, R.string.save);
        awaitToast(screen.getString(R.string.gotIt));
        // An empty PayPal field is accepted and stored as an empty string, unlike the malformed
        // address.
        assertEquals("", myRow(me).getString("PaypalEmail"));
    }
}
