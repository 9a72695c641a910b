/*
 * Lets the task owner confirm how much to release to the worker who won a task, then routes the
 * payment by comparing the entered amount with the agreed one. onCreate loads the Task record
 * named by the launching intent. Inside that callback it loads the worker's user record, so
 * taskerId, amountPaid, taskTitle, email and PaypalEmail are filled before next is pressed. When
 * the amounts match, next marks the task paid, messages the worker and saves a Payments row whose
 * success sends the e-mail and opens the rating screen; a lower or higher amount hands off to
 * Release_Lower or Release_Higher. pause and restore bracket each background step.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class Release_Initial extends AppCompatActivity {
    private ProgressBar progressSpinner = null;
    String taskId;
    /**
     * Agreed amount as the string stored in WinOfferAmount; next parses it with Integer.parseInt
     * and uses it as x in the comparison, and readyToSend sends it as the e-mail amount.
     */
    String amountPaid;
    String taskTitle;
    /**
     * Worker's user objectId, read from the task's WinOfferTasker field in onCreate; it selects
     * the user query and addresses the admin message and the Payments row, and is passed on to
     * every next screen.
     */
    String taskerId;
    String workerHandle;
    String email;
    String PaypalEmail;
    String WinOfferTasker;
    /**
     * Recipient address set by sendReleaseEmail just before it calls readyToSend, which reads it
     * from this field rather than from a parameter.
     */
    String toEmail;
    TextView text_agreedAmount;
    EditText text_finalAmount;
    /**
     * Holds host and path together; readyToSend passes it as the encoded authority after an https
     * scheme and appends the query parameters after it.
     */
    private final String URL = "www.mailer-host.example/phpEmails/release.php";
    /**
     * Query-parameter names in the order readyToSend uses them: index 0 recipient, 1 subject, 2
     * task title, 3 amount.
     */
    private final String[] parameters = {
            "to", "subject", "title", "amount"
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.release_initial);

        final ImageView profilePic =(ImageView) findViewById(R.id.release_initial_profilePic);
        final TextView text_handle = (TextView) findViewById(R.id.release_initial_handle);
        text_agreedAmount = (TextView) findViewById(R.id.release_initial_agreedAmount);
        text_finalAmount = (EditText) findViewById(R.id.release_initial_finalAmount);

        // Setting progress spinner
        progressSpinner = (ProgressBar) findViewById(R.id.release_initial_progress);
        // Stays hidden until pause shows it for the first database read.
        progressSpinner.setVisibility(View.INVISIBLE);

        // Get data from intent
        taskId = getIntent().getStringExtra("taskId");

        // Get data from DB
        pause();

        // Looks up the Task by objectId; if more than one record comes back, the loop keeps the
        // values of the last one.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
        query.whereEqualTo("objectId", taskId);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {

                    if (objects.size() > 0) {
                        for (ParseObject object : objects) {
                            amountPaid = object.getString("WinOfferAmount");
                            taskTitle = object.getString("title");
                            taskerId = object.getString("WinOfferTasker");
                            // A Per hour offer shows the per-hour suffix beside the agreed amount,
                            // while the editable final amount is set to the bare agreed value in
                            // both cases.
                            if (object.getString("WinOfferAmountType").equals("Per hour")) {
                                text_agreedAmount.setText(amountPaid + " " + getString(R.string.perHour));
                            } else {
                                text_agreedAmount.setText(amountPaid);
                            }
                            text_finalAmount.setText(amountPaid);
                        }
                    }

                    // Runs inside the task callback because it filters on taskerId, which is only
                    // set in the loop above.
                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                    query.whereEqualTo("objectId", taskerId);
                    query.findInBackground(new FindCallback<ParseUser>() {
                        @Override
                        public void done(List<ParseUser> objects, ParseException e) {
                            if (e == null) {
                                if (objects.size() > 0) {
                                    for (ParseObject object : objects) {
                                        workerHandle = object.getString("handle");
                                        text_handle.setText(workerHandle);
                                        email = object.getString("email");
                                        PaypalEmail = object.getString("PaypalEmail");
                                        // The picture is optional: with no profilePic the screen
                                        // is unlocked at once and the next user is processed;
                                        // otherwise the unlock waits until the download finishes,
                                        // whether it worked or not.
                                        ParseFile file = (ParseFile) object.get("profilePic");
                                        if (file == null) {
                                            restore();
                                            continue;
                                        }
                                        file.getDataInBackground(new GetDataCallback() {
                                            @Override
                                            public void done(byte[] data, ParseException e) {
                                                if ((e == null) && (data != null)) {
                                                    // decodeByteArray returns null for bytes it cannot
                                                    // decode, in which case the image view is simply
                                                    // cleared.
                                                    Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                    profilePic.setImageBitmap(b);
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
                } else {
                    // A failed task query unlocks the screen and shows the error text; the worker
                    // query is never started.
                    restore();
                    Toast.makeText(Release_Initial.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    /**
     * Compares the agreed amount x with the entered final amount y, both as whole numbers, and
     * takes exactly one of three branches: equal (save here), lower (x > y) or higher (x < y).
     */
    public void next(View view) {

        // Set progress spinner
        pause();
        // Parsed before the empty check, so amountPaid must already hold a whole-number string
        // loaded by onCreate.
        final Integer x = Integer.parseInt(amountPaid);
        // An empty entry stops here with a prompt, and the screen is unlocked again so the user
        // can type an amount.
        if (text_finalAmount.getText().toString().isEmpty()) {
            restore();
            Toast.makeText(this, getString(R.string.release_higher_needAmount), Toast.LENGTH_LONG).show();
        } else {

            // get int and log
            final Integer y = Integer.parseInt(text_finalAmount.getText().toString());
            Log.d("int x", x.toString());
            Log.d("int y", y.toString());



            // Equal amount
            if (x.equals(y)) {

                // The equal-amount branch starts three background operations at once, the task
                // update, the admin message and the Payments row; only the Payments save decides
                // whether the flow moves on.
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
                query.whereEqualTo("objectId", taskId);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {

                            if (objects.size() > 0) {
                                for (ParseObject object : objects) {
                                    // Stores the final amount as an Integer and sets Status to
                                    // Paid, the value Release_Lower checks before allowing a
                                    // release.
                                    object.put("WinOfferFinalAmount", y); // put CHOP amount on task DB
                                    object.put("Status", "Paid"); // mark task as paid
                                    object.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            // Only failures are reported here; success needs no
                                            // follow-up because navigation is driven by the
                                            // Payments save below.
                                            if (e != null) {
                                                restore();
                                                Toast.makeText(Release_Initial.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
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
                // The query has no conditions, so every Admin record gets its own Message to the
                // worker, each sent from that record's adminObjectId.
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
                                    // Message text is two string resources around the final
                                    // amount, e.g. msg1, then 150, then msg2 for y = 150.
                                    newMessage.put("message", getString(R.string.release_initial_msg1) + y.toString() + getString(R.string.release_initial_msg2));
                                    newMessage.put("taskTitle", taskTitle);
                                    newMessage.put("taskId", taskId);
                                    newMessage.put("messageType", "ReleaseFullAmount");
                                    newMessage.put("handleFrom", "Admin");
                                    newMessage.put("messageNew", "Yes");
                                    newMessage.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e != null) {
                                                restore();
                                                Toast.makeText(Release_Initial.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                });

                // Save in DB
                ParseObject myDB = new ParseObject("Payments");
                // Records both amounts for later processing; Refund is 0 because the final amount
                // equals the agreed one, and PaymentStatus starts as To process.
                myDB.put("worker", taskerId);
                myDB.put("taskOwner", ParseUser.getCurrentUser().getObjectId());
                myDB.put("taskTitle", taskTitle);
                myDB.put("taskId", taskId);
                myDB.put("PaidAmount", x);
                myDB.put("FinalAmount", y);
                myDB.put("WorkerEmail", email);
                myDB.put("PayPalEmail", PaypalEmail);
                myDB.put("Refund", 0);
                myDB.put("PaymentStatus", "To process");
                // Commission is 15% of the final amount and the worker gets the rest, e.g. y = 200
                // gives myAppCommission 30.0 and workerCommission 170.0.
                Double yy = y.doubleValue();
                Double appCommission = yy * 0.15;
                myDB.put("myAppCommission", appCommission);
                myDB.put("workerCommission", yy - appCommission);
                myDB.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // Once the payment row exists, the e-mail lookup is started without
                            // waiting for it, and the rating screen opens with the worker and task
                            // ids.
                            sendReleaseEmail();
                            restore();
                            Intent intentRating = new Intent(getApplicationContext(), Release_Rating.class);
                            intentRating.putExtra("taskerId", taskerId);
                            intentRating.putExtra("taskId", taskId);
                            startActivity(intentRating);
                        } else {
                            restore();
                            Toast.makeText(Release_Initial.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            // Unlocks the screen and hands over to Release_Lower, which performs the saves itself;
            // nothing is written to the database in this branch.
            if (x > y) {
                //refund
                restore();
                Intent intentRefund = new Intent(getApplicationContext(), Release_Lower.class);
                // The difference goes over as a decimal string, e.g. x = 100, y = 80 gives 20.0,
                // which Release_Lower shows and parses back with Double.parseDouble.
                intentRefund.putExtra("diff", Double.valueOf(x - y).toString());
                intentRefund.putExtra("taskId", taskId);
                intentRefund.putExtra("finalAmount", y.toString());
                intentRefund.putExtra("valuePaid", x.toString());
                intentRefund.putExtra("taskerId", taskerId);
                intentRefund.putExtra("workerEmail", email);
                intentRefund.putExtra("PaypalEmail", PaypalEmail);
                startActivity(intentRefund);
            }
            if (x < y) {
                // higher amount
                restore();
                Intent intentHigher = new Intent(getApplicationContext(), Release_Higher.class);

                // Difference as a double; since both amounts are whole numbers it has no
                // fractional part.
                Double diffRefund1 = y - x.doubleValue();


                Log.d("diffRefund", Double.toString(x.intValue()));
                Log.d("diffRefund", Double.toString(y.intValue()));
                Log.d("diffRefund", Double.toString(diffRefund1));
                // diff carries the difference times 100 and diffnoDec the plain value, e.g. x =
                // 100, y = 120 gives 20.0, so diff is 2000 and diffnoDec is 20.
                Integer diffRefund = diffRefund1.intValue() * 100;
                Integer diffRefundNoDec = diffRefund1.intValue();
                Log.d("diff1", diffRefund.toString());
                String diffString = diffRefund.toString();
                Log.d("diff2", diffString.toString());
                intentHigher.putExtra("diff", diffString);
                intentHigher.putExtra("diffnoDec", diffRefundNoDec.toString());
                intentHigher.putExtra("taskId", taskId);
                intentHigher.putExtra("finalAmount", y.toString());
                intentHigher.putExtra("valuePaid", x.toString());
                intentHigher.putExtra("taskerId", taskerId);
                intentHigher.putExtra("workerEmail", email);
                intentHigher.putExtra("PaypalEmail", PaypalEmail);
                startActivity(intentHigher);

            }
        }

    }

    /**
     * Re-reads the task to find the winning worker's id, then that user's email, and calls
     * readyToSend for each user with a non-empty address; errors and empty results end the chain
     * without any message to the user.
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
                                                // Each matching user overwrites this field before
                                                // readyToSend runs, which is why the send happens
                                                // inside the loop.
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
     * Queues one GET request on the shared request queue; the recipient, a fixed subject, the task
     * title and the agreed amount go in the query string, encoded by appendQueryParameter.
     */
    public void readyToSend() {

        SingletonRequest mySingletonRequest = SingletonRequest.getInstance(this);

        Uri.Builder builder = new Uri.Builder();

        builder.scheme("https")
                .encodedAuthority(URL)
                .appendQueryParameter(parameters[0], toEmail)
                .appendQueryParameter(parameters[1], "Task owner released your payment!")
                .appendQueryParameter(parameters[2], taskTitle)
                .appendQueryParameter(parameters[3], amountPaid);

        String myUrl = builder.toString();
        // Both the response and the error are only logged, so the user sees no outcome of the
        // e-mail step.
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
                        Log.d("emailTest", "Doesnt works");
                    }
                }
        );
        mySingletonRequest.addToRequestQueue(stringRequest);
    }
    /**
     * Blocks every touch on the window and shows the spinner; each path started after it has to
     * reach restore, or the screen stays locked.
     */
    public void pause() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes pause; clearing a flag that is not set changes nothing, so repeated calls, such as
     * one per worker record, leave the same state.
     */
    public void restore() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
