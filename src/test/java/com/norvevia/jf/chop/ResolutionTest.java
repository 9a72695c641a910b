/*
 * Runs the resolution center under Robolectric against the backend reached through Backend. One
 * test signs up a user with two open tasks and opens the center from Main's menu. It picks the
 * spinner's second task, sends a message, and checks the saved Resolution row, the return to Main
 * and the mail to the Admin row's address. The other test stays signed out and checks that a
 * missing email, then a missing message, is refused with a toast. Only then does it let a report
 * be saved with no user and task "N/A".
 */
package com.norvevia.jf.chop;

import static com.norvevia.jf.chop.Backend.await;
import static com.norvevia.jf.chop.Backend.click;
import static com.norvevia.jf.chop.Backend.next;
import static com.norvevia.jf.chop.Backend.where;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The resolution center, from Main's menu. */
@RunWith(RobolectricTestRunner.class)
public class ResolutionTest {

    @Before
    public void signedOut() {
        // Logging out first means the signed-out test has no current user, and the other test's
        // user comes only from its own signUp.
        ParseUser.logOut();
    }

    @Test
    public void aReportOnTheChosenTaskIsSavedMailedAndMainOpens() throws Exception {
        ParseUser me = Backend.signUp(Backend.unique("reporter"));
        // Maps each created task's title to the object id that create returns, so the report's
        // taskId can be checked against whichever title the spinner shows.
        Map<String, String> taskIds = new HashMap<>();
        for (String title : new String[]{Backend.unique("Fence "), Backend.unique("Roof ")}) {
            taskIds.put(title, Backend.create("Task", where("title", title, "userId", me.getObjectId(),
                    "userEmail", me.getEmail(), "Status", "New task", "amount", "50", "amountType", "Total")));
        }

        // Main is set up only to click its menu item; the intent it starts is then built into a
        // ResolutionCenter by hand, since Robolectric does not launch started activities.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.Resolution);
        ResolutionCenter center = Robolectric.buildActivity(ResolutionCenter.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Spinner spinner = center.findViewById(R.id.resolution_center_spinner);
        // The adapter is only set once the user's tasks have loaded, so it is read after this
        // wait.
        await("the tasks", () -> spinner.getAdapter() != null);
        SpinnerAdapter items = spinner.getAdapter();
        // Three entries: the two task titles, in either order since both are checked with
        // containsKey, then the "other" string last; a third task for this user would break the
        // count.
        assertEquals(3, items.getCount());
        assertTrue(taskIds.containsKey(items.getItem(0)) && taskIds.containsKey(items.getItem(1)));
        assertEquals(center.getString(R.string.resolution_center_other), items.getItem(2));
        assertEquals(me.getEmail(), text(center, R.id.resolution_center_email));

        // Selecting position 1 and then reading its title works whichever of the two tasks the
        // spinner put second.
        spinner.setSelection(1);
        String title = (String) items.getItem(1);
        String problem = Backend.unique("The worker never came ");
        ((EditText) center.findViewById(R.id.resolution_center_message)).setText(problem);
        click(center, R.string.send);

        // The row is found by its unique message text; find takes the where object as a JSON
        // string.
        await("the report", () -> !Backend.find("Resolution", where("message", problem).toString()).isEmpty());
        JSONObject report = Backend.find("Resolution", where("message", problem).toString()).get(0);
        assertEquals(taskIds.get(title), report.getString("taskId"));
        assertEquals(title, report.getString("taskTitle"));
        assertEquals(me.getObjectId(), report.getString("submitedBy"));
        assertEquals(me.getEmail(), report.getString("emailToContact"));
        // Sending is expected to lead on to Main as the next started activity.
        next(Main.class);
        // The mail goes to the resolutionEmail of the first Admin row, so the address is read from
        // there and not fixed in the test.
        String admin = Backend.find("Admin", "{}").get(0).getString("resolutionEmail");
        // mail() searches again on every call, so each assertion below reads the mail afresh after
        // this wait.
        await("the mail to the admin", () -> mail(admin, problem) != null);
        assertEquals(title, mail(admin, problem).getJSONObject("params").getString("taskTitle"));
        assertEquals(me.getEmail(), mail(admin, problem).getJSONObject("params").getString("contactEmail"));
    }

    @Test
    public void signedOutEmptyFieldsAreRefusedAndTheReportIsSavedAsNoUser() throws Exception {
        // Built straight from an empty intent while signed out, so the center has no user tasks to
        // offer.
        ResolutionCenter center = Robolectric.buildActivity(ResolutionCenter.class, new Intent()).setup().get();
        Spinner spinner = center.findViewById(R.id.resolution_center_spinner);
        // Signed out, the spinner holds only "N/A", which later becomes the report's taskId.
        assertEquals(1, spinner.getAdapter().getCount());
        assertEquals("N/A", spinner.getAdapter().getItem(0));
        EditText email = center.findViewById(R.id.resolution_center_email);
        EditText message = center.findViewById(R.id.resolution_center_message);
        String problem = Backend.unique("Nobody answers ");
        String visitor = Backend.unique("visitor") + "@mail.example";

        // First try: a message but no email, refused with the needEmail toast.
        message.setText(problem);
        click(center, R.string.send);
        assertEquals(center.getString(R.string.resolution_center_needEmail), ShadowToast.getTextOfLatestToast());
        // Second try: an email but an empty message, refused with the needMessage toast.
        email.setText(visitor);
        message.setText("");
        click(center, R.string.send);
        assertEquals(center.getString(R.string.resolution_center_needMessage), ShadowToast.getTextOfLatestToast());
        // A second of settling gives any save that the refusals wrongly started time to land
        // before the checks that no row for the visitor exists and no screen was started.
        Backend.settle(1000);
        assertTrue(Backend.find("Resolution", where("emailToContact", visitor).toString()).isEmpty());
        assertEquals(null, shadowOf(center).getNextStartedActivity());

        message.setText(problem);
        click(center, R.string.send);
        // With both fields filled, the report is saved.
        await("the report", () -> !Backend.find("Resolution", where("message", problem).toString()).isEmpty());
        JSONObject report = Backend.find("Resolution", where("message", problem).toString()).get(0);
        assertEquals("no user", report.getString("submitedBy"));
        assertEquals("N/A", report.getString("taskId"));
        assertEquals(visitor, report.getString("emailToContact"));
    }

    /**
     * Returns the first mail to the address whose params.message equals the given text, or null
     * while none has arrived; matching on the unique message picks this test's mail out of others
     * sent to the same admin.
     */
    private static JSONObject mail(String to, String message) {
        List<JSONObject> mails = Backend.mailsTo(to);
        for (JSONObject mail : mails) {
            if (message.equals(mail.optJSONObject("params").optString("message"))) {
                return mail;
            }
        }
        return null;
    }

    /**
     * Casts the view to EditText, so an id of any other kind of view throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
