/*
 * Shows one offer made on a task and lets the task owner act on it. onCreate copies the task and
 * offer values from the launching intent into fields and fills the text views. It then blocks
 * touches with pause() while a Parse query looks up the offering user; if that user has a
 * profilePic file, the file is downloaded and decoded into the image view. Every outcome of the
 * lookup ends in restore(). The three button handlers pass subsets of the stored fields as extras
 * to the payment, message and worker-profile screens.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class MyTask_OfferDetails extends AppCompatActivity {

    /**
     * Filled from intent extras in onCreate and read back by the button handlers; an extra that
     * was not supplied stays null and is forwarded as null.
     */
    String taskTitle;
    String taskId;
    String offerHandle;
    String offerAmount;
    String offerAmountType;
    String offerExperience;
    String offerUserId;
    String offerWhen;
    String taskType;
    String taskDescription;
    ImageView profilePic;
    Bitmap bitmap;

    /**
     * pause() and restore() dereference this, so it has to be assigned before either of them runs.
     */
    private ProgressBar progressSpinner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_task_offer_details);

        TextView Text_taskTitle = (TextView) findViewById(R.id.task_offer_taskTitle);
        TextView Text_taskHandle = (TextView) findViewById(R.id.task_offer_offerHandle);
        TextView Text_taskOfferWhen = (TextView) findViewById(R.id.task_offer_offerWhen);
        TextView Text_taskOfferComments = (TextView) findViewById(R.id.task_offer_Comments);
        profilePic = (ImageView) findViewById(R.id.task_offer_profilePic);

        Intent intent = getIntent();
        taskTitle = intent.getStringExtra("taskTitle");
        taskId = intent.getStringExtra("taskId");
        offerHandle =  intent.getStringExtra("offerHandle");
        offerAmount = intent.getStringExtra("offerAmount");
        offerAmountType = intent.getStringExtra("offerAmountType");
        offerExperience =  intent.getStringExtra("offerExperience");
        offerUserId =  intent.getStringExtra("offerUserId");
        offerWhen =  intent.getStringExtra("offerWhen");
        taskType =  intent.getStringExtra("taskType");
        taskDescription =  intent.getStringExtra("taskDescription");

        Text_taskTitle.setText(taskTitle);
        Text_taskHandle.setText(offerHandle);
        Text_taskOfferWhen.setText(getString(R.string.done)+" "+offerWhen);
        Text_taskOfferComments.setText(offerExperience);

        // Looked up before the pause() call below, because pause() and restore() set its
        // visibility.
        progressSpinner = (ProgressBar) findViewById(R.id.my_task_offer_details_spinner);
        progressSpinner.setVisibility(View.INVISIBLE);

        // Touches stay blocked and the spinner stays visible from here until one of the callbacks
        // below calls restore().
        pause();
        //getting profilePic

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Matches on objectId, so at most one user comes back; an empty result or a query error
        // just restores the screen and keeps the default image.
        query.whereEqualTo("objectId", offerUserId);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> parseUsers, ParseException e) {
                if (e == null) {
                    if (parseUsers.size() > 0) {
                        for (ParseObject user : parseUsers) {
                            // A user without a profilePic file restores the screen at once and
                            // skips the download.
                            ParseFile profileImage = (ParseFile) user.get("profilePic");
                            if (profileImage == null) {
                                restore();
                                continue;
                            }
                            // The download completes later on its own callback, so restore() is
                            // called there and not after this loop; a fetch error or null data
                            // leaves the image view as it was.
                            profileImage.getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] data, ParseException e) {
                                    if (e == null && data != null) {
                                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        profilePic.setImageBitmap(bitmap);
                                        restore();
                                    } else {
                                        restore();
                                    }
                                }
                            });
                        }
                    } else {
                        restore();
                    }
                } else {
                    restore();
                }
            }
        });
    }

    /**
     * Forwards only the title, id, amount, amount type and offering user id to Payment_Initial;
     * the handle, experience and timing values are not passed on.
     */
    public void acceptOffer(View view) {

        Intent intentAcceptOffer = new Intent(getApplicationContext(), Payment_Initial.class);
        intentAcceptOffer.putExtra("taskTitle", taskTitle);
        intentAcceptOffer.putExtra("taskId", taskId);
        intentAcceptOffer.putExtra("offerAmount", offerAmount);
        intentAcceptOffer.putExtra("offerAmountType", offerAmountType);
        intentAcceptOffer.putExtra("offerUserId", offerUserId);
        startActivity(intentAcceptOffer);
    }

    /**
     * The extra cameFrom carries the fixed value contactTasker alongside the task and offer
     * details.
     */
    public void messageTasker(View view) {

        Intent intentMessage = new Intent(getApplicationContext(), MyTask_Message.class);
        intentMessage.putExtra("taskType", taskType);
        intentMessage.putExtra("taskTitle", taskTitle);
        intentMessage.putExtra("taskDescription", taskDescription);
        intentMessage.putExtra("taskId", taskId);
        intentMessage.putExtra("offerAmount", offerAmount);
        intentMessage.putExtra("offerAmountType", offerAmountType);
        intentMessage.putExtra("offerHandle", offerHandle);
        intentMessage.putExtra("offerUserId", offerUserId);
        intentMessage.putExtra("cameFrom", "contactTasker");
        startActivity(intentMessage);
    }

    public void viewProfile(View view) {

        Intent intentViewProfile = new Intent(getApplicationContext(), Worker_Profile.class);
        intentViewProfile.putExtra("offerHandle", offerHandle);
        intentViewProfile.putExtra("offerUserId", offerUserId);
        startActivity(intentViewProfile);
    }

    /**
     * Sets FLAG_NOT_TOUCHABLE so the window ignores touches, and shows the spinner; a matching
     * restore() call is needed to undo both.
     */
    public void pause() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the touch block and hides the spinner; calling it when already restored has no
     * further effect.
     */
    public void restore() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
