/*
 * Collects a worker's experience text and submits their offer on a task, then emails the task's
 * poster about it. When launched with cameFrom set to "Incomplete", onCreate loads the current
 * user's handle and profile picture into fields that save() reads later, so that load should
 * finish before save is pressed. save() chains Parse calls: it updates the user row, then reads
 * the Task and writes the next numbered offer fields and counters, then saves the Task. Only after
 * that second save succeeds does it start the email chain and open Worker_PaymentInfo. The email
 * chain looks up the task owner's address and sends a GET request whose query parameters carry the
 * offer details. pause() and restore() block and unblock touch input around the background work.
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
import android.widget.ProgressBar;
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

public class Worker_Skills extends AppCompatActivity {

    /**
     * Offer details arrive as intent extras; handle is replaced by the value loaded in onCreate,
     * and ownerId is set during the email lookup. All of these fields are shared with the
     * background callbacks.
     */
    String handle, workerType, offer, offerType, offerComments, offerWhen, taskId, taskTitle, ownerId, cameFrom;
    EditText workerSkills;
    Bitmap profilePic;
    private ProgressBar progressSpinner = null;

    /**
     * Holds host and path without a scheme, because readyToSend passes it to encodedAuthority and
     * adds the https scheme there.
     */
    private final String URL = "www.taskmail.example/phpEmails/newOffer.php"; // php file to send email to poster
    /**
     * Each key's index is used by position in readyToSend, so reordering this array changes which
     * value each key receives.
     */
    private final String[] parameters = new String [] {"to", "subject", "title", "amount", "taskerUsername", "doneWhen"};
    // keys for php email sending
    String toEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worker_skills);

        Intent intent = getIntent();
        workerType = intent.getStringExtra("workerType");
        offer = intent.getStringExtra("offer");
        offerType = intent.getStringExtra("offerType");
        offerComments = intent.getStringExtra("offerComments");
        offerWhen = intent.getStringExtra("offerWhen");
        cameFrom = intent.getStringExtra("cameFrom");
        taskId = intent.getStringExtra("taskId"); // task id of task
        taskTitle = intent.getStringExtra("taskTitle");
        handle = intent.getStringExtra("handle");

        workerSkills = (EditText) findViewById(R.id.Worker_Skills_comment);
        progressSpinner = (ProgressBar)findViewById(R.id.worker_skills_progress);
        progressSpinner.setVisibility(View.INVISIBLE);

        // Only the "Incomplete" path loads anything; cameFrom must be present in the intent, or
        // the equals call fails.
        if (cameFrom.equals("Incomplete")){ // first time setting up new worker profile
            // Every branch of the query below ends in restore(), so the touch block is always
            // lifted once loading finishes or fails.
            pause();
            // query every object id that corresponds with the current username logged in
            ParseQuery <ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<ParseUser>() {@Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) { // everything good?
                    if (objects.size() > 0) { // at least one row is return?
                        for (ParseObject object : objects) { // yes
                            // Overwrites the handle passed in the intent with the one stored on
                            // the user row; save() writes this value into the offer.
                            handle = object.getString("handle"); // get handle
                            // get profile picture
                            ParseFile posterProfilePic = (ParseFile) object.get("profilePic");
                            // With no stored picture, profilePic stays null and the offer is later
                            // saved without a picture field.
                            if (posterProfilePic == null) {
                                restore();
                                continue;
                            }
                            posterProfilePic.getDataInBackground(new GetDataCallback() {
                                public void done(byte[] data, ParseException e) {
                                    if (e == null && data != null) {
                                        profilePic = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        restore();
                                    } else {
                                        restore();
                                    }
                                }
                            });
                        }
                    }else{
                        restore(); // current user not found
                    }
                } else {
                    restore();  // can't reach Parse
                }
            }
            });
        }
    }

    // activates when save button is pressed
    public void save(View view){
        // Touches stay blocked until a restore() call at the end of the chain below.
        pause();
        if (cameFrom.equals("Incomplete")){ // first time creating worker profile
            // query every object id that corresponds with the current username logged in
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null) { // everything good?
                        if (objects.size() > 0) { // at least one row is return?
                            for (ParseObject object : objects) { // yes

                                // Both branches store the field text as it stands, so empty input
                                // is saved as an empty Experience value.
                                if (workerSkills.getText().toString().isEmpty()){
                                    object.put("Experience", "");
                                } else {
                                    object.put("Experience", workerSkills.getText().toString()); // update worker's experience
                                }

                                // Resets the worker's rating counter and payout email on the user
                                // row as part of this first save.
                                object.put("numberOfRatings", 0); // intialise number of ratings
                                object.put("PaypalEmail", ""); // intialise paypal email


                                // The task offer is written only after this user save succeeds; a
                                // failure stops the chain with a toast.
                                object.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null){
                                            // save to database then continue
                                            ParseQuery<ParseObject> query = ParseQuery.getQuery("Task"); // select Task class
                                            // Loads the Task row whose objectId is the taskId
                                            // passed in the intent.
                                            query.getInBackground(taskId, new GetCallback<ParseObject>() {
                                                public void done(ParseObject saveOffers, ParseException e) {
                                                    if (e == null && saveOffers != null) {
                                                        String nbOffers = saveOffers.getString("numberOffers");
                                                        // numberOffers is stored as a decimal string; "2"
                                                        // parses to 2 and increments to 3, so this offer
                                                        // fills the offer3 fields.
                                                        Integer numberOffers = Integer.parseInt(nbOffers);
                                                        numberOffers++; // find the offer slot available in parse.com

                                                        // new offers system
                                                        Integer nbOff = saveOffers.getInt("newOff");
                                                        // newOff is a separate integer counter that goes up
                                                        // by one for each submitted offer.
                                                        Integer newOff = nbOff + 1;
                                                        // ^for the incoming offers green flashing line

                                                        saveOffers.put ("offer" + numberOffers + "Amount", offer); // add offer amount to parse.com
                                                        // Every offer field key is built from the slot
                                                        // number; for slot 3 they read offer3Amount,
                                                        // offer3AmountType, offer3Handle and so on.
                                                        saveOffers.put ("offer" + numberOffers + "AmountType", offerType); // add offer amount type to parse.com
                                                        saveOffers.put ("offer" + numberOffers + "Handle", handle); // add handle to parse.com
                                                        saveOffers.put ("offer" + numberOffers + "Email", ParseUser.getCurrentUser().getEmail().toString()); // add email to parse.com
                                                        saveOffers.put ("offer" + numberOffers + "UserId", ParseUser.getCurrentUser().getObjectId().toString()); // add user id to parse.com
                                                        saveOffers.put ("offer" + numberOffers + "Comment", offerComments); // add offer comments to parse.com
                                                        saveOffers.put ("offer" + numberOffers + "When", offerWhen); // add when work is can be completed to parse.com

                                                        if (profilePic != null) { // the offer goes without a picture when none could be loaded
                                                            // convert the bitmap to byte array
                                                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                            // PNG is lossless, so the quality argument of 100
                                                            // has no effect on the output bytes.
                                                            profilePic.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                                            byte[] byteArray = stream.toByteArray();

                                                            // Create the ParseFile
                                                            ParseFile file = new ParseFile("offerPic.png", byteArray);

                                                            // add profile pic to parse.com
                                                            saveOffers.put ("offer" + numberOffers + "ProfilePic", file);
                                                        }

                                                        // The status reads "1 offer received" for the first
                                                        // offer and "3 offers received" for the third.
                                                        if (numberOffers == 1) { // change status to display number of offers
                                                            saveOffers.put("Status", numberOffers + " offer received");
                                                        } else {
                                                            saveOffers.put("Status", numberOffers + " offers received");
                                                        }

                                                        // Written back as a string, in the same form that
                                                        // parseInt reads on the next offer.
                                                        saveOffers.put("numberOffers", Integer.toString(numberOffers)); // increase number of offers

                                                        // new offers system
                                                        saveOffers.put("newOff", newOff);
                                                        // ^for the incoming offers green flashing line

                                                        // after it has been saved and updated in database
                                                        saveOffers.saveInBackground(new SaveCallback() {
                                                            @Override
                                                            public void done(ParseException e) {
                                                                // sendEmail only starts background queries, so the
                                                                // touch block is lifted and the payment screen opens
                                                                // without waiting for the email.
                                                                if (e == null){
                                                                    sendEmail(); // send email to task poster that someone send them an offer
                                                                    restore();
                                                                    Intent intent = new Intent(getApplicationContext(), Worker_PaymentInfo.class);
                                                                    startActivity(intent);

                                                                } else {
                                                                    restore();
                                                                    Toast.makeText(Worker_Skills.this,
                                                                            getString(R.string.errorMessage) +
                                                                                    e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        });

                                                    } else { // displays error message
                                                        restore();
                                                        Toast.makeText(Worker_Skills.this,
                                                                getString(R.string.errorMessage) +
                                                                        e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                                    }
                                                }

                                            }); // end of parse offer saving
                                        }
                                        else {
                                            // problem with saving
                                            restore();
                                            Toast.makeText(Worker_Skills.this,
                                                    getString(R.string.errorMessage) +
                                                            e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        } else {
                            restore(); // current user not found
                        }
                    } else {
                        restore();
                        Toast.makeText(Worker_Skills.this,
                                getString(R.string.errorMessage) +
                                        e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    // send email to task poster once an offer has been made
    public void sendEmail(){
        // Reads the Task again by objectId to get the poster's userId for the email lookup.
        ParseQuery<ParseObject> queryOwnerId = ParseQuery.getQuery("Task");
        queryOwnerId.whereEqualTo("objectId", taskId);
        queryOwnerId.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null){
                    if (objects.size() > 0) {
                        for (ParseObject object : objects) {
                            ownerId = object.getString("userId");

                            // An empty owner id skips the user lookup, so no email is sent.
                            if (ownerId.length() > 0) {
                                ParseQuery<ParseUser> queryToEmail = ParseUser.getQuery();
                                queryToEmail.whereEqualTo("objectId", ownerId);
                                queryToEmail.findInBackground(new FindCallback<ParseUser>() {
                                    @Override
                                    public void done(List<ParseUser> objects, ParseException e) {
                                        if (e == null) {
                                            if (objects.size() > 0) {
                                                for (ParseObject object : objects) {
                                                    // Stored in the field because readyToSend reads
                                                    // toEmail instead of taking a parameter.
                                                    toEmail = object.getString("email");

                                                    Log.d("emailTest-ownerid", ownerId);
                                                    Log.d("emailTest-toemail", String.valueOf(toEmail));

                                                    // Only a non-empty address moves on to sending;
                                                    // otherwise the chain just logs and stops.
                                                    if (toEmail != null && toEmail.length() > 0){
                                                        readyToSend();
                                                    } else {
                                                        Log.d("emailTest", "no email");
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
            }
        });

    }

    /**
     * Builds the email request from the fields filled earlier in the offer flow and queues it
     * through SingletonRequest.
     */
    public void readyToSend(){
        Log.d("emailTest", "ready to send");
        final SingletonRequest request = SingletonRequest.getInstance(this); // make new SingletonRequest
        Uri.Builder builder = new Uri.Builder();

        // For an hourly offer the unit is added straight onto the amount field, so "20" becomes
        // "20Per hour".
        if (offerType.equals("Per hour")) {
            offer = offer + "Per hour";
        }

        builder // append all the keys and values
                .scheme("https")
                .encodedAuthority(URL)
                .appendQueryParameter(parameters[0], toEmail)
                .appendQueryParameter(parameters[1], "New offer")
                .appendQueryParameter(parameters[2], taskTitle)
                .appendQueryParameter(parameters[3], offer)
                .appendQueryParameter(parameters[4], handle)
                .appendQueryParameter(parameters[5], offerWhen);

        String builtUrl = builder.toString(); // convert url to string

        // request the url and prepare for response
        StringRequest stringRequest = new StringRequest(Request.Method.GET, builtUrl,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                       Log.d("emailTest", "works");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("emailTest", "error");
                    }
                }
        );
        request.addToRequestQueue(stringRequest); // send email
    }
    
    /**
     * Blocks all touches on the window and shows the spinner until restore() is called.
     */
    public void pause(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the not-touchable flag and hides the spinner; calling it more than once is harmless.
     */
    public void restore(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);

    }
}
