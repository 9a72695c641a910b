/*
 * Collects the task owner's contact details once an offer is accepted, and records the acceptance.
 * onCreate reads the offer from intent extras and prefills the name and email from the current
 * Parse user. submit() checks that a name and at least one of cell, office or email are given. It
 * then starts four background operations together: updating the Task with the winning offer,
 * posting a Message to the tasker, saving an edited email, and saving the other contact fields on
 * the user. Only that last save, on success, calls sendOfferEmail() and opens Post_Final;
 * sendOfferEmail() finds the tasker's email and readyToSend() issues the notification request.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.lang.ref.WeakReference;
import java.util.List;

public class Payment_Contact extends AppCompatActivity {
    /**
     * Offer values taken from the launching intent; readyToSend() rewrites offerAmount for hourly
     * offers.
     */
    String taskTitle;
    String taskId;
    String offerAmount;
    String offerAmountType;
    String offerUserId;
    EditText contactName;
    EditText contactCell;
    EditText contactOffice;
    EditText contactExt;
    EditText contactEmail;
    /**
     * WinOfferTasker is set to offerUserId and used for the tasker lookup; toEmail holds the
     * address found there and is read by readyToSend().
     */
    String WinOfferTasker;
    String toEmail;

    private ProgressBar progressSpinner = null;
    /**
     * Counts how many of cell, office and email are empty during submit(), which resets it on each
     * call.
     */
    Integer x = 0;

    /**
     * Host and path with no scheme; readyToSend() adds https and passes this as the encoded
     * authority.
     */
    private final String URL = "www.tasks.example/phpEmails/offerAccepted.php";
    /**
     * readyToSend() reads these names by index, so reordering the array changes which value goes
     * under which name.
     */
    private final String[] parameters = {"to", "subject", "title", "amount", "contactName", "contactCell", "contactOffice", "contactEmail"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_contact);

        // Touches are blocked from the start until the current-user lookup below calls restore().
        pause();

        Intent intent = getIntent();
        taskTitle = intent.getStringExtra("taskTitle");
        taskId = intent.getStringExtra("taskId");
        offerAmount = intent.getStringExtra("offerAmount");
        offerAmountType = intent.getStringExtra("offerAmountType");
        offerUserId = intent.getStringExtra("offerUserId");
        // This class's pause() touches only the window flag, so looking up the spinner after it
        // works; restore() does need the spinner.
        progressSpinner = (ProgressBar) findViewById(R.id.payment_contact_progressBar);

        // Getting reference to current user contact details
        contactName = (EditText) findViewById(R.id.Payment_Contact_ContactName);
        contactCell = (EditText) findViewById(R.id.Payment_Contact_cell);
        contactOffice = (EditText) findViewById(R.id.Payment_Contact_office);
        contactExt = (EditText) findViewById(R.id.Payment_Contact_ext);
        contactEmail = (EditText) findViewById(R.id.Payment_Contact_email);

        // Set number formatter for the cell and office fields
        UsPhoneNumberFormatter addLineNumberFormatter = new UsPhoneNumberFormatter(new WeakReference<EditText>(contactCell));
        contactCell.addTextChangedListener(addLineNumberFormatter);
        contactOffice.addTextChangedListener(addLineNumberFormatter);

        // Getting current user contactName and contactEmail to fill the fields
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Needs a logged-in user, because getCurrentUser() must not return null here. The name and
        // email found are written into the fields, where the user can still edit them before
        // submitting.
        query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> parseUsers, ParseException e) {
                if (e==null) {
                    if (parseUsers.size()>0) {
                        for (ParseObject user : parseUsers) {
                            contactName.setText(user.getString("name"));
                            contactEmail.setText(user.getString("email"));
                            // restore() runs once per matched user, and an objectId match gives at
                            // most one.
                            restore();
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
     * A validation failure restores touch and shows a toast without saving anything; otherwise the
     * screen stays blocked until the contact-details save at the end reports back.
     */
    public void submit(View view) {
        // Save all fields to Task
        pause();
        if (contactName.getText().toString().isEmpty()) {
            restore();
            Toast.makeText(this, getString(R.string.payment_contact_enterName), Toast.LENGTH_LONG).show();
        } else {
            // The reset is needed because x is a field kept between taps; without it a second
            // submit would add to the old count. Ext is not counted. Example: cell and office
            // empty with email filled gives x = 2, which passes; all three empty gives 3 and is
            // rejected.
            x = 0;
            if (contactCell.getText().toString().isEmpty()) {
                x = x + 1;
            }
            if (contactOffice.getText().toString().isEmpty()) {
                x = x + 1;
            }
            if (contactEmail.getText().toString().isEmpty()) {
                x = x + 1;
            }
            if (x==3) {
                restore();
                Toast.makeText(this, getString(R.string.payment_contact_oneContact), Toast.LENGTH_LONG).show();
            } else {
                // save everything
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
                // Writes the accepted offer and contact fields into the Task and sets Status to
                // Offer accepted. A successful save does nothing more here; only a failure
                // restores the screen and shows a toast.
                query.getInBackground(taskId, new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject tasks, ParseException e) {
                        if (e == null && tasks != null) {

                            tasks.put("WinOfferNametoContact", contactName.getText().toString());
                            tasks.put("WinOfferCelltoContact", contactCell.getText().toString());
                            tasks.put("WinOfferHometoContact", contactOffice.getText().toString());
                            tasks.put("WinOfferExttoContact", contactExt.getText().toString());
                            tasks.put("WinOfferEmailToContact", contactEmail.getText().toString());
                            tasks.put("WinOfferTasker", offerUserId);
                            tasks.put("WinOfferAmount", offerAmount);
                            tasks.put("WinOfferAmountType", offerAmountType);
                            tasks.put("Status", "Offer accepted");
                            tasks.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e != null) {
                                        restore();
                                        Toast.makeText(Payment_Contact.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            restore();
                            Toast.makeText(Payment_Contact.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                //send message to tasker :
                ParseObject newMessage = new ParseObject("Message");
                // Posted without waiting for the Task update, so the tasker's acceptedOffer
                // message does not depend on that update succeeding.
                newMessage.put("messageTo", offerUserId);
                newMessage.put("messageFrom", ParseUser.getCurrentUser().getObjectId());
                newMessage.put("message", "Your offer was accepted !");
                newMessage.put("taskTitle", taskTitle);
                newMessage.put("taskId", taskId);
                newMessage.put("messageType", "acceptedOffer");
                newMessage.put("handleFrom", "Admin");
                newMessage.put("messageNew", "Yes");
                newMessage.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            restore();
                            Toast.makeText(Payment_Contact.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // save email if was edited
                ParseQuery<ParseUser> query22 = ParseUser.getQuery();
                // The email is stored only when it is longer than three characters: a@b (3) is
                // skipped and a@bc (4) is saved. The save result is not checked.
                query22.getInBackground(ParseUser.getCurrentUser().getObjectId(), new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser users, ParseException e) {
                        if (e == null && users != null) {
                            if (contactEmail.getText().toString().length()>3) {
                                users.put("email", contactEmail.getText().toString());
                                users.saveInBackground();
                            }
                        }
                    }
                });

                // save contact details to current user
                ParseQuery<ParseUser> query2 = ParseUser.getQuery();
                // Runs alongside the email save above; its success is the single point where the
                // flow continues, calling sendOfferEmail() and opening Post_Final with the final
                // message.
                query2.getInBackground(ParseUser.getCurrentUser().getObjectId(), new GetCallback<ParseUser>() {
                    @Override
                    public void done(ParseUser users, ParseException e) {
                        if (e == null && users != null) {
                            users.put("name", contactName.getText().toString());
                            users.put("cell", contactCell.getText().toString());
                            users.put("home", contactOffice.getText().toString());
                            users.put("ext", contactExt.getText().toString());
                            users.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        restore();
                                        sendOfferEmail();
                                        Intent intent = new Intent(getApplicationContext(), Post_Final.class);
                                        intent.putExtra("finalMessage", getString(R.string.payment_contact_final));
                                        startActivity(intent);
                                    } else {
                                        restore();
                                        Toast.makeText(Payment_Contact.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            restore();
                        }
                    }
                });
            }
        }
    }

    /**
     * The Task found by taskId is only used to go on; the tasker is then looked up by offerUserId,
     * and readyToSend() is called once a non-empty email is found. Query errors and empty results
     * end quietly, with no toast.
     */
    public void sendOfferEmail() {
        // get the Tasker emailAddress
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
        query.whereEqualTo("objectId", taskId);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    if (parseObjects.size()>0) {
                        for (ParseObject task : parseObjects) {
                            // the new Tasker is the one this screen saves; the Task save may not be stored yet
                            WinOfferTasker = offerUserId;
                            ParseQuery<ParseUser> query = ParseUser.getQuery();
                            query.whereEqualTo("objectId", WinOfferTasker);
                            query.findInBackground(new FindCallback<ParseUser>() {
                                @Override
                                public void done(List<ParseUser> parseUsers, ParseException e) {
                                    if (e==null) {
                                        if (parseUsers.size()>0) {
                                            for (ParseObject tasker : parseUsers) {
                                                toEmail = tasker.getString("email");
                                                Log.d("emailTest", String.valueOf(toEmail));
                                                // A missing or empty email means no request is sent
                                                // for that tasker.
                                                if (toEmail != null && toEmail.length() > 0) {
                                                    readyToSend();
                                                }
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
     * Builds and sends the notification GET request from the form fields and toEmail, so toEmail
     * must already be set by sendOfferEmail().
     */
    public void readyToSend() {
        Log.d("emailTest2", toEmail);
        // Fix offerType
        if ("Per hour".equals(offerAmountType)) {
            // Example: amount 25 with type Per hour becomes 25 Per hour and is sent as $ 25 Per
            // hour; any other type sends the bare amount.
            offerAmount = offerAmount + " Per hour";
        }
        String officeTel;
        // Example: office 4000 and ext 12 give 4000 Ext : 12; with ext empty, only the office
        // value is sent.
        if (contactExt.getText().toString().length()>0) {
            officeTel = contactOffice.getText().toString() + " Ext : " + contactExt.getText().toString();
        } else {
            officeTel = contactOffice.getText().toString();
        }

        SingletonRequest request = SingletonRequest.getInstance(this);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority(URL)
                .appendQueryParameter(parameters[0], toEmail)
                .appendQueryParameter(parameters[1], "New task - Ready to start")
                .appendQueryParameter(parameters[2], taskTitle)
                .appendQueryParameter(parameters[3], "$ " + offerAmount)
                .appendQueryParameter(parameters[4], contactName.getText().toString())
                .appendQueryParameter(parameters[5], contactCell.getText().toString())
                .appendQueryParameter(parameters[6], officeTel)
                .appendQueryParameter(parameters[7], contactEmail.getText().toString());
        String url = builder.toString();
        // The response is only logged and errors are ignored, so the user gets no feedback about
        // the email.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("emailTest", "works");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Nothing is sent until the request has been added to the queue.
        request.addToRequestQueue(stringRequest);
    }

    /**
     * Blocks all touches on the window until restore() clears FLAG_NOT_TOUCHABLE.
     */
    public void pause() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Clears the touch block and hides the spinner; repeated calls have no further effect.
     */
    public void restore() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
