/*
 * Robolectric tests cover accepting an offer. Payment_Initial takes the payment and starts
 * Payment_Contact, which records the owner's contact on the Task and on the owner's _User row,
 * saves an acceptance Message and mails the worker. @Before sets payment to unpaid and creates the
 * owner, the worker and a Task holding that worker's offer of 45. @After resets payment again, so
 * a paid state never reaches the next test. Each screen is built straight from the extras in
 * accepted() rather than reached by navigation.
 */
package com.norvevia.jf.chop;

import static com.norvevia.jf.chop.Backend.await;
import static com.norvevia.jf.chop.Backend.click;
import static com.norvevia.jf.chop.OwnerRows.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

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

/** Accepting an offer, Payment_Initial then Payment_Contact. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private ParseUser owner;
    private JSONObject worker;
    private String taskId;

    @Before
    public void ownerWithAnOffer() throws Exception {
        unpaid();
        owner = Backend.signUp("Olivia");
        worker = worker("Walt");
        taskId = Backend.create("Task", offer(task(owner, Backend.unique("Roof ")), worker, "45"));
    }

    @After
    public void reset() {
        unpaid();
    }

    /** The extras MyTask_OfferDetails gives Payment_Initial and Payment_Initial gives Payment_Contact. */
    private Intent accepted() throws Exception {
        // offerUserId points at the seeded worker; one test overrides it with a bare user by
        // putting the same extra again.
        return new Intent().putExtra("taskTitle", "Roof").putExtra("taskId", taskId).putExtra("offerAmount", "45")
                .putExtra("offerAmountType", "Total").putExtra("offerUserId", worker.getString("objectId"));
    }

    @Test
    public void anUnpaidPaymentIsRefusedAndStays() throws Exception {
        Payment_Initial payment = Robolectric.buildActivity(Payment_Initial.class, accepted()).setup().get();
        click(payment, R.string.payment_pay);
        // The refusal toast appears asynchronously, so it is polled for. paidAmountUpFront staying
        // "" shows that nothing was recorded.
        await("the refusal", () -> payment.getString(R.string.payment_notMade).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(payment).getNextStartedActivity());
        assertEquals("", row("Task", taskId).getString("paidAmountUpFront"));
    }

    @Test
    public void aPaidOfferIsAcceptedWithTheOwnersContactAndTheWorkerIsToldAndMailed() throws Exception {
        Payment_Initial payment = Robolectric.buildActivity(Payment_Initial.class, accepted()).setup().get();
        // paid(payment) lets this screen's payment succeed, so pay moves on to Payment_Contact and
        // stores 45 as paidAmountUpFront.
        paid(payment);
        click(payment, R.string.payment_pay);
        Intent next = started(payment, Payment_Contact.class);
        // Payment is set back to unpaid right away, before the contact steps.
        unpaid();
        assertEquals("45", row("Task", taskId).getString("paidAmountUpFront"));

        Payment_Contact contact = Robolectric.buildActivity(Payment_Contact.class, next).setup().get();
        EditText email = contact.findViewById(R.id.Payment_Contact_email);
        // Payment_Contact fills the email field with the owner's own address after the screen is
        // built, so the test waits for it.
        await("the owner's email", () -> email.getText().toString().equals(owner.getEmail()));
        ((EditText) contact.findViewById(R.id.Payment_Contact_ContactName)).setText("Olivia & Sam Stone");
        EditText cell = contact.findViewById(R.id.Payment_Contact_cell);
        cell.setText("5145550123");
        ((EditText) contact.findViewById(R.id.Payment_Contact_ext)).setText("12");
        click(contact, R.string.payment_contact_submit);
        started(contact, Post_Final.class);

        String w = worker.getString("objectId");
        // The status changes only once the save completes, so the row is polled.
        await("the task accepted", () -> "Offer accepted".equals(row("Task", taskId).optString("Status")));
        JSONObject task = row("Task", taskId);
        assertEquals("Olivia & Sam Stone", task.getString("WinOfferNametoContact"));
        // Compared with the field's own text rather than the typed digits, so the value the field
        // holds is what must be stored.
        assertEquals(cell.getText().toString(), task.getString("WinOfferCelltoContact"));
        assertEquals(owner.getEmail(), task.getString("WinOfferEmailToContact"));
        assertEquals(w, task.getString("WinOfferTasker"));
        assertEquals("45", task.getString("WinOfferAmount"));
        assertEquals("Total", task.getString("WinOfferAmountType"));
        String byTask = Backend.where("taskId", taskId).toString();
        // Polls until a Message exists for the task, then requires exactly one.
        await("the message", () -> Backend.find("Message", byTask).size() > 0);
        List<JSONObject> messages = Backend.find("Message", byTask);
        assertEquals(1, messages.size());
        assertEquals("Your offer was accepted !", messages.get(0).getString("message"));
        assertEquals(w, messages.get(0).getString("messageTo"));
        assertEquals(owner.getObjectId(), messages.get(0).getString("messageFrom"));
        // The contact is also written to the owner's _User row, including the extension.
        JSONObject user = row("_User", owner.getObjectId());
        assertEquals("Olivia & Sam Stone", user.getString("name"));
        assertEquals(cell.getText().toString(), user.getString("cell"));
        assertEquals("12", user.getString("ext"));
        await("the mail", () -> Backend.mailsTo(worker.optString("email")).size() == 1);
        JSONObject mail = Backend.mailsTo(worker.getString("email")).get(0);
        assertEquals("offerAccepted", mail.getString("mail"));
        assertEquals("Olivia & Sam Stone", mail.getJSONObject("params").getString("contactName"));
        assertEquals(owner.getEmail(), mail.getJSONObject("params").getString("contactEmail"));
    }

    @Test
    public void contactRefusesAMissingNameAndNoWayToReachTheOwner() throws Exception {
        Payment_Contact contact = Robolectric.buildActivity(Payment_Contact.class, accepted()).setup().get();
        EditText email = contact.findViewById(R.id.Payment_Contact_email);
        // The prefilled email is awaited first, so that blanking it afterwards really leaves no
        // way to reach the owner.
        await("the owner's email", () -> email.getText().length() > 0);
        // With no name, the enterName toast comes first; with a name but no email or cell,
        // oneContact comes next.
        click(contact, R.string.payment_contact_submit);
        assertEquals(contact.getString(R.string.payment_contact_enterName), ShadowToast.getTextOfLatestToast());
        ((EditText) contact.findViewById(R.id.Payment_Contact_ContactName)).setText("Olivia");
        email.setText("");
        click(contact, R.string.payment_contact_submit);
        assertEquals(contact.getString(R.string.payment_contact_oneContact), ShadowToast.getTextOfLatestToast());
        // After the wait, nothing has been started and Status is still "1 offer received", so
        // refused submits leave the task as it was.
        Backend.settle(1000);
        assertNull(shadowOf(contact).getNextStartedActivity());
        assertEquals("1 offer received", row("Task", taskId).getString("Status"));
    }

    @Test
    public void aWorkerWithoutEmailIsAcceptedWithoutAMail() throws Exception {
        // bareUser gives a worker with no email; accepting still ends on Post_Final and records
        // that worker as the winner.
        String bare = Backend.bareUser("Nia");
        Payment_Contact contact = Robolectric.buildActivity(Payment_Contact.class,
                accepted().putExtra("offerUserId", bare)).setup().get();
        EditText email = contact.findViewById(R.id.Payment_Contact_email);
        await("the owner's email", () -> email.getText().length() > 0);
        ((EditText) contact.findViewById(R.id.Payment_Contact_ContactName)).setText("Olivia");
        click(contact, R.string.payment_contact_submit);
        started(contact, Post_Final.class);
        Backend.settle(1000); // the worker's lookup for the mail
        assertEquals(bare, row("Task", taskId).getString("WinOfferTasker"));
    }
}
