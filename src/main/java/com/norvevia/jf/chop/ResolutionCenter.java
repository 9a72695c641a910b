/*
 * Collects a dispute report from the user, saves it to Parse as a "Resolution" object, then emails
 * it to each admin address found. onCreate fills a task dropdown from the user's "Task" rows,
 * keeping titles in one list for the adapter and object ids in spinnerTaskId at the same
 * positions. send() checks the email and message fields and saves the report. Once the save
 * succeeds it opens Main and calls sendResolutionEmail(), which looks up "Admin" rows and calls
 * readyToSend() per address. readyToSend() builds a GET URL from the shared fields and the current
 * views and queues it through SingletonRequest.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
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

import java.util.ArrayList;
import java.util.List;

public class ResolutionCenter extends AppCompatActivity {

    EditText email;
    EditText message;
    String stringEmail;
    String stringMessage;
    Spinner spinner;
    /**
     * Parallel to the adapter's title list: entry i is the id of the task shown at dropdown
     * position i, which send() relies on.
     */
    List<String> spinnerTaskId;
    private ProgressBar progressSpinner = null;
    String toEmail;
    String curUser;
    private final String URL = "www.app-mailer.example/phpEmails/resolution.php";
    /**
     * Query parameter names, read by index in readyToSend(): 0 recipient, 1 subject, 2 task title,
     * 3 contact email, 4 contact id, 5 message.
     */
    private final String[] parameters = new String[]{"to",
            "subject",
            "taskTitle",
            "contactEmail",
            "contactId",
            "message"
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.resolution_center);

        // Populate spinner

        progressSpinner = (ProgressBar) findViewById(R.id.resolution_center_progress);
        progressSpinner.setVisibility(View.INVISIBLE); // set it as Invisible

        final List<String> spinnerArray = new ArrayList<String>();
        spinnerTaskId = new ArrayList<String>();

        // The adapter wraps spinnerArray itself, so titles added later in the query callback
        // appear once the adapter is attached.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item,spinnerArray);

        //Email
        email = (EditText) findViewById(R.id.resolution_center_email);
        if(ParseUser.getCurrentUser()!=null) {
            email.setText(ParseUser.getCurrentUser().getEmail());
        }
        // Read once at creation; send() and readyToSend() read the views again, so later edits are
        // what get sent.
        stringEmail= email.getText().toString();

        // Message
        message = (EditText) findViewById(R.id.resolution_center_message);
        stringMessage = message.getText().toString();

        //populate the spinner with task of the worker;
        //pause display and show the progress spinner instead
        pause();

        if(ParseUser.getCurrentUser()!=null){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
        // Only tasks whose userId equals the current user's object id are listed.
        query.whereEqualTo("userId",ParseUser.getCurrentUser().getObjectId());
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, final ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        for (final ParseObject object : objects) {

                            spinnerArray.add(object.getString("title"));
                            spinnerTaskId.add(object.getObjectId());

                            // Runs once per task; calling it again only clears the same flag and
                            // hides the same spinner again.
                            restore();
                        }
                    } else {
                        restore();
                    }
                } else {
                    restore();
                }
                // One extra entry always closes the list: "N/A" when no task was found or the
                // query failed, otherwise the "other" label. Both lists get the same value, so
                // with two tasks positions 0 and 1 are the tasks and 2 is "other", whose stored
                // taskId is the label text.
                if (spinnerArray.size() == 0) {
                    spinnerArray.add("N/A");
                    spinnerTaskId.add("N/A");
                } else {
                    spinnerArray.add(getString(R.string.resolution_center_other));
                    spinnerTaskId.add(getString(R.string.resolution_center_other));
                }

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                Spinner sItems = (Spinner) findViewById(R.id.resolution_center_spinner);
                sItems.setAdapter(adapter);
            }
        });
        }else{
            // With no signed-in user no query runs, and the dropdown holds only "N/A".
            restore();
                spinnerArray.add("N/A");
                spinnerTaskId.add("N/A");
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner sItems = (Spinner) findViewById(R.id.resolution_center_spinner);
            sItems.setAdapter(adapter);
        }

    }

    public void send(View view){

        //get the position selected
        spinner = (Spinner) findViewById(R.id.resolution_center_spinner);
        // The spinner field is set here and read later by readyToSend(), so send() must run before
        // any email goes out.
        Integer spinnerPosition = spinner.getSelectedItemPosition();

        //get the message
        message = (EditText) findViewById(R.id.resolution_center_message);

        // The email is checked first, then the message; only when both are non-empty is a report
        // saved.
        if(email.getText().toString().isEmpty()){

            Toast.makeText(ResolutionCenter.this, getString(R.string.resolution_center_needEmail), Toast.LENGTH_LONG).show();

        }else if (message.getText().toString().isEmpty()){

            Toast.makeText(ResolutionCenter.this, getString(R.string.resolution_center_needMessage), Toast.LENGTH_LONG).show();

            }
        else {
            ParseObject resolution = new ParseObject("Resolution");

            if(ParseUser.getCurrentUser()!=null) {
                curUser = ParseUser.getCurrentUser().getObjectId();
            } else {
                // Signed-out submissions are marked with this literal instead of an object id.
                curUser = "no user";
            }

            resolution.put("submitedBy",curUser);

            resolution.put("taskTitle", spinner.getSelectedItem().toString());

            resolution.put("emailToContact",email.getText().toString());

            resolution.put("message", message.getText().toString());
            // The chosen position picks the matching id because spinnerTaskId is in the same order
            // as the dropdown titles.
            resolution.put("taskId", spinnerTaskId.get(spinnerPosition));



            resolution.saveInBackground(new SaveCallback() {
                public void done(ParseException e) {
                    if (e == null) {
                        // Main is started before the email lookup begins; the email query and
                        // request run in the background on this activity's fields and views.
                        Intent intent = new Intent(getApplicationContext(),Main.class);
                        startActivity(intent);
                        sendResolutionEmail();
                        Toast.makeText(ResolutionCenter.this, getString(R.string.resolution_center_toastMessage), Toast.LENGTH_LONG).show();
                    } else {

                        // On failure nothing is emailed and the user stays on this screen to try
                        // again.
                        Toast.makeText(ResolutionCenter.this, getString(R.string.errorMessage)+ e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

    }

//Block touch and show progress spinner
    public void pause(){
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        );

        // Show the spinner
        progressSpinner.setVisibility(View.VISIBLE);
    }


    //Release the touch and remove the progress spinner
    public void restore(){
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        );

        // hide the spinner
        progressSpinner.setVisibility(View.INVISIBLE);
    }


//Send Email with Volley library
    public void sendResolutionEmail(){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Admin");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        // Each Admin row with a non-empty resolutionEmail gets its own request:
                        // toEmail is overwritten before each readyToSend() call, and readyToSend()
                        // reads it at once, so each URL carries its own address.
                        for (ParseObject object : objects) {

                            toEmail = object.getString("resolutionEmail");
                            if(toEmail.length()>0){

                                readyToSend();
                            }


                        }
                    }
                }
            }
        });
    }

    public void readyToSend(){
        SingletonRequest request = SingletonRequest.getInstance(this);

        // Host and path are parsed, so the query parameters stay encoded
        Uri.Builder builder = Uri.parse("https://" + URL).buildUpon();

        // Same fallback as send(): the literal "no user" when nobody is signed in.
        if(ParseUser.getCurrentUser()!=null) {
            curUser = ParseUser.getCurrentUser().getObjectId();
        } else {
            curUser = "no user";
        }

        // appendQueryParameter encodes each value, so spaces and symbols in the message or task
        // title do not break the URL.
        builder.appendQueryParameter(parameters[0], toEmail)
                .appendQueryParameter(parameters[1], "New Resolution submission")
                .appendQueryParameter(parameters[2], spinner.getSelectedItem().toString())
                .appendQueryParameter(parameters[3], email.getText().toString())
                .appendQueryParameter(parameters[4], curUser)
                .appendQueryParameter(parameters[5], message.getText().toString());

        String s = builder.toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, s,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                                Log.d("emailTest","works");
                    }
                },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("emailTest","erreur");

            }

        });
        // The request goes to the queue held by SingletonRequest; the listeners only log the
        // outcome, so the user sees no result of the email.
        request.addToRequestQueue(stringRequest);
    }
}
