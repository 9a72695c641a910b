/*
 * Checks what Main shows and does when it starts, under Robolectric against the shared backend.
 * The promo text must come from the Promo row marked "Yes". The offer and message counts must
 * cover only the signed-in user's rows. The offer count must stay hidden when there are no tasks,
 * and a paused Main must stop refreshing until resumed. A login saved in the app's shared
 * preferences must sign the user in. Each test begins signed out.
 */
package com.norvevia.jf.chop;

import static com.norvevia.jf.chop.Backend.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void signedOut() {
        ParseUser.logOut();
    }

    @Test
    public void mainShowsThePromoMessageFromParse() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TextView promo = main.findViewById(R.id.Main_main_promo);
        // The promo view is empty until the load finishes; its text is then compared with
        // PromoMessage of the first Promo row whose Promo is "Yes".
        await("the promo", () -> promo.getText().length() > 0);
        assertEquals(Backend.find("Promo", "{\"Promo\":\"Yes\"}").get(0).optString("PromoMessage"),
                promo.getText().toString());
    }

    @Test
    public void mainShowsTheUsersNewOfferAndNewMessageCounts() throws Exception {
        String me = Backend.signUp(Backend.unique("counts")).getObjectId();
        String other = Backend.unique("someoneElse");
        // newOff of 2 and 3 on this user's tasks must add up to the expected "5"; the other user's
        // 7 must not be counted.
        Backend.create("Task", Backend.where("userId", me, "title", Backend.unique("t"), "newOff", 2));
        Backend.create("Task", Backend.where("userId", me, "title", Backend.unique("t"), "newOff", 3));
        Backend.create("Task", Backend.where("userId", other, "title", Backend.unique("t"), "newOff", 7));
        // Two "Yes" messages to this user count and the "No" one does not, giving the expected
        // "2".
        Backend.create("Message", Backend.where("messageTo", me, "messageFrom", other, "messageNew", "Yes"));
        Backend.create("Message", Backend.where("messageTo", me, "messageFrom", other, "messageNew", "Yes"));
        Backend.create("Message", Backend.where("messageTo", me, "messageFrom", other, "messageNew", "No"));

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TextView offers = main.findViewById(R.id.Main_taskIndicator);
        TextView messages = main.findViewById(R.id.Main_messageIndicator);
        // Both indicators stay invisible until their counts arrive, so visibility marks the end of
        // loading.
        await("the counts", () -> offers.getVisibility() == View.VISIBLE && messages.getVisibility() == View.VISIBLE);
        assertEquals("5", offers.getText().toString());
        assertEquals("2", messages.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.Main_taskCircle).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.Main_messageCircle).getVisibility());
    }

    @Test
    public void withoutTasksTheOfferCountStaysHiddenAndAPausedMainStopsAskingUntilItResumes() throws Exception {
        Backend.signUp(Backend.unique("idle"));
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        TextView offers = main.findViewById(R.id.Main_taskIndicator);
        // Two explicit update calls, each followed by half a second of settling; the user has no
        // task, so the offer indicator must still be INVISIBLE after each.
        for (int poll = 1; poll <= 2; poll++) {
            main.update();
            Backend.settle(500);
            assertEquals("poll " + poll, View.INVISIBLE, offers.getVisibility());
        }

        TextView promo = main.findViewById(R.id.Main_main_promo);
        // The promo is cleared after the pause and three seconds pass; any refresh would refill
        // it, so an empty text shows that no update ran while paused, and resuming fills it again.
        controller.pause();
        promo.setText("");
        Backend.settle(3000);
        assertEquals("no update while paused", "", promo.getText().toString());
        controller.resume();
        await("updates again", () -> promo.getText().length() > 0);
    }

    @Test
    public void mainSignsInWithTheLoginThatSignupSaved() throws Exception {
        ParseUser user = Backend.signUp("saved");
        String username = user.getUsername();
        ParseUser.logOut();
        // A session token for the same account, obtained by a login over REST, since the user was
        // logged out just above.
        String sessionToken = Backend.rest("GET", "login?username=" + URLEncoder.encode(username, "UTF-8")
                + "&password=secret", null).getString("sessionToken");
        // What Signup.saveData left from an earlier run.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.Chop.prefs", Context.MODE_PRIVATE).edit()
                .putString("username", username).putString("sessionToken", sessionToken).commit();

        // No user is signed in at this point, so only the prefs entry written above can sign Main
        // in; the wait is for the current user to appear with that username.
        Robolectric.buildActivity(Main.class).setup();
        await("the saved login", () -> ParseUser.getCurrentUser() != null);
        assertEquals(username, ParseUser.getCurrentUser().getUsername());
    }
}
