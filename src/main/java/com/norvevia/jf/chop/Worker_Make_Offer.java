/*
 * Lets a signed-in worker bid on a task passed in through intent extras, stores the bid on that
 * task's Parse record, and emails the task owner about it. onCreate fills the form from the
 * extras. submit checks the required fields, locks the screen with pause, and then chains
 * background Parse calls: load the current user, download their profile picture, and append
 * numbered offer fields to the Task object before saving it. Only after a successful save does
 * sendEmail look up the owner, and readyToSend then fires a Volley GET to a PHP mailer. Each
 * failing branch of the chain calls restore so the window accepts touches again. Users with no
 * session are sent to Signup carrying the draft offer.
 */
package com.norvevia.jf.chop;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Fields are shared across the nested background callbacks, which run later on the main thread and
 * read whatever values the earlier steps left in them.
 */
public class Worker_Make_Offer extends AppCompatActivity {
    /**
     * Task attributes are copied from the launching intent in onCreate and forwarded unchanged to
     * the next screens.
     */
    String taskType;
    String taskTitle;
    String taskDescription;
    String taskAmount;
    String taskAmountType;
    String taskId;
    String ownerId;
    TextView text_taskAmount;
    EditText text_when, text_comments, bidAmount;
    RadioButton radioTotal;
    /**
     * These are filled by submit's user query and read later by the save callback and by
     * readyToSend, so they are only valid after that query succeeds.
     */
    String offerEmail, offerHandle, offerPaypalEmail, amtType;
    /**
     * Decoded from the user's stored profile picture, then re-encoded to PNG when it is attached
     * to the offer.
     */
    Bitmap offerPicture;
    String userId;

    // Progress spinner during processing
    private ProgressBar progressSpinner = null;
    /**
     * Email data for newOffer.php
     */
    // URL to the PHP file
    private final String URL = "www.offers-mail.example/phpEmails/newOffer.php";
    // Parameters for the PHP file
    private final String[] parameters = {"to", "subject", "title", "amount", "taskerUsername", "doneWhen"};

    /**
     * Both start empty and are set by the owner lookup in sendEmail before readyToSend reads them.
     */
    String ownerUsername = "", toEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // taskAmountType and taskType must be supplied by the caller, because they are compared
        // directly below without a null check.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worker_make_offer);
        Intent senderIntent = getIntent();
        taskType = senderIntent.getStringExtra("taskType");
        taskTitle = senderIntent.getStringExtra("taskTitle");
        taskDescription = senderIntent.getStringExtra("taskDescription");
        taskAmount = senderIntent.getStringExtra("taskAmount");
        taskAmountType = senderIntent.getStringExtra("taskAmountType");
        taskId = senderIntent.getStringExtra("taskId");

        ImageView taskLogo = (ImageView) findViewById(R.id.Worker_offer_taskIcon);
        // Find TextViews and EditTexts
        TextView text_taskTitle = (TextView) findViewById(R.id.Worker_offer_taskTitle);
        text_taskAmount = (TextView) findViewById(R.id.Worker_offer_taskAmount);
        TextView text_taskAmountType = (TextView) findViewById(R.id.Worker_offer_taskAmountType);
        // The same view id is bound again to the bidAmount field below; the local name is only
        // used to prefill the bid.
        EditText text_bidAmount = (EditText) findViewById(R.id.Worker_offer_bidAmount);
        radioTotal = (RadioButton) findViewById(R.id.Worker_offer_radioTotal);
        RadioButton radioPerHour = (RadioButton) findViewById(R.id.Worker_offer_radioPerHour);
        text_when = (EditText) findViewById(R.id.Worker_offer_when);
        text_comments = (EditText) findViewById(R.id.Worker_offer_comments);
        bidAmount = (EditText) findViewById(R.id.Worker_offer_bidAmount);
        // Progress Spinner Initiation:
        progressSpinner = (ProgressBar)findViewById(R.id.worker_make_offer_progress);
        // Hidden until pause shows it during a submission.
        progressSpinner.setVisibility(View.INVISIBLE);

        // Fill the fields with the attributes from the intent
        text_bidAmount.setText(taskAmount);
        // Only the exact string "Per hour" selects the per-hour radio button; any other value
        // leaves the radio buttons as the layout defines them.
        if (taskAmountType.equals("Per hour")) {
            radioPerHour.setChecked(true);
        }
        text_taskTitle.setText(taskTitle);
        text_taskAmount.setText(taskAmount);
        if (taskAmountType.equals("Per hour")) {
            text_taskAmountType.setText(getString(R.string.perHour));
        }
        // Picks the task icon by type name; any unknown type falls back to the Task 8 icon.
        switch (taskType) {
            case "Task 1":
                taskLogo.setImageResource(R.drawable.task1t);
                break;
            case "Task 2":
                taskLogo.setImageResource(R.drawable.task2t);
                break;
            case "Task 3":
                taskLogo.setImageResource(R.drawable.task3t);
                break;
            case "Task 4":
                taskLogo.setImageResource(R.drawable.task4t);
                break;
            case "Task 5":
                taskLogo.setImageResource(R.drawable.task5t);
                break;
            case "Task 6":
                taskLogo.setImageResource(R.drawable.task6t);
                break;
            case "Task 7":
                taskLogo.setImageResource(R.drawable.task7t);
                break;
            case "Task 8":
                taskLogo.setImageResource(R.drawable.task8t);
                break;
            default:
                taskLogo.setImageResource(R.drawable.task8t);
                break;
        }
    } // End of on create

    // Button Submit
    public void submit (View view){
        // The screen is locked before validation, so every early exit below has to call restore or
        // touches stay blocked.
        pause();
        // An empty comment is replaced by a placeholder text, so the offer always carries a
        // comment.
        if (text_comments.getText().length() == 0) {
            text_comments.setText(getString(R.string.worker_make_offer_noComment));
        }
        // The bid amount is checked first and the delivery time second, so only the first missing
        // field is reported.
        if (bidAmount.getText().toString().isEmpty()) {
            restore();
            Toast.makeText(this, getString(R.string.worker_make_offer_noAmount), Toast.LENGTH_LONG).show();
        } else if (text_when.getText().toString().isEmpty()) {
            restore();
            Toast.makeText(this, getString(R.string.worker_make_offer_noSLA), Toast.LENGTH_LONG).show();
        } else {
            if (text_comments.getText().toString().isEmpty()) {
                text_comments.setText("");
            }
            // Check the user is connected. Redirect if not
            if (ParseUser.getCurrentUser() != null) {
                ParseQuery<ParseUser> query = ParseUser.getQuery();
                // Queries by the signed-in user's own objectId to read their stored profile fields
                // from the server, not just the local session.
                query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
                query.findInBackground(new FindCallback<ParseUser>() {
                    @Override
                    public void done(List<ParseUser> objects, ParseException e) {
                        // A query error or an empty result only unlocks the screen, with no
                        // message.
                        if (e == null && objects.size() > 0) {
                            for (ParseObject object : objects) {
                                offerEmail = object.getString("email");
                                offerHandle = object.getString("handle");
                                offerPaypalEmail = object.getString("PaypalEmail");
                                userId = ParseUser.getCurrentUser().getObjectId();
                                // A user without a profile picture gets the screen unlocked and
                                // nothing else; no offer is saved for them.
                                ParseFile applicantResume = (ParseFile) object.get("profilePic");
                                if (applicantResume == null) {
                                    restore();
                                    continue;
                                }
                                // The rest of the flow waits for the picture, because the offer
                                // stores a copy of it; a failed download unlocks the screen at the
                                // else branch.
                                applicantResume.getDataInBackground(new GetDataCallback() {
                                    @Override
                                    public void done(byte[] data, ParseException e) {
                                        if (e == null && data != null) {
                                            offerPicture = BitmapFactory.decodeByteArray(data, 0, data.length);
                                            // When the handle equals this marker value, the offer
                                            // is not saved here; the task and draft offer are
                                            // forwarded to Worker_Incomplete instead.
                                            if (offerHandle.equals("new$!")) {
                                                Intent intentMessage = new Intent(getApplicationContext(), Worker_Incomplete.class);
                                                intentMessage.putExtra("taskType", taskType);
                                                intentMessage.putExtra("taskTitle", taskTitle);
                                                intentMessage.putExtra("taskDescription", taskDescription);
                                                intentMessage.putExtra("taskAmount", taskAmount);
                                                intentMessage.putExtra("taskAmountType", taskAmountType);
                                                intentMessage.putExtra("taskId", taskId);
                                                intentMessage.putExtra("offer", bidAmount.getText().toString());
                                                intentMessage.putExtra("userId", userId);
                                                intentMessage.putExtra("offerComments", text_comments.getText().toString());
                                                intentMessage.putExtra("offerWhen", text_when.getText().toString());
                                                // The offer type is "Total" when that radio button
                                                // is checked and "Per hour" otherwise.
                                                if (radioTotal.isChecked()) {
                                                    intentMessage.putExtra("offerType", "Total");
                                                } else {
                                                    intentMessage.putExtra("offerType", "Per hour");
                                                }
                                                restore();
                                                startActivity(intentMessage);
                                            } else {
                                                // Fetches the Task by taskId so the new offer can be
                                                // appended to it.
                                                ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
                                                query.getInBackground(taskId, new GetCallback<ParseObject>() {
                                                    public void done(ParseObject object, ParseException e) {
                                                        if (e == null && object != null) {
                                                            // numberOffers is stored as a string and newOff as a
                                                            // number. Both are incremented to give this offer's
                                                            // slot; for example, "2" becomes 3.
                                                            String nbOffers = object.getString("numberOffers");
                                                            Integer numberOffers = Integer.parseInt(nbOffers) + 1;
                                                            Integer nbOff = object.getInt("newOff");
                                                            Integer newOff = nbOff + 1;
                                                            if (radioTotal.isChecked()) {
                                                                amtType = "Total";
                                                            } else {
                                                                amtType = "Per hour";
                                                            }
                                                            // Offers are kept as flat columns named by slot
                                                            // number; with numberOffers 3 this writes
                                                            // offer3Amount, offer3AmountType, offer3Handle and
                                                            // so on.
                                                            object.put("offer" + numberOffers + "Amount", bidAmount.getText().toString());
                                                            object.put("offer" + numberOffers + "AmountType", amtType);
                                                            object.put("offer" + numberOffers + "Handle", offerHandle);
                                                            object.put("offer" + numberOffers + "Email", offerEmail);
                                                            object.put("offer" + numberOffers + "UserId", userId);
                                                            object.put("offer" + numberOffers + "Comment", text_comments.getText().toString());
                                                            object.put("offer" + numberOffers + "When", text_when.getText().toString());
                                                            // Convert image into a byte array to save it on Parse
                                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                            // PNG is lossless, so the quality argument of 100
                                                            // does not change the output.
                                                            offerPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                                            byte[] byteArray = stream.toByteArray();
                                                            ParseFile file = new ParseFile("offerPic.png", byteArray);
                                                            object.put("offer"+ numberOffers +"ProfilePic", file);
                                                            // The singular form is used only for the first
                                                            // offer; for example, slot 3 gives "3 offers
                                                            // received".
                                                            if (numberOffers == 1) {
                                                                object.put("Status", numberOffers + " offer received");
                                                            } else {
                                                                object.put("Status", numberOffers + " offers received");
                                                            }
                                                            // The counter is written back as a string, keeping
                                                            // the type that parseInt above expects on the next
                                                            // offer.
                                                            object.put("numberOffers", Integer.toString(numberOffers));
                                                            object.put("newOff", newOff);

                                                            // Saves the new object in Parse cloud
                                                            object.saveInBackground(new SaveCallback() {
                                                                public void done(ParseException e) {
                                                                    if (e == null) {
                                                                        // sendEmail runs its own background lookups, so the
                                                                        // navigation below does not wait for the email.
                                                                        sendEmail();
                                                                        // A user with an empty PayPal email is sent to enter
                                                                        // payment details; otherwise a confirmation screen
                                                                        // is shown.
                                                                        if (offerPaypalEmail.equals("")) {
                                                                            restore();
                                                                            Intent intent = new Intent(getApplicationContext(), Worker_PaymentInfo.class);
                                                                            startActivity(intent);
                                                                        } else {
                                                                            restore();
                                                                            Intent intent = new Intent(getApplicationContext(), Post_Final.class);
                                                                            intent.putExtra("finalMessage", getString(R.string.worker_make_offer_final));
                                                                            startActivity(intent);
                                                                        }
                                                                    } else {
                                                                        restore();
                                                                        // Shows the save error after unlocking the screen.
                                                                        Toast.makeText(Worker_Make_Offer.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            restore();
                                                            // Reached when the Task fetch fails; getInBackground
                                                            // delivers a non-null exception in that case.
                                                            Toast.makeText(Worker_Make_Offer.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                            }
                                        } else {
                                            restore();
                                        }
                                    }
                                });
                            }
                        } else {
                            restore();
                        }
                    }
                });
            } else { // If the user is not connected, set up a new account
                // Carries the same draft-offer extras as the Worker_Incomplete path, plus a marker
                // telling Signup where the user came from.
                Intent intentSignUp = new Intent(getApplicationContext(), Signup.class);
                intentSignUp.putExtra("taskType", taskType);
                intentSignUp.putExtra("taskTitle", taskTitle);
                intentSignUp.putExtra("taskDescription", taskDescription);
                intentSignUp.putExtra("taskAmount", taskAmount);
                intentSignUp.putExtra("taskAmountType", taskAmountType);
                intentSignUp.putExtra("taskId", taskId);
                intentSignUp.putExtra("offer", bidAmount.getText().toString());
                intentSignUp.putExtra("userId", userId);
                intentSignUp.putExtra("offerComments", text_comments.getText().toString());
                intentSignUp.putExtra("offerWhen", text_when.getText().toString());
                if (radioTotal.isChecked()) {
                    intentSignUp.putExtra("offerType", "Total");
                } else {
                    intentSignUp.putExtra("offerType", "Per hour");
                }
                intentSignUp.putExtra("Came from", "Worker made offer");
                restore();
                startActivity(intentSignUp);
            }
        }
    } // End of Submit

    // Button More
    public void more (View view){
        // Dialog box explaining how it works
        String m1 = getString(R.string.how_ownerMessage1);
        String m2 = getString(R.string.how_ownerMessage2);
        String m3 = getString(R.string.how_ownerMessage3);
        String m4 = getString(R.string.how_ownerMessage4);
        // The four help strings are joined as two pairs, with a blank line between the pairs.
        String message = m1 + "\n" + m2 + "\n\n" + m3 + "\n" + m4;
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("Chop")
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    // The button only dismisses the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                })
                .show();
    } // End of More

    /**
     * Send email code
     */
    public void sendEmail() {
        // Retrieve the objectId of the owner of the current task
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
        // Looks the task up again to learn its owner's userId; this query runs after the offer
        // save has already succeeded.
        query.whereEqualTo("objectId", taskId);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                // Lookup failures are ignored silently, so a missing email never affects the saved
                // offer.
                if (e == null && objects.size() > 0) {
                    for (ParseObject object : objects) {
                        ownerId = object.getString("userId");
                        // A task with an empty owner id sends no email.
                        if (ownerId.length()>0) {
                            // Retrieve the owner toEmail with the objectId found
                            ParseQuery<ParseUser> query = ParseUser.getQuery();
                            // Resolves the owner's account to get the recipient address and
                            // handle.
                            query.whereEqualTo("objectId", ownerId);
                            query.findInBackground(new FindCallback<ParseUser>() {
                                public void done(List<ParseUser> objects, ParseException e) {
                                    if (e == null && objects.size() > 0) {
                                        for (ParseObject object : objects) {
                                            toEmail = object.getString("email");
                                            ownerUsername = object.getString("handle");
                                            // Handles shorter than two characters are replaced
                                            // with "Not available"; ownerUsername is only logged
                                            // by readyToSend.
                                            if (ownerUsername.length() < 2) {
                                                ownerUsername = "Not available";
                                            }
                                            // Mail is attempted only when the owner has a
                                            // non-empty email.
                                            if (toEmail != null && toEmail.length() > 0) {
                                                readyToSend();
                                            } else {
                                                Log.d("emailTest", "no email");
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }
    /**
     * Builds a GET URL carrying the email fields and enqueues it on the shared Volley queue from
     * SingletonRequest.
     */
    public void readyToSend() {
        Log.d("emailTest", "ready to send");
        Log.d("emailTest-ownerid", ownerUsername);
        Log.d("emailTest-toemail", toEmail);
        // Call the Singleton class
        SingletonRequest request = SingletonRequest.getInstance(Worker_Make_Offer.this);
        // Put the parameters in the URL
        Uri.Builder builder = new Uri.Builder();
        // For a per-hour task the taskAmount field itself is extended; for example, "20" becomes
        // "20Per hour", with no space.
        if (taskAmountType.equals("Per hour")) {
            taskAmount = taskAmount + "Per hour";
        }
        // encodedAuthority takes the host-and-path string as is, while each query value is
        // URL-encoded in the order appended. The amount sent is the worker's bid, not the task's
        // asked amount.
        builder.scheme("https")
                .encodedAuthority(URL)
                .appendQueryParameter(parameters[0], toEmail)
                .appendQueryParameter(parameters[1], "New offer")
                .appendQueryParameter(parameters[2], taskTitle)
                .appendQueryParameter(parameters[3], bidAmount.getText().toString())
                .appendQueryParameter(parameters[4], offerHandle)
                .appendQueryParameter(parameters[5], text_when.getText().toString());
        // Transform the URL from URI.Builder format to String
        String s = builder.toString();
        // Call the PHP file
        // Do the Volley request
        StringRequest stringRequest = new StringRequest
                (Request.Method.GET, s, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("emailTest", "works");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("emailTest", "error");
                    }
                });
        // Add the request to the RequestQueue.
        request.addToRequestQueue(stringRequest);
    } // End of send email

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches while background work runs; it
     * stays set until restore clears it.
     */
    public void pause() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }
    /**
     * Undoes pause; every finishing branch of submit calls it, including the branches that start
     * another activity.
     */
    public void restore(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
