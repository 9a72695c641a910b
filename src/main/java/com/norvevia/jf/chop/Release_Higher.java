/*
 * Handles a release whose amount is above what was paid up front. It reads amounts and ids from
 * the launching intent, shows the difference, and charges it through SingletonRequest. After a
 * successful charge the steps run in a fixed chain. release updates the Task, then saves a
 * Payments row, then sendAdminMessage posts a message from each Admin record to the worker; each
 * saved message mails the worker through readyToSend and opens Release_Rating. A failure stops the
 * chain with restore and an error toast, and saves already made stay in place. taskTitle is set in
 * release and read by the later steps, so they depend on it having run first.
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
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

// The amount released is higher than agreed: the owner pays the difference, then the release completes.
public class Release_Higher extends AppCompatActivity {
    private ProgressBar progressSpinner = null;
    /**
     * Sent unchanged as the payment amount, so it must already be in cents.
     */
    String diff;
    /**
     * The same difference as displayed to the user in the message text.
     */
    String diffnoDec;
    String taskId;
    /**
     * finalAmount and valuePaid are parsed as doubles in release, so both must be decimal strings.
     */
    String finalAmount;
    String valuePaid;
    String taskerId;
    String workerEmail;
    String PaypalEmail;
    /**
     * Not taken from the intent: release fills it from the Task record, and it is null before
     * that.
     */
    String taskTitle;
    /**
     * Host and script path with no scheme. readyToSend sets it as the encoded authority and adds
     * https itself.
     */
    private final String URL = "www.mailer-host.example/phpEmails/release.php";
    /**
     * Query parameter names, read by index in readyToSend: 0 recipient, 1 subject, 2 task title, 3
     * amount.
     */
    private final String[] parameters = {
            "to", "subject", "title", "amount"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.release_higher);
        TextView message = (TextView) findViewById(R.id.release_higher_message);
        progressSpinner = (ProgressBar) findViewById(R.id.release_higher_progress);
        progressSpinner.setVisibility(View.INVISIBLE);
        Intent intent = getIntent();
        diff = intent.getStringExtra("diff");
        diffnoDec = intent.getStringExtra("diffnoDec");
        taskId = intent.getStringExtra("taskId");
        finalAmount = intent.getStringExtra("finalAmount");
        valuePaid = intent.getStringExtra("valuePaid");
        taskerId = intent.getStringExtra("taskerId");
        workerEmail = intent.getStringExtra("workerEmail");
        PaypalEmail = intent.getStringExtra("PaypalEmail");

        // For example, diffnoDec "20" shows msg1 + " 20 " + msg2.
        message.setText(getString(R.string.release_higher_msg1) + " " + diffnoDec + " " + getString(R.string.release_higher_msg2));
    }

    // Pays the difference (in cents, as Release_Initial passes it) through the payment API
    public void pay(View view) {
        pause();
        SingletonRequest.getInstance(this).pay(diff, taskId, new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean paid) {
                if (paid) {
                    release();
                } else {
                    notPaid();
                }
            }
        });
    }

    // Paid: task marked Paid with its final amount, a Payments row, the admin's message, the worker mailed.
    public void release() {
        // Both values are parsed before any query, so a value that is not a number throws before
        // anything is saved.
        final Double finalAmountValue = Double.parseDouble(finalAmount);
        final Double paidAmountValue = Double.parseDouble(valuePaid);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
        query.getInBackground(taskId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject task, ParseException e) {
                if (e == null && task != null) {
                    // This is the only place taskTitle gets a value. The Payments row, the admin
                    // message and the email all read it later.
                    taskTitle = task.getString("title");
                    // The final amount is stored as a Double here, while the up-front amount was
                    // saved as a string by Payment_Initial.
                    task.put("WinOfferFinalAmount", finalAmountValue);
                    task.put("Status", "Paid");
                    task.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                ParseObject myDB = new ParseObject("Payments");
                                myDB.put("worker", taskerId);
                                myDB.put("taskOwner", ParseUser.getCurrentUser().getObjectId());
                                myDB.put("taskTitle", taskTitle);
                                myDB.put("taskId", taskId);
                                myDB.put("PaidAmount", paidAmountValue);
                                myDB.put("FinalAmount", finalAmountValue);
                                myDB.put("WorkerEmail", workerEmail);
                                myDB.put("PayPalEmail", PaypalEmail);
                                myDB.put("Refund", 0);
                                // Each row starts with no refund and status "To process".
                                myDB.put("PaymentStatus", "To process");
                                // Commission is 15% of the final amount. For 100.0,
                                // myAppCommission is 15.0 and workerCommission is 85.0.
                                Double appCommission = finalAmountValue * 0.15;
                                myDB.put("myAppCommission", appCommission);
                                myDB.put("workerCommission", finalAmountValue - appCommission);
                                myDB.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            // The admin message is sent only after the Payments
                                            // row has been saved.
                                            sendAdminMessage();
                                        } else {
                                            restore();
                                            Toast.makeText(Release_Higher.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } else {
                                restore();
                                Toast.makeText(Release_Higher.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    restore();
                    Toast.makeText(Release_Higher.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void sendAdminMessage() {
        ParseQuery<ParseObject> queryMessage = ParseQuery.getQuery("Admin");
        queryMessage.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // With no Admin records and no error, the method only calls restore: no message,
                // no email and no rating screen follow.
                if (e == null && objects.size() > 0) {
                    // One message is created per Admin record. Each successful save below triggers
                    // its own email and its own Release_Rating launch.
                    for (ParseObject object : objects) {
                        String adminID = object.getString("adminObjectId");
                        ParseObject newMessage = new ParseObject("Message");
                        newMessage.put("messageTo", taskerId);
                        newMessage.put("messageFrom", adminID);
                        // The message quotes the final amount, not the difference that was just
                        // charged.
                        newMessage.put("message", getString(R.string.release_initial_msg1) + finalAmount + getString(R.string.release_initial_msg2));
                        newMessage.put("taskTitle", taskTitle);
                        newMessage.put("taskId", taskId);
                        newMessage.put("messageType", "ReleaseHigherAmount");
                        newMessage.put("handleFrom", "Admin");
                        newMessage.put("messageNew", "Yes");
                        newMessage.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // Touch is restored before the outcome is handled, on both success
                                // and error.
                                restore();
                                if (e == null) {
                                    // The email request is only queued, so the rating screen opens
                                    // without waiting for its result.
                                    readyToSend();
                                    Intent intentRating = new Intent(getApplicationContext(), Release_Rating.class);
                                    intentRating.putExtra("taskerId", taskerId);
                                    intentRating.putExtra("taskId", taskId);
                                    startActivity(intentRating);
                                } else {
                                    Toast.makeText(Release_Higher.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                } else {
                    restore();
                    if (e != null) {
                        Toast.makeText(Release_Higher.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    public void readyToSend() {
        // Without a worker email the mail step is skipped silently, and the rest of the release
        // still completes.
        if (workerEmail == null || workerEmail.length() == 0) {
            return;
        }
        SingletonRequest mySingletonRequest = SingletonRequest.getInstance(this);
        Uri.Builder builder = new Uri.Builder();
        // appendQueryParameter percent-encodes each value, so the email address and title go into
        // the query safely.
        builder.scheme("https")
                .encodedAuthority(URL)
                .appendQueryParameter(parameters[0], workerEmail)
                .appendQueryParameter(parameters[1], "Task owner released your payment!")
                .appendQueryParameter(parameters[2], taskTitle)
                .appendQueryParameter(parameters[3], finalAmount);
        String myUrl = builder.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, myUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The server's response body is ignored; success and failure are only
                        // logged.
                        Log.d("emailTest", "works");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("emailTest", "Doesnt works");
                    }
                }
        );
        mySingletonRequest.addToRequestQueue(stringRequest);
    }

    public void notPaid() {
        restore();
        Toast.makeText(this, getString(R.string.payment_notMade), Toast.LENGTH_LONG).show();
    }

    public void pause() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }

    public void restore() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
