/*
 * Tests the screen on which a worker writes to a task's owner, built directly with the extras it
 * expects. Before each test an owner signs up, a "Task 6" row is created for them, and its id,
 * title and the owner's id and email are kept for the assertions; then the owner signs out. One
 * test sends as a signed-up worker and checks that Post_Final opens, that one Message row holds
 * the expected fields and that a "newMessage" mail reaches the owner. The other sends while signed
 * out, then with an empty message, and checks that each is refused with a toast and leaves no row,
 * mail or next screen.
 */
package com.norvevia.jf.chop;

import static com.norvevia.jf.chop.Backend.await;
import static com.norvevia.jf.chop.Backend.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;


/** A worker messages a task's owner (Worker_Task_Message). */
@RunWith(RobolectricTestRunner.class)
public class WorkerMessageTest {

    /**
     * Set in ownerWithATask and read by messageScreen and the assertions.
     */
    String ownerId;
    String ownerEmail;
    String taskTitle;
    String taskId;

    @Before
    public void ownerWithATask() throws Exception {
        ParseUser owner = Backend.signUp(Backend.unique("Owner"));
        ownerId = owner.getObjectId();
        ownerEmail = owner.getEmail();
        taskTitle = Backend.unique("Mow the lawn ");
        // The id that create returns is both the taskId extra and the filter for this task's
        // Message rows.
        taskId = Backend.create("Task", OwnerRows.task(owner, taskTitle).put("type", "Task 6")
                .put("description", "Front and back lawn.").put("amount", "30"));
        ParseUser.logOut();
    }

    @Test
    public void messageIsSavedAndTheOwnerMailed() throws Exception {
        // The unique handle the worker signs up with is expected back as handleFrom in the row and
        // in the mail.
        String handle = Backend.unique("Eve");
        ParseUser worker = Backend.signUp(handle);
        Worker_Task_Message screen = messageScreen();
        ((EditText) screen.findViewById(R.id.Worker_Task_Message_message)).setText("Is the mower & rake in the shed?");
        // The text's "&" checks that it reaches the row and the mail unchanged.
        send(screen);

        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent, because getNextStartedActivity
        // removes it from the queue and the lambda cannot assign a local.
        await("Post_Final", () -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(Post_Final.class.getName(), next[0].getComponent().getClassName());
        List<JSONObject> rows = Backend.find("Message", Backend.where("taskId", taskId).toString());
        // Exactly one row for this task: one send saves one message.
        assertEquals(1, rows.size());
        has(rows.get(0), "messageTo", ownerId, "messageFrom", worker.getObjectId(), "message", "Is the mower & rake in the shed?",
                "taskTitle", taskTitle, "messageType", "message", "messageNew", "Yes", "handleFrom", handle);

        // Waits until exactly one mail has reached the owner, so a second mail would keep the wait
        // from ending.
        await("the mail", () -> Backend.mailsTo(ownerEmail).size() == 1);
        JSONObject mail = Backend.mailsTo(ownerEmail).get(0);
        assertEquals("newMessage", mail.getString("mail"));
        has(mail.getJSONObject("params"), "handleFrom", handle, "message", "Is the mower & rake in the shed?");
    }

    @Test
    public void emptyMessageAndSignedOutUserAreRefused() throws Exception {
        Worker_Task_Message screen = messageScreen();
        ((EditText) screen.findViewById(R.id.Worker_Task_Message_message)).setText("Hello?");
        send(screen);
        // Signed out: refused with the notConnected toast.
        assertEquals(screen.getString(R.string.worker_task_notConnected), ShadowToast.getTextOfLatestToast());

        // Signed in now, but the message is empty: refused with the noMessage toast.
        Backend.signUp(Backend.unique("Fay"));
        ((EditText) screen.findViewById(R.id.Worker_Task_Message_message)).setText("");
        send(screen);
        assertEquals(screen.getString(R.string.worker_task_message_noMessage), ShadowToast.getTextOfLatestToast());

        // A second of settling lets any wrongly started save or mail land before the checks that
        // none exists.
        Backend.settle(1000);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(Backend.find("Message", Backend.where("taskId", taskId).toString()).isEmpty());
        assertTrue(Backend.mailsTo(ownerEmail).isEmpty());
    }

    /** Worker_Task_Message with the extras Worker_Task_Detail.message gives it. */
    private Worker_Task_Message messageScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Worker_Task_Message.class)
                .putExtra("taskType", "Task 6").putExtra("taskTitle", taskTitle)
                .putExtra("taskDescription", "Front and back lawn.").putExtra("taskAmount", "30")
                .putExtra("taskAmountType", "Total").putExtra("taskId", taskId).putExtra("taskUserId", ownerId);
        return Robolectric.buildActivity(Worker_Task_Message.class, intent).setup().get();
    }

    /**
     * Finds the views showing the send string and clicks the first; performClick returns true only
     * when a click listener ran, so the assertion also fails if nothing handles the click.
     */
    private static void send(Worker_Task_Message screen) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(R.string.send), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).performClick());
    }
}
