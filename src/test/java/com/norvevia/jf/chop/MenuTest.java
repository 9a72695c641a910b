/*
 * Checks the ways out of Main and two other screens by building each activity in Robolectric,
 * tapping a menu item, button or link, and reading the intent it starts. Those are Main's menu
 * items, the owner and worker steps on the How_Owner screen, Main's link button to the payment
 * screen, and Signup's legal link. Where the extras matter, the test reads them from the started
 * intent.
 */
package com.norvevia.jf.chop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * getNextStartedActivity removes the oldest intent that has not been read yet, so each call
     * must come right after the click it checks.
     */
    private static String next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void eachItemOfMainsMenuOpensItsScreen() throws Exception {
        // With a user signed in, Logoff first asks for confirmation in a dialog instead of opening
        // Signup at once.
        Backend.signUp(Backend.unique("menu"));
        // checkActivities(true) makes Robolectric throw when an intent names an activity the
        // manifest lacks, so every menu target must be declared.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.Logoff);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button leads to Signup; idling runs the work it posts before the test reads
        // the intent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent toSignup = shadowOf(main).getNextStartedActivity();
        assertEquals(Signup.class.getName(), toSignup.getComponent().getClassName());
        assertEquals("Main", toSignup.getStringExtra("Came from"));

        shadowOf(main).clickMenuItem(R.id.myProfile);
        assertEquals(Main_Profile.class.getName(), next(main));
        shadowOf(main).clickMenuItem(R.id.Notifications);
        Intent toNotifications = shadowOf(main).getNextStartedActivity();
        assertEquals(worker_notification.class.getName(), toNotifications.getComponent().getClassName());
        // The notifications screen is told where it came from through its own extra key,
        // "cameFromMenu", not "Came from".
        assertEquals("Main", toNotifications.getStringExtra("cameFromMenu"));
        shadowOf(main).clickMenuItem(R.id.Resolution);
        assertEquals(ResolutionCenter.class.getName(), next(main));
        shadowOf(main).clickMenuItem(R.id.how);
        assertEquals(How_Owner.class.getName(), next(main));
    }

    @Test
    public void howItWorksSwitchesBetweenOwnerAndWorkerStepsAndShowsMore() {
        How_Owner how = Robolectric.buildActivity(How_Owner.class).setup().get();
        TextView step1 = how.findViewById(R.id.how_text1);
        View more = how.findViewById(R.id.how_moreButton);

        // The worker button swaps in the worker texts and shows the worker line and the more
        // button; the owner button later turns both back to INVISIBLE.
        how.findViewById(R.id.how_WorkerButton).performClick();
        assertEquals(how.getString(R.string.how_ownerStep1w), step1.getText().toString());
        assertEquals(how.getString(R.string.how_ownerButtomw), ((TextView) how.findViewById(R.id.how_bottomMessage)).getText().toString());
        assertEquals(View.VISIBLE, how.findViewById(R.id.how_lineWorker).getVisibility());
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        // The more dialog's message runs from the first owner message to the fourth, so only its
        // start and end are checked.
        assertTrue(message.getText().toString().startsWith(how.getString(R.string.how_ownerMessage1)));
        assertTrue(message.getText().toString().endsWith(how.getString(R.string.how_ownerMessage4)));

        how.findViewById(R.id.how_ownerButton).performClick();
        assertEquals(how.getString(R.string.how_ownerStep5), ((TextView) how.findViewById(R.id.how_text5)).getText().toString());
        assertEquals(View.INVISIBLE, how.findViewById(R.id.how_lineWorker).getVisibility());
        assertEquals(View.INVISIBLE, more.getVisibility());
    }

    @Test
    public void mainsLinkButtonOpensThePaymentTestScreen() {
        ParseUser.logOut();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // Main's link is found by its text, and the first match is the one tapped.
        main.getWindow().getDecorView().findViewsWithText(found, main.getString(R.string.main_link), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent toPayment = shadowOf(main).getNextStartedActivity();
        assertEquals(aaaaa_Payment.class.getName(), toPayment.getComponent().getClassName());
        aaaaa_Payment payment = Robolectric.buildActivity(aaaaa_Payment.class, toPayment).setup().get();
        // Opening the payment screen with the intent Main sent must show its price field.
        assertTrue(payment.findViewById(R.id.etPrice).isShown());
    }

    @Test
    public void signupsLegalLinkOpensItsPageInABrowser() {
        ParseUser.logOut();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Signup.class).putExtra("Came from", "Main");
        Signup signup = Robolectric.buildActivity(Signup.class, intent).setup().get();
        // The legal link hands its page to a browser through ACTION_VIEW carrying the page's URI,
        // without opening another app screen.
        signup.findViewById(R.id.signup_IagreeTermsBtn).performClick();
        Intent browser = shadowOf(signup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.legal-pages.example/legal"), browser.getData());
    }
}
