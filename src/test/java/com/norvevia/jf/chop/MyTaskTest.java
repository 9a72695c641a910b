/*
 * Drives the task owner's screens under Robolectric against the Parse server the Backend helpers
 * talk to. Each test signs a user up and seeds Task rows shaped like the app's own writes through
 * OwnerRows. It then builds each next activity by hand from the intent that started() waits for,
 * and checks both the views and the rows read back from the server. Because every step needs the
 * intent the previous screen started, the steps must run in screen order. OwnerRows also uploads
 * picture files over REST with the master key, and can route the app's Volley traffic through a
 * queue that answers the payment endpoint with "paid".
 */
package com.norvevia.jf.chop;

import static com.norvevia.jf.chop.Backend.await;
import static com.norvevia.jf.chop.Backend.click;
import static com.norvevia.jf.chop.OwnerRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/** My tasks, one task's actions, modify, delete, cancel and refund. */
@RunWith(RobolectricTestRunner.class)
public class MyTaskTest {

    /**
     * Clearing the session means a test has no current user unless it signs one up; the sign-in
     * prompt in signedOutIsAskedToSignInAndNoTaskGoesBackToMain relies on this.
     */
    @Before
    public void signedOut() {
        ParseUser.logOut();
    }

    @Test
    public void myTasksListsOpenTasksWithOfferCountsResetsNewOffAndOpensTheOffers() throws Exception {
        ParseUser owner = Backend.signUp("Owner");
        JSONObject worker1 = worker("Anna"), worker2 = worker("Bob");
        String older = Backend.create("Task", task(owner, Backend.unique("Older ")));
        // Seeds one task for each of these statuses, using the status as its title, beside the two
        // "New task" rows.
        for (String status : new String[] {"Deleted", "Paid", "Cancel & refund"}) {
            Backend.create("Task", task(owner, status).put("Status", status));
        }
        // offer() numbers offers from numberOffers, so the first call writes offer1 (45) and the
        // second offer2 (40), leaving numberOffers "2" and newOff 2; these give the "2 offer(s)"
        // and "2 new" texts checked below.
        JSONObject row = task(owner, Backend.unique("Fence "));
        offer(row, worker1, "45");
        // Dropping offer2ProfilePic gives the second worker's offer no picture of its own, which
        // is asserted at the end.
        offer(row, worker2, "40").remove("offer2ProfilePic");
        // Created last, so it is the newest; the list is expected to show it at position 0 and the
        // older task at position 1.
        String newer = Backend.create("Task", row);

        // Main is only used to check that its menu button starts MyTask_List; the list is then
        // built from that intent.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.string.main_myTask);
        MyTask_List list = Robolectric.buildActivity(MyTask_List.class,
                started(main, MyTask_List.class)).setup().get();
        ListView view = list.findViewById(R.id.myTaskListView);
        // The adapter is set only after the query answers, so a non-null adapter means the rows
        // have loaded.
        await("my tasks", () -> view.getAdapter() != null);
        ListAdapter adapter = view.getAdapter();
        assertEquals(3, adapter.getCount());
        View first = adapter.getView(0, null, view);
        assertEquals(row.getString("title"), text(first, R.id.Worker_List_taskTitle));
        assertEquals("2 offer(s)", text(first, R.id.Worker_List_location));
        assertEquals("2 new", text(first, R.id.Task_Messages));
        assertEquals(row("Task", older).getString("title"),
                text(adapter.getView(1, null, view), R.id.Worker_List_taskTitle));
        // Showing the list is expected to write newOff back to 0 on the server; the -1 default
        // keeps the wait from passing while the field is missing.
        await("newOff reset", () -> row("Task", newer).optInt("newOff", -1) == 0);

        view.performItemClick(first, 0, 0);
        MyTask_Actions actions = Robolectric.buildActivity(MyTask_Actions.class,
                started(list, MyTask_Actions.class)).setup().get();
        assertEquals("2 offers received", text(actions.getWindow().getDecorView(),
                R.id.mytask_action_offerLabel));
        ListView offers = actions.findViewById(R.id.offerList);
        await("the offers", () -> offers.getAdapter() != null);
        assertEquals(2, offers.getAdapter().getCount());
        assertEquals("Bob", text(offers.getAdapter().getView(1, null, offers), R.id.ol_handle));
        await("Anna's picture", () -> offerPicture(offers, 0) != null);
        assertNull("Bob's offer has no picture of its own", offerPicture(offers, 1));
    }

    /**
     * Builds a fresh row view for the offer at this position and returns the bitmap behind its
     * picture; the cast requires the view to hold a BitmapDrawable.
     */
    private static Bitmap offerPicture(ListView offers, int row) {
        ImageView picture = offers.getAdapter().getView(row, null, offers).findViewById(R.id.ol_offerPic);
        return ((BitmapDrawable) picture.getDrawable()).getBitmap();
    }

    @Test
    public void moreLoadsTheTasksBeyondTheFirstTwenty() throws Exception {
        ParseUser owner = Backend.signUp("Owner");
        // 21 tasks is one more than the first page of twenty, so a second load is needed to reach
        // the last one.
        for (int i = 0; i < 21; i++) {
            Backend.create("Task", task(owner, "Task " + i));
        }
        MyTask_List list = Robolectric.buildActivity(MyTask_List.class).setup().get();
        ListView view = list.findViewById(R.id.myTaskListView);
        await("my tasks", () -> view.getAdapter() != null);
        assertEquals(21, view.getAdapter().getCount());
        // The button is found by an id equal to its row's position (20 here, 21 after the reload);
        // it must be visible while more tasks remain and gone once they are all loaded.
        Button more = view.getAdapter().getView(20, null, view).findViewById(20);
        assertEquals(View.VISIBLE, more.getVisibility());
        Backend.layOut(view);
        more.performClick();
        view.scrollListBy(400); // a scroll while the list reloads
        // The count growing from 21 to 22 is the only sign used that the second page has arrived.
        await("more tasks", () -> view.getAdapter().getCount() == 22);
        assertEquals(View.GONE, view.getAdapter().getView(21, null, view).findViewById(21).getVisibility());
    }

    @Test
    public void signedOutIsAskedToSignInAndNoTaskGoesBackToMain() throws Exception {
        // With no user signed in, the list is expected to ask the user to sign in; the positive
        // answer must lead to Signup marked as coming from Main.
        MyTask_List signedOut = Robolectric.buildActivity(MyTask_List.class).setup().get();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Came from Main", "Main",
                started(signedOut, Signup.class).getStringExtra("Came from"));

        Backend.signUp("Owner");
        // A signed-in owner with no tasks is sent back to Main, with the noTask toast.
        MyTask_List none = Robolectric.buildActivity(MyTask_List.class).setup().get();
        started(none, Main.class);
        assertEquals(none.getString(R.string.my_task_list_noTask), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modifySavesTheEditsAndAReplacedPictureAndRefusesEmptyFields() throws Exception {
        ParseUser owner = Backend.signUp("Owner");
        String taskId = Backend.create("Task", task(owner, Backend.unique("Old ")));
        MyTask_Actions actions = Robolectric.buildActivity(MyTask_Actions.class, actionsIntent(taskId)).setup().get();
        click(actions, R.string.my_task_actions_modify);
        my_task_modify modify = Robolectric.buildActivity(my_task_modify.class,
                started(actions, my_task_modify.class)).setup().get();
        // The three bitmaps are loaded from the task's uploaded files in the background; editing
        // before they arrive could race with that loading.
        await("the pictures", () -> modify.bitmap1 != null && modify.bitmap2 != null && modify.bitmap3 != null);
        EditText amount = modify.findViewById(R.id.my_task_modify_taskAmount);
        EditText title = modify.findViewById(R.id.my_task_modify_taskTitle);
        EditText description = modify.findViewById(R.id.my_task_modify_taskDescription);
        // "50" is the amount task() writes, which shows the form was filled from the row.
        assertEquals("50", amount.getText().toString());

        int[] refusals = {R.string.my_task_modify_noAmount, R.string.my_task_modify_noTitle,
                R.string.my_task_modify_noDescription};
        EditText[] fields = {amount, title, description};
        // Each field is emptied on its own, saved and then restored, so every pass checks exactly
        // one refusal; refusals[i] must stay in the same order as fields[i].
        for (int i = 0; i < fields.length; i++) {
            String kept = fields[i].getText().toString();
            fields[i].setText("");
            click(modify, R.string.save);
            assertEquals(modify.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
            fields[i].setText(kept);
        }
        // None of the three refused saves may start another screen.
        assertNull(shadowOf(modify).getNextStartedActivity());

        // Granting both permissions first lets the picture chooser go straight on to its next
        // screen instead of stopping at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        modify.findViewById(R.id.my_task_modify_image1).performClick();
        // Choosing item 1 of the chooser starts the activity taken below as the camera request.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent camera = shadowOf(modify).getNextStartedActivity();
        // A 7 by 5 bitmap under the "data" extra plays the camera's answer; its width of 7 is what
        // the downloaded file must show to prove the replacement was uploaded.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888));
        shadowOf(modify).receiveResult(camera, Activity.RESULT_OK, photo);

        amount.setText("75");
        ((RadioButton) modify.findViewById(R.id.my_task_modify_perHour)).setChecked(true);
        title.setText("New title");
        description.setText("New description");
        click(modify, R.string.save);
        // Saving with every field filled ends on Post_Final with the modify message, and the
        // stored row must then hold all four edits.
        Intent end = started(modify, Post_Final.class);
        assertEquals(modify.getString(R.string.my_task_modify_final), end.getStringExtra("finalMessage"));
        JSONObject task = row("Task", taskId);
        assertEquals("75", task.getString("amount"));
        assertEquals("Per hour", task.getString("amountType"));
        assertEquals("New title", task.getString("title"));
        assertEquals("New description", task.getString("description"));
        // imageFile1 is stored as a file object, and its url serves the bytes the app uploaded.
        byte[] png = download(task.getJSONObject("imageFile1").getString("url"));
        assertEquals(7, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void deleteMarksTheTaskDeletedWhenConfirmedAndCancelAsksARefundOfWhatWasPaid() throws Exception {
        ParseUser owner = Backend.signUp("Owner");
        String taskId = Backend.create("Task", task(owner, Backend.unique("Gone ")));
        MyTask_Actions actions = Robolectric.buildActivity(MyTask_Actions.class, actionsIntent(taskId)).setup().get();
        click(actions, R.string.my_task_actions_delete);
        // The first question is dismissed without an answer; settle(0) lets pending work run
        // before checking that the screen still takes touches.
        await("the question", () -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().cancel();
        Backend.settle(0);
        assertTrue("a dismissed question keeps the screen usable", Backend.touchable(actions));
        click(actions, R.string.my_task_actions_delete);
        // Answering no must leave the status at "New task", checked after waiting 1500 ms.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        Backend.settle(1500);
        assertEquals("New task", row("Task", taskId).getString("Status"));
        click(actions, R.string.my_task_actions_delete);
        // Answering yes goes back to Main with the delete toast and marks the row "Deleted"; the
        // row itself stays on the server.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        started(actions, Main.class);
        assertEquals(actions.getString(R.string.my_task_actions_deleteTask), ShadowToast.getTextOfLatestToast());
        assertEquals("Deleted", row("Task", taskId).getString("Status"));

        // paidAmountUpFront "50" replaces the empty value task() writes, so cancelling this task
        // must ask for a refund of 50.
        String paidId = Backend.create("Task", task(owner, Backend.unique("Paid ")).put("paidAmountUpFront", "50"));
        MyTask_Actions paid = Robolectric.buildActivity(MyTask_Actions.class, actionsIntent(paidId)).setup().get();
        click(paid, R.string.my_task_actions_cancel);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        started(paid, Main.class);
        assertEquals(paid.getString(R.string.my_task_actions_cancelConfirmation), ShadowToast.getTextOfLatestToast());
        assertEquals("Cancel & refund", row("Task", paidId).getString("Status"));
        // Exactly one refund row is expected for the task, holding the owner's id, the amount paid
        // up front and the status "To process".
        List<JSONObject> refunds = Backend.find("PaymentsRefund", Backend.where("taskId", paidId).toString());
        assertEquals(1, refunds.size());
        assertEquals(owner.getObjectId(), refunds.get(0).getString("currentUser"));
        assertEquals("50", refunds.get(0).getString("PaidUpFront"));
        assertEquals("To process", refunds.get(0).getString("PaymentStatus"));
    }
}

/** Rows as the app writes them (Post_Amount, Worker_Make_Offer) and what the owner's tests share. */
final class OwnerRows {

    /**
     * Fixed image bytes that picture() uploads each time it is called.
     */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAf"
            + "FcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
    /**
     * Holds static helpers only and is never instantiated.
     */
    private OwnerRows() {
    }

    /** A picture of its own, as the app uploads each. */
    static JSONObject picture() throws Exception {
        // POSTs the image to the server's files endpoint with the application id and master key,
        // then tags the JSON answer with "__type": "File" so it can be stored in a row as a file
        // field. Each call uploads a new file, so every picture field points to its own file.
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.SERVER + "files/pic.png").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", "chop");
        c.setRequestProperty("X-Parse-Master-Key", Backend.MASTER_KEY);
        c.setRequestProperty("Content-Type", "image/png");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(PNG);
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).put("__type", "File");
        }
    }

    /**
     * Reads the whole body at the URL; used to fetch a stored file by its url.
     */
    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A worker with handle, email, PayPal email and picture. */
    static JSONObject worker(String handle) throws Exception {
        // A unique address keeps the username and email from clashing with users left by earlier
        // runs.
        String email = Backend.unique("worker") + "@mail.example";
        JSONObject user = Backend.where("username", email, "password", "secret", "email", email,
                "handle", handle, "PaypalEmail", "pay-" + email, "profilePic", picture());
        // Creates the user over REST and copies the returned objectId into the same object,
        // because offer() reads handle, email and objectId from it.
        return user.put("objectId", Backend.rest("POST", "users", user).getString("objectId"));
    }

    /** A Task as Post_Amount saves it. */
    static JSONObject task(ParseUser owner, String title) throws Exception {
        // numberOffers is stored as a string and newOff as a number, the types offer() reads them
        // back with; an empty paidAmountUpFront stands for nothing paid.
        return Backend.where("type", "Task 2", "title", title, "description", "Paint the fence",
                "amount", "50", "amountType", "Total", "numberOffers", "0", "userId", owner.getObjectId(),
                "userEmail", owner.getEmail(), "Status", "New task",
                "taskLocation", Backend.where("__type", "GeoPoint", "latitude", 45.5, "longitude", -73.6),
                "newOff", 0, "paidAmountUpFront", "", "taskLocationAddress", "1 Main St",
                "taskLocationCity", "Montreal", "taskLocationProvince", "QC", "taskLocationPostal", "H2X 1Y4",
                "imageFile1", picture(), "imageFile2", picture(), "imageFile3", picture());
    }

    /** Adds an offer as Worker_Make_Offer saves it. */
    static JSONObject offer(JSONObject task, JSONObject worker, String amount) throws Exception {
        // With numberOffers "0" this gives n = 1 and the prefix "offer1"; a second call gives
        // "offer2", status "2 offers received" and newOff 2. The task object is changed in place
        // and also returned.
        int n = Integer.parseInt(task.getString("numberOffers")) + 1;
        String p = "offer" + n;
        task.put(p + "Amount", amount).put(p + "AmountType", "Total").put(p + "Handle", worker.getString("handle"))
                .put(p + "Email", worker.getString("email")).put(p + "UserId", worker.getString("objectId"))
                .put(p + "Comment", "Ten years of painting").put(p + "When", "Next Monday")
                .put(p + "ProfilePic", picture());
        return task.put("Status", n == 1 ? "1 offer received" : n + " offers received")
                .put("numberOffers", Integer.toString(n)).put("newOff", task.getInt("newOff") + 1);
    }

    /** The extras MyTask_List gives MyTask_Actions for a task. */
    static Intent actionsIntent(String taskId) throws Exception {
        // Reads the row back from the server so the extras match what is stored; getString throws
        // if any of these fields is missing.
        JSONObject t = row("Task", taskId);
        return new Intent(RuntimeEnvironment.getApplication(), MyTask_Actions.class)
                .putExtra("taskType", t.getString("type")).putExtra("taskTitle", t.getString("title"))
                .putExtra("taskDescription", t.getString("description")).putExtra("taskAmount", t.getString("amount"))
                .putExtra("taskAmountType", t.getString("amountType")).putExtra("taskId", taskId)
                .putExtra("taskLocationCity", t.getString("taskLocationCity"))
                .putExtra("paidAmountUpFront", t.getString("paidAmountUpFront"))
                .putExtra("taskNumberOffers", t.getString("numberOffers")).putExtra("taskNewOffers", t.getInt("newOff"));
    }

    /**
     * Builds the objectId filter by hand; get(0) throws when no row matches.
     */
    static JSONObject row(String className, String objectId) {
        return Backend.find(className, "{\"objectId\":\"" + objectId + "\"}").get(0);
    }

    /** The screen an activity starts next, waited for. */
    static Intent started(Activity from, Class<?> screen) {
        // A one-slot array lets the lambda keep the intent it polled. Robolectric's
        // getNextStartedActivity removes the intent it returns, so each started screen is handed
        // out once, and its class must then match the one expected.
        Intent[] next = new Intent[1];
        await(screen.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Waits for any dialog, then presses the given button (BUTTON_POSITIVE or BUTTON_NEGATIVE) on
     * it as a support AlertDialog.
     */
    static void dialogButton(int which) {
        await("the question", () -> ShadowDialog.getLatestDialog() != null);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** The payment API answers "paid" (mails still go out), through a queue of the test's own; undone by unpaid(). */
    static void paid(Activity activity) {
        // Requests whose URL contains "api.php" get the body "paid" at once, while all others go
        // over the network through HurlStack. The new queue is started, and the singleton's own
        // queue is stopped before being replaced by it.
        BasicNetwork web = new BasicNetwork(new HurlStack());
        RequestQueue queue = new RequestQueue(new NoCache(), request -> request.getUrl().contains("api.php")
                ? new NetworkResponse("paid".getBytes(StandardCharsets.UTF_8)) : web.performRequest(request));
        queue.start();
        SingletonRequest singleton = SingletonRequest.getInstance(activity);
        singleton.requestQueue.stop();
        singleton.requestQueue = queue;
    }

    /**
     * Stops the swapped queue and clears the singleton, so the next getInstance call builds a
     * fresh one with the app's normal queue.
     */
    static void unpaid() {
        if (SingletonRequest.instance != null) {
            SingletonRequest.instance.requestQueue.stop();
        }
        SingletonRequest.instance = null;
    }
}
