/*
 * Completes a release where the final amount is below the agreed one, using the amounts, ids and
 * e-mail addresses passed in the launching intent. onCreate shows the refund difference and loads
 * the task title and winning worker id. save first checks that the task is not already marked
 * Paid. release then sets the task's final amount and Paid status, records a Payments row with the
 * refund after that save succeeds, and separately messages the worker from each Admin record. A
 * successful message save sends the e-mail and opens the rating screen, and pause and restore lock
 * the screen around these steps.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class Release_Lower extends AppCompatActivity {
    private ProgressBar progressSpinner = null;
    String taskerId;
    TextView message;
    /**
     * Refund difference as a decimal string such as 20.0; it is shown in the message and parsed
     * into the Payments Refund field.
     */
    String diff;
    String taskId;
    /**
     * Final and agreed amounts arrive as whole-number strings; release parses them as doubles, so
     * both are stored as Double values here.
     */
    String finalAmount;
    String valuePaid;
    String taskTitle;
    String taskerId2;
    String workerEmail;
    String PaypalEmail;
    /**
     * Set by sendReleaseEmail from the worker's user record just before readyToSend reads it.
     */
    String toEmail;
    String WinOfferTasker;
    /**
     * Host and path for the lower-amount mailer, used as the encoded authority after an https
     * scheme.
     */
    private final String URL = "www.mailer-host.example/phpEmails/releaseLower.php";
    /**
     * Five names; index 4 carries the final amount next to the agreed amount in index 3.
     */
    private final String[] parameters = {
            "to", "subject", "title", "amount", "amountFinal"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.release_lower);
        message = (TextView) findViewById(R.id.Release_lower_message);
        progressSpinner = (ProgressBar) findViewById(R.id.release_lower_progress);
        progressSpinner.setVisibility(View.INVISIBLE);
        Intent intent = getIntent();
        taskerId = intent.getStringExtra("taskerId");
        taskId = intent.getStringExtra("taskId");
        diff = intent.getStringExtra("diff");
        finalAmount = intent.getStringExtra("finalAmount");
        valuePaid = intent.getStringExtra("valuePaid");
        workerEmail = intent.getStringExtra("workerEmail");
        PaypalEmail = intent.getStringExtra("PaypalEmail");

        // E.g. diff 20.0 produces msg1, 20.0 and msg2 joined by single spaces.
        message.setText(getString(R.string.release_lower_msg1) + " " + diff + " " + getString(R.string.release_lower_msg2));

        // The screen stays locked until the task loads, since release writes taskTitle into both
        // the Payments row and the message.
        pause();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
        query.whereEqualTo("objectId", taskId);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseObject object : objects) {
                            taskTitle = object.getString("title");
                            taskerId2 = object.getString("WinOfferTasker");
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
     * Guards the release: if any matching task already has Status Paid, the flow stops with a
     * notice, so a task released once is not recorded again.
     */
    public void save(View view) {
        pause();

        ParseQuery<ParseObject> queryPaid = ParseQuery.getQuery("Task");
        queryPaid.whereEqualTo("objectId", taskId);
        queryPaid.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseObject object : objects) {
                            if (object.getString("Status").equals("Paid")) {
                                restore();
                                Toast.makeText(Release_Lower.this, getString(R.string.release_lower_paid), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                }
                // Reached when no Paid task was found, and also when the query fails or returns
                // nothing.
                release();
            }
        });
    }

    // The release runs only once the task is known not to be paid yet
    public void release() {
        // Converts the intent strings, e.g. finalAmount 80, valuePaid 100 and diff 20.0 become
        // 80.0, 100.0 and 20.0.
        final Double finalAmountValue = Double.parseDouble(finalAmount);
        final Double paidAmountValue = Double.parseDouble(valuePaid);
        final Double refundValue = Double.parseDouble(diff);

        // The task update and the admin message below start independently; the Payments row is
        // written only after the task save succeeds.
        ParseQuery<ParseObject> query2 = ParseQuery.getQuery("Task");
        query2.whereEqualTo("objectId", taskId);
        query2.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {

                    if (objects.size() > 0) {
                        for (ParseObject object : objects) {
                            // The final amount is stored as a Double here, while the equal-amount
                            // path in Release_Initial stores an Integer.
                            object.put("WinOfferFinalAmount", finalAmountValue); // put CHOP amount on task DB
                            object.put("Status", "Paid"); // mark task as paid
                            object.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // Save in DB
                                        ParseObject myDB = new ParseObject("Payments");
                                        // The row carries the refund as well as both amounts; a
                                        // successful save has no follow-up here, since navigation
                                        // is left to the message save.
                                        myDB.put("worker", taskerId);
                                        myDB.put("taskOwner", ParseUser.getCurrentUser().getObjectId());
                                        myDB.put("taskTitle", taskTitle);
                                        myDB.put("taskId", taskId);
                                        myDB.put("PaidAmount", paidAmountValue);
                                        myDB.put("FinalAmount", finalAmountValue);
                                        myDB.put("WorkerEmail", workerEmail);
                                        myDB.put("PayPalEmail", PaypalEmail);
                                        myDB.put("Refund", refundValue);
                                        myDB.put("PaymentStatus", "To process");
                                        // Commission is 15% of the final amount, e.g. 80.0 gives
                                        // 12.0 for the app and 68.0 for the worker.
                                        Double appCommission = finalAmountValue * 0.15;
                                        myDB.put("myAppCommission", appCommission);
                                        myDB.put("workerCommission", finalAmountValue - appCommission);
                                        myDB.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                if (e != null) {
                                                    restore();
                                                    Toast.makeText(Release_Lower.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    } else {
                                        restore();
                                        Toast.makeText(Release_Lower.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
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

        // Send msg
        ParseQuery<ParseObject> queryMessage = ParseQuery.getQuery("Admin");
        // Each Admin record produces one Message, and each successful save starts the e-mail
        // lookup and opens the rating screen.
        queryMessage.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseObject object : objects) {
                            String adminID = object.getString("adminObjectId");
                            ParseObject newMessage = new ParseObject("Message");
                            newMessage.put("messageTo", taskerId);
                            newMessage.put("messageFrom", adminID);
                            // Uses the first part of the initial-release text and ends with the
                            // lower-release text, around the final amount string.
                            newMessage.put("message", getString(R.string.release_initial_msg1) + finalAmount + getString(R.string.release_lower_msg3));
                            newMessage.put("taskTitle", taskTitle);
                            newMessage.put("taskId", taskId);
                            newMessage.put("messageType", "ReleaseLowerAmount");
                            newMessage.put("handleFrom", "Admin");
                            newMessage.put("messageNew", "Yes");
                            newMessage.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    if (e == null) {
                                        // This step does not wait for the task or Payments saves
                                        // above to finish.
                                        sendReleaseEmail();
                                        restore();
                                        Intent intentRating = new Intent(getApplicationContext(), Release_Rating.class);
                                        intentRating.putExtra("taskerId", taskerId);
                                        intentRating.putExtra("taskId", taskId);
                                        startActivity(intentRating);
                                    } else {
                                        restore();
                                        Toast.makeText(Release_Lower.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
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
     * Resolves the recipient through the task's WinOfferTasker and that user's email, not through
     * workerEmail from the intent; a missing or empty address sends nothing.
     */
    public void sendReleaseEmail() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
        query.whereEqualTo("objectId", taskId);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        for(ParseObject object: objects) {
                            WinOfferTasker = object.getString("WinOfferTasker");
                            ParseQuery<ParseUser> query = ParseUser.getQuery();
                            query.whereEqualTo("objectId", WinOfferTasker);
                            query.findInBackground(new FindCallback<ParseUser>() {
                                @Override
                                public void done(List<ParseUser> objects, ParseException e) {
                                    if (e == null) {
                                        if (objects.size() > 0) {
                                            for(ParseObject object: objects) {
                                                toEmail = object.getString("email");
                                                Log.d("emailTest", String.valueOf(toEmail));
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
     * Builds the same kind of GET request as the full-amount e-mail, but with a lower-amount
     * subject and both the agreed and the final amount in the query string.
     */
    public void readyToSend() {

        SingletonRequest mySingletonRequest = SingletonRequest.getInstance(this);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority(URL)
                .appendQueryParameter(parameters[0], toEmail)
                .appendQueryParameter(parameters[1],"Task owner released your payment and it is lower than the agreed amount")
                .appendQueryParameter(parameters[2], taskTitle)
                .appendQueryParameter(parameters[3], valuePaid)
                .appendQueryParameter(parameters[4], finalAmount);
        String myUrl = builder.toString();
        // A failed request is not reported anywhere, and a success is only logged.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, myUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("emailTest", "works");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
        mySingletonRequest.addToRequestQueue(stringRequest);
    }

    /**
     * Locks the window against touches and shows the spinner until restore is called.
     */
    public void pause() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Unlocks the window and hides the spinner; calling it again has no further effect.
     */
    public void restore() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
