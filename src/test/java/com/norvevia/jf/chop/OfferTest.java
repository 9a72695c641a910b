/*
 * Robolectric tests follow a worker's offer on an owner's task through Worker_Make_Offer to
 * whichever screen comes next: Worker_PaymentInfo, Post_Final, Signup, or Worker_Incomplete
 * followed by Worker_Skills. The @Before signs up an owner, creates one Task with amount 60, and
 * keeps the owner's email, the title, the task id and a picture in fields. It then logs out, so
 * each test decides who, if anyone, is signed in. Tests fill the screen from offerScreen, submit,
 * and follow each started intent with next. They then reread the Task row through task() and the
 * owner's mails through mail(count). Offers are numbered as they arrive, so a second offer is
 * stored under offer2 fields.
 */
package com.norvevia.jf.chop;

import static com.norvevia.jf.chop.Backend.await;
import static com.norvevia.jf.chop.Backend.click;
import static com.norvevia.jf.chop.Backend.has;
import static com.norvevia.jf.chop.Backend.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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


/** A worker makes an offer on a task (Worker_Make_Offer and the screens it leads to). */
@RunWith(RobolectricTestRunner.class)
public class OfferTest {

    /**
     * The owner's address, where mail() waits for each new-offer mail.
     */
    String ownerEmail;
    String taskTitle;
    String taskId;
    /**
     * Picture object that worker() puts on every worker's profile; a saved offer copies it into
     * its offerNProfilePic field.
     */
    JSONObject pic;

    @Before
    public void ownerWithATask() throws Exception {
        ParseUser owner = Backend.signUp(Backend.unique("Owner"));
        ownerEmail = owner.getEmail();
        pic = OwnerRows.picture();
        taskTitle = Backend.unique("Fix the sink & tap ");
        // The task amount "60" matches taskAmount in offerScreen. The bid field starts filled: the
        // first test must blank it to get the no-amount error, and an untouched bid is saved as
        // 60.
        taskId = Backend.create("Task", OwnerRows.task(owner, taskTitle).put("type", "Task 3")
                .put("description", "The kitchen sink leaks under the cabinet.").put("amount", "60"));
        // Logging out leaves the not-signed-in test with no current user and makes the other tests
        // sign up their own worker.
        ParseUser.logOut();
    }

    @Test
    public void offerIsSavedOnTheTaskAndTheOwnerMailedThenPaymentInfoOrFinal() throws Exception {
        String handle = worker("Bob", "");
        Worker_Make_Offer screen = offerScreen();
        EditText bid = screen.findViewById(R.id.Worker_offer_bidAmount);
        // The checks run in order: an empty amount gives noAmount, then an amount with no
        // completion time gives noSLA.
        bid.setText("");
        submit(screen);
        assertEquals(screen.getString(R.string.worker_make_offer_noAmount), ShadowToast.getTextOfLatestToast());
        bid.setText("55");
        submit(screen);
        assertEquals(screen.getString(R.string.worker_make_offer_noSLA), ShadowToast.getTextOfLatestToast());
        // After the wait, no screen was started and numberOffers is still "0", so refused submits
        // write nothing to the task.
        Backend.settle(500);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("0", task().getString("numberOffers"));

        // The per-hour radio is what makes offer1AmountType "Per hour".
        screen.findViewById(R.id.Worker_offer_radioPerHour).performClick();
        ((EditText) screen.findViewById(R.id.Worker_offer_when)).setText("Saturday morning");
        ((EditText) screen.findViewById(R.id.Worker_offer_comments)).setText("I have the tools");
        submit(screen);
        // Bob's PayPal email is empty, so his offer ends on Worker_PaymentInfo; Ann below has one,
        // so hers ends on Post_Final.
        next(Worker_PaymentInfo.class);
        String me = ParseUser.getCurrentUser().getObjectId();
        // Status and newOff count the offers: one offer gives "1 offer received" and newOff "1"; a
        // second gives "2 offers received" and "2".
        has(task(), "offer1Amount", "55", "offer1AmountType", "Per hour", "offer1Handle", handle,
                "offer1Email", ParseUser.getCurrentUser().getEmail(), "offer1UserId", me,
                "offer1Comment", "I have the tools", "offer1When", "Saturday morning",
                "Status", "1 offer received", "numberOffers", "1", "newOff", "1");
        // The worker's profile picture is stored on the offer as a file pointer.
        assertEquals("File", task().getJSONObject("offer1ProfilePic").getString("__type"));
        // mail(1) also fails if the owner got more than one mail.
        JSONObject mail = mail(1);
        assertEquals("newOffer", mail.getString("mail"));
        has(mail.getJSONObject("params"), "title", taskTitle, "amount", "55", "taskerUsername", handle,
                "doneWhen", "Saturday morning");

        // A worker who already gave a PayPal email ends on Post_Final.
        String second = worker("Ann", "ann@paypal.example");
        // Ann types only a completion time, so her amount is the task's 60 and her comment is the
        // noComment text.
        screen = offerScreen();
        ((EditText) screen.findViewById(R.id.Worker_offer_when)).setText("Tomorrow");
        submit(screen);
        assertEquals(screen.getString(R.string.worker_make_offer_final),
                next(Post_Final.class).getStringExtra("finalMessage"));
        has(task(), "offer2Amount", "60", "offer2Handle", second,
                "offer2Comment", screen.getString(R.string.worker_make_offer_noComment),
                "Status", "2 offers received", "numberOffers", "2", "newOff", "2");
        mail(2);
    }

    @Test
    public void workerWithoutHandleGivesOneInIncompleteAndSkillsThenTheOfferIsSaved() throws Exception {
        // worker() keeps "new$!" as it stands. With that handle, submitting leads to
        // Worker_Incomplete to choose a handle before the offer is saved.
        worker("new$!", "");
        Worker_Make_Offer screen = offerScreen();
        ((EditText) screen.findViewById(R.id.Worker_offer_when)).setText("Next week");
        submit(screen);
        String handle = Backend.unique("Carl");
        assertEquals(Worker_PaymentInfo.class.getName(),
                incompleteAndSkills(next(Worker_Incomplete.class), handle).getComponent().getClassName());

        String me = ParseUser.getCurrentUser().getObjectId();
        // The handle from Worker_Incomplete and the experience typed in Worker_Skills land on the
        // worker's _User row as well as on the offer.
        has(Backend.find("_User", Backend.where("objectId", me).toString()).get(0),
                "handle", handle, "Experience", "Plumbing, 10 years");
        has(task(), "offer1Handle", handle, "offer1Amount", "60", "offer1When", "Next week", "offer1UserId", me,
                "Status", "1 offer received");
        JSONObject mail = mail(1);
        assertEquals("newOffer", mail.getString("mail"));
        assertEquals(handle, mail.getJSONObject("params").getString("taskerUsername"));
    }

    @Test
    public void workerNotSignedInSignsUpOrLogsInThenTheOfferIsSaved() throws Exception {
        // Nobody is signed in after @Before, so submitting leads to Signup with "Came from"
        // marking a pending offer.
        Worker_Make_Offer screen = offerScreen();
        ((EditText) screen.findViewById(R.id.Worker_offer_when)).setText("Friday");
        submit(screen);
        Intent intent = next(Signup.class);
        assertEquals("Worker made offer", intent.getStringExtra("Came from"));
        Signup signup = signupScreen(intent);
        // The email typed on Signup becomes offer1Email. The new account has no handle yet, so
        // Worker_Incomplete follows.
        String email = Backend.unique("dora") + "@mail.example";
        ((EditText) signup.findViewById(R.id.main_profile_handle)).setText(email);
        ((EditText) signup.findViewById(R.id.password)).setText("secret");
        signup.findViewById(R.id.signup_IagreeTerms).performClick();
        signup.findViewById(R.id.actionButton).performClick();
        String handle = Backend.unique("Dora");
        incompleteAndSkills(next(Worker_Incomplete.class), handle);

        has(task(), "offer1Handle", handle, "offer1Email", email, "offer1When", "Friday", "numberOffers", "1");
        assertEquals(handle, mail(1).getJSONObject("params").getString("taskerUsername"));

        // Signed out, a worker who has a handle logs in instead, and Signup sends the offer.
        String eve = worker("Eve", "");
        String eveLogin = ParseUser.getCurrentUser().getUsername();
        ParseUser.logOut();
        screen = offerScreen();
        ((EditText) screen.findViewById(R.id.Worker_offer_when)).setText("Sunday");
        submit(screen);
        Signup login = signupScreen(next(Signup.class));
        // loginButton switches Signup to logging in. Eve already has a handle, so no
        // Worker_Incomplete step follows, and the offer is sent from Signup itself, as the second
        // mail and the offer2 fields show.
        login.findViewById(R.id.loginButton).performClick();
        ((EditText) login.findViewById(R.id.main_profile_handle)).setText(eveLogin);
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.actionButton).performClick();
        has(mail(2).getJSONObject("params"), "taskerUsername", eve, "title", taskTitle);
        has(task(), "offer2Handle", eve, "offer2When", "Sunday", "numberOffers", "2");
    }

    @Test
    public void aWorkerWithoutPictureSetsUpTheProfileAndTheOfferGoesWithoutOne() throws Exception {
        String handle = Backend.unique("Nia");
        Backend.signUp(handle); // no picture
        // Worker_Skills is built directly with the extras of an offer in progress, marked as
        // coming from Incomplete, so saving the profile also saves the 40 Total offer.
        Worker_Skills skills = Robolectric.buildActivity(Worker_Skills.class, new Intent()
                .putExtra("cameFrom", "Incomplete").putExtra("workerType", "Task 3").putExtra("offer", "40")
                .putExtra("offerType", "Total").putExtra("offerComments", "Own tools").putExtra("offerWhen", "Friday")
                .putExtra("taskId", taskId).putExtra("taskTitle", taskTitle).putExtra("handle", handle)).setup().get();
        await("the profile screen", () -> Backend.touchable(skills));
        click(skills, R.string.save);
        next(Worker_PaymentInfo.class);
        has(task(), "offer1Handle", handle, "offer1Amount", "40", "numberOffers", "1");
        // The worker has no profilePic, so the offer's picture field is absent or null.
        assertTrue(task().isNull("offer1ProfilePic"));
    }

    // ---- helpers ----

    /** Signs up a worker with a profile picture (as Signup gives one) and a PayPal email; returns the handle. */
    private String worker(String handle, String paypal) throws Exception {
        // Only "new$!" escapes Backend.unique, so every other worker gets a fresh name while tests
        // can still request that exact handle.
        String name = handle.equals("new$!") ? handle : Backend.unique(handle);
        ParseUser user = Backend.signUp(name);
        // Sets the picture and PayPal email through the REST API; an empty paypal string is what
        // sends an offer on to Worker_PaymentInfo.
        Backend.rest("PUT", "users/" + user.getObjectId(), Backend.where("profilePic", pic, "PaypalEmail", paypal));
        return name;
    }

    /** Worker_Make_Offer with the extras Worker_Task_Detail.makeOffer gives it. */
    private Worker_Make_Offer offerScreen() {
        // taskTitle and taskAmount "60" match the Task row from @Before, which the bid default and
        // the mail title are checked against.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Worker_Make_Offer.class)
                .putExtra("taskType", "Task 3").putExtra("taskTitle", taskTitle)
                .putExtra("taskDescription", "The kitchen sink leaks under the cabinet.")
                .putExtra("taskAmount", "60").putExtra("taskAmountType", "Total").putExtra("taskId", taskId);
        return Robolectric.buildActivity(Worker_Make_Offer.class, intent).setup().get();
    }

    /** The Signup screen that the offer leads to, once its picture upload is done. */
    private static Signup signupScreen(Intent intent) {
        // Signup shows signup_progressBAR while its picture upload runs; its fields are filled
        // only once the bar is hidden.
        Signup signup = Robolectric.buildActivity(Signup.class, intent).setup().get();
        await("the sign-up screen", () -> signup.findViewById(R.id.signup_progressBAR).getVisibility() != View.VISIBLE);
        return signup;
    }

    private static void submit(Worker_Make_Offer screen) {
        click(screen, R.string.worker_make_offer_submit);
    }

    /** Gives the handle in Worker_Incomplete and an experience in Worker_Skills; returns the screen that follows. */
    private static Intent incompleteAndSkills(Intent incomplete, String handle) {
        Worker_Incomplete screen = Robolectric.buildActivity(Worker_Incomplete.class, incomplete).setup().get();
        ((EditText) screen.findViewById(R.id.worker_incomplete_handle)).setText(handle);
        screen.findViewById(R.id.worker_incomplete_next).performClick();
        Worker_Skills skills = Robolectric.buildActivity(Worker_Skills.class, next(Worker_Skills.class)).setup().get();
        // Worker_Skills shows its progress view while the profile picture loads; the experience is
        // typed and saved only after the view hides.
        await("the profile picture", () -> skills.findViewById(R.id.worker_skills_progress).getVisibility() != View.VISIBLE);
        ((EditText) skills.findViewById(R.id.Worker_Skills_comment)).setText("Plumbing, 10 years");
        click(skills, R.string.save);
        return next(Worker_PaymentInfo.class);
    }

    private JSONObject task() {
        // Reads the Task row afresh on each call, so every assertion sees the offers saved so far.
        return Backend.find("Task", Backend.where("objectId", taskId).toString()).get(0);
    }

    /** Waits for the owner's count-th mail and returns it. */
    private JSONObject mail(int count) {
        // Waits for at least count mails, then asserts exactly count, so an extra mail fails the
        // test. It returns the last one in the list.
        await("mail to the owner", () -> Backend.mailsTo(ownerEmail).size() >= count);
        List<JSONObject> mails = Backend.mailsTo(ownerEmail);
        assertEquals(count, mails.size());
        return mails.get(count - 1);
    }
}
