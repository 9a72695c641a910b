/*
 * Robolectric tests for releasing the payment on an accepted offer and then rating the worker.
 * Setup signs up an owner, makes a worker and creates a Task already accepted at 50, with 50 paid
 * up front. Each test opens a release screen with the `taskId` extra, enters a final amount and
 * follows the started intents through the lower or higher screen to `Release_Rating`. `released`
 * checks the Payments row, the Task status and the Message row, and `mail` checks the mail sent to
 * the worker. `unpaid()` is called at the start of setup and again after each test.
 */
package com.norvevia.jf.chop;

import static com.norvevia.jf.chop.Backend.await;
import static com.norvevia.jf.chop.Backend.click;
import static com.norvevia.jf.chop.OwnerRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Releasing the payment (same, lower, higher amount) and rating the worker. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseTest {

    /**
     * Set in `anAcceptedOffer` before each test and read by the helpers and assertions.
     */
    private ParseUser owner;
    private JSONObject worker;
    private String taskId;
    private String title;

    @Before
    public void anAcceptedOffer() throws Exception {
        unpaid();
        owner = Backend.signUp("Olivia");
        worker = worker("Walt");
        title = Backend.unique("Deck & stairs ");
        // The task carries the worker's offer of 50; the fields below mark it accepted for that
        // worker as a Total of 50, with 50 paid up front, which `released` later expects as
        // `PaidAmount`.
        JSONObject task = offer(task(owner, title), worker, "50");
        taskId = Backend.create("Task", task.put("paidAmountUpFront", "50").put("Status", "Offer accepted")
                .put("WinOfferTasker", worker.getString("objectId")).put("WinOfferAmount", "50")
                .put("WinOfferAmountType", "Total").put("WinOfferNametoContact", "Olivia"));
    }

    @After
    public void reset() {
        unpaid();
    }

    /** Release_Initial as MyTask_Actions starts it, once it shows the agreed amount and the worker. */
    private Release_Initial releaseInitial() {
        // Built directly with only the `taskId` extra, without going through `MyTask_Actions`.
        Release_Initial release = Robolectric.buildActivity(Release_Initial.class,
                new Intent().putExtra("taskId", taskId)).setup().get();
        View screen = release.getWindow().getDecorView();
        // The worker's handle appearing marks that the task and worker have loaded.
        await("the worker", () -> "Walt".equals(text(screen, R.id.release_initial_handle)));
        return release;
    }

    /** The task's rows of a class; none while a new class has no taskId column yet (PostgreSQL). */
    private List<JSONObject> rows(String className) {
        try {
            // An `AssertionError` from `find` counts as no rows, so waits on `rows` keep polling
            // instead of failing; any other assertion failure inside `find` also yields an empty
            // list.
            return Backend.find(className, Backend.where("taskId", taskId).toString());
        } catch (AssertionError e) {
            return java.util.Collections.emptyList();
        }
    }

    /** Released: one Payments row (15 percent to the app), the task Paid, the admin's message to the worker. */
    private void released(double amount, double refund, String messageType) throws Exception {
        // Both a Payments row and a Message row must exist before the checks run.
        await("the payment", () -> rows("Payments").size() > 0 && rows("Message").size() > 0);
        await("the task paid", () -> "Paid".equals(row("Task", taskId).optString("Status")));
        assertEquals(amount, row("Task", taskId).getDouble("WinOfferFinalAmount"), 0.001);
        List<JSONObject> payments = rows("Payments");
        assertEquals(1, payments.size());
        JSONObject p = payments.get(0);
        assertEquals(worker.getString("objectId"), p.getString("worker"));
        assertEquals(owner.getObjectId(), p.getString("taskOwner"));
        assertEquals(worker.getString("PaypalEmail"), p.getString("PayPalEmail"));
        // `PaidAmount` is always the 50 paid up front, whatever amount is released; `Refund` is 50
        // - 40 = 10 for a lower release and 0 for 50 or 60.
        assertEquals(50, p.getDouble("PaidAmount"), 0.001);
        assertEquals(amount, p.getDouble("FinalAmount"), 0.001);
        assertEquals(refund, p.getDouble("Refund"), 0.001);
        // Commission splits the final amount 15/85: 40 gives 6 to the app and 34 to the worker.
        assertEquals(amount * 0.15, p.getDouble("myAppCommission"), 0.001);
        assertEquals(amount * 0.85, p.getDouble("workerCommission"), 0.001);
        JSONObject m = rows("Message").get(0);
        assertEquals(messageType, m.getString("messageType"));
        assertEquals(worker.getString("objectId"), m.getString("messageTo"));
        // The query `{}` matches every Admin row; the first one's `adminObjectId` must be the
        // sender.
        assertEquals(Backend.find("Admin", "{}").get(0).getString("adminObjectId"), m.getString("messageFrom"));
        assertEquals(title, m.getString("taskTitle"));
    }

    /** The parameters of the mail the worker got, of the kind given. */
    private JSONObject mail(String kind) {
        // Waits for any mail to the worker's address, then checks that the first one is of the
        // given kind and names this task's title.
        await(kind, () -> Backend.mailsTo(worker.optString("email")).size() > 0);
        JSONObject mail = Backend.mailsTo(worker.optString("email")).get(0);
        assertEquals(kind, mail.optString("mail"));
        assertEquals(title, mail.optJSONObject("params").optString("title"));
        return mail.optJSONObject("params");
    }

    @Test
    public void releasingTheAgreedAmountPaysTheWorkerAndOpensTheRating() throws Exception {
        MyTask_Actions actions = Robolectric.buildActivity(MyTask_Actions.class,
                actionsIntent(taskId)).setup().get();
        Button release = actions.findViewById(R.id.MyTask_ReleaseBtn);
        // The release button's text turning green marks that the accepted offer has loaded.
        await("the accepted offer", () -> release.getCurrentTextColor() == Color.GREEN);
        release.performClick();
        // The screen is built from the intent `MyTask_Actions` started, so it gets the extras that
        // screen passes.
        Release_Initial initial = Robolectric.buildActivity(Release_Initial.class,
                started(actions, Release_Initial.class)).setup().get();
        View screen = initial.getWindow().getDecorView();
        await("the worker", () -> "Walt".equals(text(screen, R.id.release_initial_handle)));
        // The final amount field starts at the agreed 50.
        assertEquals("50", text(screen, R.id.release_initial_finalAmount));
        assertEquals("50", text(screen, R.id.release_initial_agreedAmount));
        click(initial, R.string.release_initial_release);
        Intent rating = started(initial, Release_Rating.class);
        // The rating screen gets the worker's id as `taskerId`.
        assertEquals(worker.getString("objectId"), rating.getStringExtra("taskerId"));

        released(50, 0, "ReleaseFullAmount");
        assertEquals("50", mail("release").getString("amount"));
    }

    @Test
    public void aLowerAmountIsReleasedOnceWithTheRefundAndTheAdminsMessage() throws Exception {
        Release_Initial initial = releaseInitial();
        ((EditText) initial.findViewById(R.id.release_initial_finalAmount)).setText("40");
        click(initial, R.string.release_initial_release);
        Release_Lower lower = Robolectric.buildActivity(Release_Lower.class,
                started(initial, Release_Lower.class)).setup().get();
        View spinner = lower.findViewById(R.id.release_lower_progress);
        // The progress view turning INVISIBLE marks that the task has loaded, so confirming before
        // that is avoided.
        await("the task", () -> spinner.getVisibility() == View.INVISIBLE);
        click(lower, R.string.release_lower_confirm);
        started(lower, Release_Rating.class);

        released(40, 10, "ReleaseLowerAmount");
        assertEquals("40", mail("releaseLower").getString("amountFinal"));

        // A second confirm after the payment is refused with the `release_lower_paid` toast; after
        // a pause no screen has started and there is still one Payments row.
        click(lower, R.string.release_lower_confirm);
        await("the refusal", () -> lower.getString(R.string.release_lower_paid).equals(ShadowToast.getTextOfLatestToast()));
        Backend.settle(2000);
        assertNull(shadowOf(lower).getNextStartedActivity());
        assertEquals(1, rows("Payments").size());
    }

    @Test
    public void aHigherAmountMustBePaidFirstAndAnEmptyAmountIsRefused() throws Exception {
        Release_Initial initial = releaseInitial();
        EditText amount = initial.findViewById(R.id.release_initial_finalAmount);
        amount.setText("");
        // An empty amount is refused at once with the `needAmount` toast and starts no screen.
        click(initial, R.string.release_initial_release);
        assertEquals(initial.getString(R.string.release_higher_needAmount), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(initial).getNextStartedActivity());

        amount.setText("60");
        click(initial, R.string.release_initial_release);
        Release_Higher higher = Robolectric.buildActivity(Release_Higher.class,
                started(initial, Release_Higher.class)).setup().get();
        // The message shows the difference 60 - 50 = 10 between its two parts.
        assertEquals(higher.getString(R.string.release_higher_msg1) + " 10 " + higher.getString(R.string.release_higher_msg2),
                text(higher.getWindow().getDecorView(), R.id.release_higher_message));
        // Before `paid(higher)` the payment is refused, and the task stays in `Offer accepted`.
        click(higher, R.string.payment_pay);
        await("the refusal", () -> higher.getString(R.string.payment_notMade).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(higher).getNextStartedActivity());
        assertEquals("Offer accepted", row("Task", taskId).getString("Status"));

        // After `paid(higher)` the same button goes on to the rating screen.
        paid(higher);
        click(higher, R.string.payment_pay);
        started(higher, Release_Rating.class);
        // Final amount 60 and refund 0, while `PaidAmount` stays 50.
        released(60, 0, "ReleaseHigherAmount");
        assertEquals("60", mail("release").getString("amount"));
    }

    @Test
    public void ratingSavesTheStarsAndCommentsAndOpensTheLastScreen() throws Exception {
        Release_Rating rating = Robolectric.buildActivity(Release_Rating.class, new Intent()
                .putExtra("taskerId", worker.getString("objectId")).putExtra("taskId", taskId)).setup().get();
        View screen = rating.getWindow().getDecorView();
        await("the worker", () -> "Walt".equals(text(screen, R.id.Release_Rating_handle)));
        ((RatingBar) rating.findViewById(R.id.Release_Rating_ratingBar)).setRating(4);
        String comments = Backend.unique("Tidy work ");
        ((EditText) rating.findViewById(R.id.Release_Rating_Comments)).setText(comments);
        click(rating, R.string.save);
        Intent end = started(rating, Post_Final.class);
        assertEquals(rating.getString(R.string.release_rating_final), end.getStringExtra("finalMessage"));
        // Exactly one Ratings row is written for the task, holding the 4 stars and the comment
        // entered.
        List<JSONObject> ratings = Backend.find("Ratings", Backend.where("taskId", taskId).toString());
        assertEquals(1, ratings.size());
        assertEquals(worker.getString("objectId"), ratings.get(0).getString("worker"));
        assertEquals(owner.getObjectId(), ratings.get(0).getString("taskOwner"));
        assertEquals(4, ratings.get(0).getDouble("numberOfStars"), 0.001);
        assertEquals(comments, ratings.get(0).getString("comments"));
    }

    @Test
    public void aWorkerWithoutPictureIsShownOnTheReleaseAndTheRating() throws Exception {
        // The `__op` `Delete` body removes the `profilePic` field from the worker's user row
        // through REST.
        Backend.rest("PUT", "users/" + worker.getString("objectId"),
                Backend.where("profilePic", Backend.where("__op", "Delete")));
        Release_Initial initial = Robolectric.buildActivity(Release_Initial.class,
                new Intent().putExtra("taskId", taskId)).setup().get();
        // Waits until `Backend.touchable` accepts the screen, then checks that the handle still
        // shows with no picture.
        await("the release screen", () -> Backend.touchable(initial));
        assertEquals("Walt", text(initial.getWindow().getDecorView(), R.id.release_initial_handle));
        Release_Rating rating = Robolectric.buildActivity(Release_Rating.class, new Intent()
                .putExtra("taskerId", worker.getString("objectId")).putExtra("taskId", taskId)).setup().get();
        await("the rating screen", () -> Backend.touchable(rating));
        assertEquals("Walt", text(rating.getWindow().getDecorView(), R.id.Release_Rating_handle));
    }
}
