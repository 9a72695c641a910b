/*
 * Exercises the message screens against the running Parse Server: the list, paging with the more
 * button, deleting, replying, replies to the admin and to a user without email, and the contact
 * details shown for an accepted offer. Rows are created with the master key through the row and
 * message helpers, and users are made with Backend.signUp, which leaves the last one signed in as
 * the reader. Each screen is built from the intent the screen before it started. The tests then
 * wait for the Message rows and the outbox mails the app produces.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Messages_List, Message_Action (delete, reply), Message_Reply, Message_ContactTaskerInfo. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Only the last test relies on starting signed out; the others sign in through Backend.signUp.
     */
    @Before
    public void signedOut() {
        ParseUser.logOut();
    }

    @Test
    public void mainOpensMessagesNewestFirstAndAReplyIsSavedAndMailed() throws Exception {
        ParseUser sender = Backend.signUp(Backend.unique("sender"));
        String senderId = sender.getObjectId();
        String senderEmail = sender.getEmail();
        // me is signed up last, so it is the current user reading the list.
        ParseUser me = Backend.signUp(Backend.unique("me"));
        String taskId = Backend.unique("task");
        message(me.getObjectId(), senderId, "Sender", "older", "message", taskId);
        // newer is created after older, so it comes first in the list when messages are ordered
        // newest first.
        message(me.getObjectId(), senderId, "Sender", "newer", "message", taskId);
        JSONObject deleted = row(me.getObjectId(), senderId, "Sender", "gone", "message", taskId);
        // A message marked Deleted must stay out of the list, so only two of the three rows show.
        deleted.put("Status", "Deleted");
        Backend.create("Message", deleted);

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        click(main, R.string.main_messages);
        Messages_List list = Robolectric.buildActivity(Messages_List.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView listView = list.findViewById(R.id.Message_List);
        await("the messages", () -> listView.getAdapter() != null);
        assertEquals(3, listView.getAdapter().getCount()); // two messages and the blank last row
        assertEquals("newer", rowText(listView, 0, R.id.Message_List_Message));
        assertEquals("older", rowText(listView, 1, R.id.Message_List_Message));
        // Opening the list marks the shown messages as not new; requiring exactly 2 also shows
        // that the Deleted row keeps "Yes".
        await("messages marked not new", () -> Backend.find("Message",
                where("messageTo", me.getObjectId(), "messageNew", "No").toString()).size() == 2);

        // Tapping position 0 opens the newest message in Message_Action, whose intent builds the
        // next screen.
        listView.performItemClick(null, 0, 0);
        Message_Action action = Robolectric.buildActivity(Message_Action.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("newer", ((EditText) action.findViewById(R.id.Message_Reply_Messages)).getText().toString());
        // click looks for a clickable TextView showing the reply string and taps it.
        click(action, R.string.message_reply);
        Message_Reply reply = Robolectric.buildActivity(Message_Reply.class,
                shadowOf(action).getNextStartedActivity()).setup().get();
        String text = Backend.unique("answer ");
        ((EditText) reply.findViewById(R.id.Message_reply_message)).setText(text);
        click(reply, R.string.send);

        await("the reply", () -> !Backend.find("Message", where("message", text).toString()).isEmpty());
        JSONObject saved = Backend.find("Message", where("message", text).toString()).get(0);
        // The reply goes back to the original sender, comes from me, keeps the task id and the
        // sender handle, and is marked new for its reader.
        assertEquals(senderId, saved.getString("messageTo"));
        assertEquals(me.getObjectId(), saved.getString("messageFrom"));
        assertEquals(taskId, saved.getString("taskId"));
        assertEquals(me.getString("handle"), saved.getString("handleFrom"));
        assertEquals("Yes", saved.getString("messageNew"));
        // Post_Final is read from the application's started intents, since the reply screen's own
        // shadow is not used here.
        next(Post_Final.class);
        // The mail to the sender uses the newMessage template and carries the reply text in its
        // params.
        await("the mail to the sender", () -> !Backend.mailsTo(senderEmail).isEmpty());
        JSONObject mail = Backend.mailsTo(senderEmail).get(0);
        assertEquals("newMessage", mail.getString("mail"));
        assertEquals(text, mail.getJSONObject("params").getString("message"));
    }

    @Test
    public void moreLoadsTheMessagesPastTheFirstTwenty() throws Exception {
        ParseUser me = Backend.signUp(Backend.unique("me"));
        // 21 messages are one more than the first page holds, which tests the paging.
        for (int i = 0; i < 21; i++) {
            message(me.getObjectId(), "someone", "Someone", "m" + i, "message", "t");
        }

        Messages_List list = Robolectric.buildActivity(Messages_List.class).setup().get();
        ListView listView = list.findViewById(R.id.Message_List);
        await("the messages", () -> listView.getAdapter() != null);
        ListAdapter adapter = listView.getAdapter();
        // 21 rows means 20 messages plus a last row holding the more button, which is visible only
        // at position 20.
        assertEquals(21, adapter.getCount());
        assertEquals(View.GONE, moreButton(listView, 19).getVisibility());
        Button more = moreButton(listView, 20);
        assertEquals(View.VISIBLE, more.getVisibility());
        // Giving the list a real 480 by 800 layout lets the scroll below move rows while the next
        // page loads.
        Backend.layOut(listView);
        more.performClick();
        listView.scrollListBy(400); // a scroll while the list reloads
        // After loading, all 21 messages show plus a blank last row, giving 22, and that last row
        // no longer shows the button.
        await("the next messages", () -> adapter.getCount() == 22);
        assertEquals(View.GONE, moreButton(listView, 21).getVisibility());
    }

    @Test
    public void noKeepsTheMessageAndDeleteMarksItDeletedAndOpensMain() throws Exception {
        ParseUser me = Backend.signUp(Backend.unique("me"));
        String id = message(me.getObjectId(), "someone", "Someone", "bye", "message", "t");
        // These extras are the ones Message_Action is given when opened from the list, so it can
        // be built directly here.
        Intent intent = new Intent().putExtra("taskTitle", "T").putExtra("messageFrom", "Someone")
                .putExtra("message", "bye").putExtra("messageFromId", "someone")
                .putExtra("taskId", "t").putExtra("messageId", id);
        Message_Action action = Robolectric.buildActivity(Message_Action.class, intent).setup().get();

        click(action, R.string.message_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After No, the screen must stay touchable and the message's Status must stay empty.
        Backend.settle(500);
        assertTrue("no keeps the screen usable", Backend.touchable(action));
        assertEquals("", Backend.find("Message", where("objectId", id).toString()).get(0).optString("Status"));
        click(action, R.string.message_delete);
        ShadowDialog.getLatestDialog().cancel();
        // settle(0) still idles the looper once, so the work triggered by cancelling runs before
        // the check.
        Backend.settle(0);
        assertTrue("a dismissed dialog keeps the screen usable", Backend.touchable(action));

        click(action, R.string.message_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await("the message deleted", () -> "Deleted".equals(
                Backend.find("Message", where("objectId", id).toString()).get(0).optString("Status")));
        // peek leaves the intent in place, so getNextStartedActivity can then read the same one.
        await("Main", () -> shadowOf(action).peekNextStartedActivity() != null);
        assertEquals(Main.class.getName(), shadowOf(action).getNextStartedActivity().getComponent().getClassName());
        assertEquals(action.getString(R.string.message_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyReplyIsRefusedAndAReplyToAdminAlsoMailsTheAdmin() throws Exception {
        ParseUser me = Backend.signUp(Backend.unique("me"));
        // The first Admin row supplies the admin's user id and the address to which admin messages
        // are mailed.
        JSONObject admin = Backend.find("Admin", "{}").get(0);
        String adminId = admin.getString("adminObjectId");
        String adminEmail = admin.getString("newAdminMsgEmail");
        Intent intent = new Intent().putExtra("taskTitle", "T").putExtra("messageFrom", "Admin")
                .putExtra("message", "from the admin").putExtra("messageFromId", adminId)
                .putExtra("taskId", "t");
        Message_Reply reply = Robolectric.buildActivity(Message_Reply.class, intent).setup().get();

        // An empty reply only shows a toast; the 1.5 second settle then checks that no message
        // from me was saved.
        click(reply, R.string.send);
        assertEquals(reply.getString(R.string.message_reply_noMessage), ShadowToast.getTextOfLatestToast());
        Backend.settle(1500);
        assertTrue(Backend.find("Message", where("messageFrom", me.getObjectId()).toString()).isEmpty());

        String text = Backend.unique("to admin ");
        ((EditText) reply.findViewById(R.id.Message_reply_message)).setText(text);
        click(reply, R.string.send);
        // The admin's mail is picked out by its replyMsg, because the outbox may hold other admin
        // mails.
        await("the mail to the admin", () -> adminMail(adminEmail, text) != null);
        JSONObject mail = adminMail(adminEmail, text);
        assertEquals("adminMessage", mail.getString("mail"));
        JSONObject params = mail.getJSONObject("params");
        // The adminMessage params carry the replying user's id and the admin's original text.
        assertEquals(me.getObjectId(), params.getString("userId"));
        assertEquals("from the admin", params.getString("originalMsg"));
        assertEquals(adminId, Backend.find("Message", where("message", text).toString()).get(0).getString("messageTo"));
    }

    @Test
    public void aReplyToAUserWithoutEmailIsSavedWithoutAMail() throws Exception {
        // bareUser has no email, so this reply can be saved but has no address to mail to.
        String senderId = Backend.bareUser("NoMail");
        Backend.signUp(Backend.unique("me"));
        Intent intent = new Intent().putExtra("taskTitle", "T").putExtra("messageFrom", "NoMail")
                .putExtra("message", "hi").putExtra("messageFromId", senderId).putExtra("taskId", "t");
        Message_Reply reply = Robolectric.buildActivity(Message_Reply.class, intent).setup().get();
        String text = Backend.unique("answer ");
        ((EditText) reply.findViewById(R.id.Message_reply_message)).setText(text);
        click(reply, R.string.send);
        next(Post_Final.class);
        Backend.settle(1000); // the recipient's lookup for the mail
        // The reply row is saved to the bare user even though no mail can be sent.
        assertEquals(senderId, Backend.find("Message", where("message", text).toString()).get(0).getString("messageTo"));
    }

    @Test
    public void anAcceptedOfferOpensTheContactDetailsStoredOnTheTask() throws Exception {
        String title = Backend.unique("Paint ");
        // The task stores the winning contact's details, which the contact screen reads for an
        // accepted offer.
        String taskId = Backend.create("Task", where("title", title, "userId", "owner", "Status", "Offer accepted",
                "WinOfferNametoContact", "Jane Owner", "WinOfferCelltoContact", "(514) 555-1234",
                "WinOfferHometoContact", "(514) 555-9876", "WinOfferExttoContact", "12",
                "WinOfferEmailToContact", "jane@mail.example"));
        ParseUser me = Backend.signUp(Backend.unique("worker"));
        message(me.getObjectId(), "owner", "Admin", "Your offer was accepted !", "acceptedOffer", taskId);

        Messages_List list = Robolectric.buildActivity(Messages_List.class).setup().get();
        ListView listView = list.findViewById(R.id.Message_List);
        await("the messages", () -> listView.getAdapter() != null);
        // An acceptedOffer row shows the message_list_start text, and tapping it opens the contact
        // screen instead of Message_Action.
        assertEquals(list.getString(R.string.message_list_start), rowText(listView, 0, R.id.Message_list_viewMessage));
        listView.performItemClick(null, 0, 0);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(Message_ContactTaskerInfo.class.getName(), next.getComponent().getClassName());

        Message_ContactTaskerInfo info = Robolectric.buildActivity(Message_ContactTaskerInfo.class, next).setup().get();
        TextView name = info.findViewById(R.id.message_contact_contactName);
        await("the contact details", () -> name.getText().length() > 0);
        assertEquals("Jane Owner", name.getText().toString());
        assertEquals("Task : " + title, text(info, R.id.message_contact_taskTitle));
        assertEquals("(514) 555-1234", text(info, R.id.message_contact_cellNumber));
        // The landline is built from the home and ext fields: "(514) 555-9876" + " Ext " + "12".
        assertEquals("(514) 555-9876 Ext 12", text(info, R.id.message_contact_landLine));
        assertEquals("jane@mail.example", text(info, R.id.message_contact_email));
    }

    @Test
    public void signedOutOrWithoutMessagesTheUserIsSentBackToMain() throws Exception {
        // Signed out, the list shows the noMessages toast and sends the user back to Main.
        Messages_List list = Robolectric.buildActivity(Messages_List.class).setup().get();
        await("Main", () -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(Main.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(list.getString(R.string.message_list_noMessages), ShadowToast.getTextOfLatestToast());

        // Resetting the toasts makes sure the second check reads a toast from the empty list, not
        // the first one.
        ShadowToast.reset();
        Backend.signUp(Backend.unique("lonely"));
        Messages_List empty = Robolectric.buildActivity(Messages_List.class).setup().get();
        await("Main", () -> shadowOf(empty).peekNextStartedActivity() != null);
        assertEquals(Main.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
        assertEquals(empty.getString(R.string.message_list_noMessages), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a Message row with taskTitle "T" and messageNew "Yes", as a fresh unread message.
     */
    private static JSONObject row(String to, String from, String handle, String text, String type, String taskId) {
        return where("messageTo", to, "messageFrom", from, "message", text, "taskTitle", "T", "taskId", taskId,
                "messageType", type, "handleFrom", handle, "messageNew", "Yes");
    }

    /**
     * Saves the row with the master key and returns its objectId.
     */
    private static String message(String to, String from, String handle, String text, String type, String taskId) {
        return Backend.create("Message", row(to, from, handle, text, type, taskId));
    }

    /**
     * Returns the first mail to the address whose replyMsg param equals the reply, or null so
     * await keeps polling.
     */
    private static JSONObject adminMail(String to, String reply) {
        for (JSONObject mail : Backend.mailsTo(to)) {
            if (reply.equals(mail.optJSONObject("params").optString("replyMsg"))) {
                return mail;
            }
        }
        return null;
    }

    /**
     * Builds the row's view anew from the adapter with no view to reuse, so it reads the adapter's
     * data rather than the laid-out list.
     */
    private static String rowText(ListView listView, int position, int id) {
        return ((TextView) listView.getAdapter().getView(position, null, listView).findViewById(id)).getText().toString();
    }

    private static Button moreButton(ListView listView, int position) {
        return (Button) listView.getAdapter().getView(position, null, listView).findViewById(position);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
