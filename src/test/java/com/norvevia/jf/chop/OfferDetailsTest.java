/*
 * Robolectric tests walk the task owner from MyTask_Actions' offer list into MyTask_OfferDetails,
 * and from there to Worker_Profile and MyTask_Message, against the backend that the Backend
 * helpers reach. Each test first seeds its own rows: the signed-up owner, a worker, ratings, and a
 * Task carrying one offer built by the OwnerRows helpers. It then builds each following screen
 * from the intent the previous screen started, because Robolectric records started activities
 * instead of launching them. Screens fill in asynchronously, so await polls for adapters and text
 * before anything is asserted. The saved Message row and the worker's mail are checked last.
 */
package com.norvevia.jf.chop;

import static com.norvevia.jf.chop.Backend.await;
import static com.norvevia.jf.chop.Backend.click;
import static com.norvevia.jf.chop.OwnerRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** An offer's details, the worker's profile, a message to the worker. */
@RunWith(RobolectricTestRunner.class)
public class OfferDetailsTest {

    @Before
    public void signedOut() {
        // Runs before each test so that no user left signed in by an earlier test is current when
        // the owner signs up.
        ParseUser.logOut();
    }

    @Test
    public void offerDetailsShowTheOfferTheWorkersProfileAndMessageTheWorker() throws Exception {
        ParseUser owner = Backend.signUp("Olivia");
        JSONObject worker = worker("Walt");
        String w = worker.getString("objectId");
        // The three ratings fix the profile's expected figures. The average 4.5 is (4 + 5) / 2, so
        // the zero-star rating is left out of it yet still counted in "Tasks completed: 3". The
        // empty comment is dropped, leaving two comments listed in the reverse of the order they
        // were created.
        Backend.create("Ratings", Backend.where("worker", w, "taskOwner", "x", "numberOfStars", 4,
                "comments", "Careful work", "taskId", "t1"));
        Backend.create("Ratings", Backend.where("worker", w, "taskOwner", "x", "numberOfStars", 5,
                "comments", "", "taskId", "t2"));
        Backend.create("Ratings", Backend.where("worker", w, "taskOwner", "x", "numberOfStars", 0,
                "comments", "Quick", "taskId", "t3"));
        // The title is read back from this row when the details screen is checked. The completion
        // time and comment that the screen shows come from the offer the helpers build here, since
        // this test never sets them.
        JSONObject row = offer(task(owner, Backend.unique("Hedge ")), worker, "45");
        String taskId = Backend.create("Task", row);

        MyTask_Actions actions = Robolectric.buildActivity(MyTask_Actions.class,
                actionsIntent(taskId)).setup().get();
        ListView offers = actions.findViewById(R.id.offerList);
        // The adapter is set only once the offers have loaded; before that, getAdapter() is null
        // and row 0 cannot be clicked.
        await("the offers", () -> offers.getAdapter() != null);
        // Clicking position 0 fires the list's item listener, which starts the details screen that
        // started then hands over.
        offers.performItemClick(offers.getAdapter().getView(0, null, offers), 0, 0);
        MyTask_OfferDetails details = Robolectric.buildActivity(MyTask_OfferDetails.class,
                started(actions, MyTask_OfferDetails.class)).setup().get();
        View screen = details.getWindow().getDecorView();
        assertEquals(row.getString("title"), text(screen, R.id.task_offer_taskTitle));
        assertEquals("Walt", text(screen, R.id.task_offer_offerHandle));
        assertEquals("Done by: Next Monday", text(screen, R.id.task_offer_offerWhen));
        assertEquals("Ten years of painting", text(screen, R.id.task_offer_Comments));

        click(details, R.string.my_task_offer_profile);
        Worker_Profile profile = Robolectric.buildActivity(Worker_Profile.class,
                started(details, Worker_Profile.class)).setup().get();
        View p = profile.getWindow().getDecorView();
        // Rating and task count fill in after the screen is built, so both texts must be non-empty
        // before they are compared.
        await("the rating", () -> text(p, R.id.worker_profile_rating).length() > 0
                && text(p, R.id.worker_profile_taskCompleted).length() > 0);
        assertEquals("Walt", text(p, R.id.release_initial_handle));
        assertEquals("Average rating: 4.5 stars", text(p, R.id.worker_profile_rating));
        assertEquals("Tasks completed: 3", text(p, R.id.worker_profile_taskCompleted));
        ListView comments = profile.findViewById(R.id.worker_profile_commentList);
        assertEquals(2, comments.getAdapter().getCount());
        assertEquals("Quick", comments.getAdapter().getItem(0));
        assertEquals("Careful work", comments.getAdapter().getItem(1));

        // The profile button and this one both start from the same details screen; each started
        // call asks for its own target class.
        click(details, R.string.my_task_offer_message);
        MyTask_Message message = Robolectric.buildActivity(MyTask_Message.class,
                started(details, MyTask_Message.class)).setup().get();
        // An empty message is refused with a toast and starts nothing, which is checked before any
        // text is typed.
        click(message, R.string.send);
        assertEquals(message.getString(R.string.my_task_messages_errorMessage), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(message).getNextStartedActivity());
        String text = Backend.unique("Can you start at 9? ");
        ((EditText) message.findViewById(R.id.task_message_message)).setText(text);
        click(message, R.string.send);
        Intent end = started(message, Post_Final.class);
        assertEquals(message.getString(R.string.messageSent), end.getStringExtra("finalMessage"));
        // The query is by the exact message text and expects exactly one row, so a duplicate save
        // would fail the size check.
        List<JSONObject> saved = Backend.find("Message", Backend.where("message", text).toString());
        assertEquals(1, saved.size());
        JSONObject m = saved.get(0);
        assertEquals(w, m.getString("messageTo"));
        assertEquals(owner.getObjectId(), m.getString("messageFrom"));
        assertEquals("Olivia", m.getString("handleFrom"));
        assertEquals(taskId, m.getString("taskId"));
        // The mail goes out after the row is saved, so the worker's mailbox is polled until one
        // mail is there. Then its template name and the message it carries are checked.
        await("the mail", () -> Backend.mailsTo(worker.optString("email")).size() == 1);
        JSONObject mail = Backend.mailsTo(worker.getString("email")).get(0);
        assertEquals("newMessage", mail.getString("mail"));
        assertEquals(text, mail.getJSONObject("params").getString("message"));
    }

    @Test
    public void aWorkerWithoutPictureOrEmailIsShownAndMessaged() throws Exception {
        ParseUser owner = Backend.signUp("Olivia");
        String w = Backend.bareUser("Nia");
        // The offering worker is given by hand with an empty email, and the bareUser account has
        // no picture, so every screen and the send must cope with both missing.
        String taskId = Backend.create("Task", offer(task(owner, Backend.unique("Gutter ")),
                Backend.where("objectId", w, "handle", "Nia", "email", ""), "30"));
        MyTask_Actions actions = Robolectric.buildActivity(MyTask_Actions.class,
                actionsIntent(taskId)).setup().get();
        ListView offers = actions.findViewById(R.id.offerList);
        await("the offers", () -> offers.getAdapter() != null);
        offers.performItemClick(offers.getAdapter().getView(0, null, offers), 0, 0);
        MyTask_OfferDetails details = Robolectric.buildActivity(MyTask_OfferDetails.class,
                started(actions, MyTask_OfferDetails.class)).setup().get();
        // Waits until Backend.touchable reports the details screen ready before its buttons are
        // clicked.
        await("the offer details", () -> Backend.touchable(details));

        click(details, R.string.my_task_offer_profile);
        Worker_Profile profile = Robolectric.buildActivity(Worker_Profile.class,
                started(details, Worker_Profile.class)).setup().get();
        await("the profile", () -> Backend.touchable(profile));
        assertEquals("Nia", text(profile.getWindow().getDecorView(), R.id.release_initial_handle));

        click(details, R.string.my_task_offer_message);
        MyTask_Message message = Robolectric.buildActivity(MyTask_Message.class,
                started(details, MyTask_Message.class)).setup().get();
        String text = Backend.unique("Are you free? ");
        ((EditText) message.findViewById(R.id.task_message_message)).setText(text);
        click(message, R.string.send);
        started(message, Post_Final.class);
        Backend.settle(1000); // the worker's lookup for the mail
        // With no email to send to, only the recipient stored on the Message row is checked.
        assertEquals(w, Backend.find("Message", Backend.where("message", text).toString()).get(0).getString("messageTo"));
    }
}
