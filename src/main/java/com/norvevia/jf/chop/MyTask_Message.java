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

// Send a message to an offerer

public class MyTask_Message extends AppCompatActivity {

    private final String URLMessage = "www.mailer.example/phpEmails/newMessage.php";
    private final String[] parametersMessage = new String[]{"to", "subject", "handleFrom", "message"};

    // Declare the Edit text comment
    EditText text_comments;

    // Declare the offerId, offerHandle and taskTitle
    String offerUserId;
    String offerHandle;
    String taskTitle;
    String taskId;
    String handle;
    String toEmailMessage;

    // Declare the spinning wheel
    private ProgressBar progressSpinner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Linked it to the screen layout
        setContentView(R.layout.my_task_message);

        // Instantiate the intent
        Intent intent = getIntent();
        offerUserId = intent.getStringExtra("offerUserId");
        offerHandle = intent.getStringExtra("offerHandle");
        taskTitle = intent.getStringExtra("taskTitle");
        taskId = intent.getStringExtra("taskId");

        // Here we link the screen layouts to the field on the screen
        TextView text_taskTitle = findViewById(R.id.task_message_taskTitle);
        TextView text_toWho = findViewById(R.id.task_message_toWho);
        text_comments = findViewById(R.id.task_message_message);

        // Linked the spinner carriable to the screen layout and stop it
        progressSpinner = findViewById(R.id.myTask_message_progress);
        progressSpinner.setVisibility(View.INVISIBLE);

        // Here we update the screen using the info sent by the previous page
        text_taskTitle.setText(taskTitle);
        text_toWho.setText(getString(R.string.to) + " " + offerHandle);

    }

    // Send the message
    public void send(View view) {

        // Call the function pause to stop the screen during process
        pause();

        if (text_comments.getText().toString().isEmpty()) {

            // Call the function restore to restore the screen after action
            restore();

            // Alert the user that he has to type a message
            Toast.makeText(MyTask_Message.this, getString(R.string.my_task_messages_errorMessage), Toast.LENGTH_LONG).show();

        } else {

            // Check in parse the current user handle to populate the message
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId().toString());

            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {

                    if (e == null) {

                        for (ParseObject object : objects) {

                            // Get the user handle
                            handle = object.getString("handle");

                            if ("new$!".equals(handle)) {

                                handle = ParseUser.getCurrentUser().getObjectId().toString();

                            }

                        }

                        // Here we populate the message class in Parse
                        ParseObject newMessage = new ParseObject("Message");
                        newMessage.put("messageTo", offerUserId);
                        newMessage.put("messageFrom", ParseUser.getCurrentUser().getObjectId());
                        newMessage.put("message", text_comments.getText().toString());
                        newMessage.put("taskTitle", taskTitle);
                        newMessage.put("taskId", taskId);
                        newMessage.put("messageType", "message");
                        newMessage.put("handleFrom", handle);
                        newMessage.put("messageNew", "Yes");
                        newMessage.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {

                                if (e == null) {

                                    // Call the function restore to restore the screen after action
                                    restore();

                                    // Call the function to sent email from Dooit
                                    sendMessage1();

                                    // Here we land the user to the final screen.
                                    Intent intent = new Intent(getApplicationContext(), Post_Final.class);
                                    intent.putExtra("finalMessage", getString(R.string.messageSent));
                                    startActivity(intent);

                                } else {

                                    // Call the function restore to restore the screen after action
                                    restore();

                                    // Alert the user that the submission didn't take place
                                    Toast.makeText(MyTask_Message.this, getString(R.string.errorMessage) + e.toString(), Toast.LENGTH_LONG).show();

                                }
                            }
                        });


                    } else {

                        // Call the function restore to restore the screen after action
                        restore();

                        Toast.makeText(MyTask_Message.this, getString(R.string.errorMessage) + e.toString(), Toast.LENGTH_LONG).show();

                    }

                }

            });

        }

    }

    public void pause() {

        // Set the spinner
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);

    }

    public void restore(){

        // Stop the spinner
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);

    }

    // Get the email address of the offerer and send the notification email
    public void sendMessage1() {

        // Get the email address of the offerer
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId", offerUserId);

        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {

                if (e == null) {

                    if (objects.size() > 0) {

                        for (ParseObject object : objects) {

                            toEmailMessage = object.getString("email");

                            if (toEmailMessage != null && toEmailMessage.length() > 0) {

                                sendMessage2();

                            }
                        }

                    }
                }
            }
        });


    }

    public void sendMessage2() {

        // Here we call the php file making the call with the Server
        SingletonRequest request = SingletonRequest.getInstance(this);

        // The host and path are parsed as a whole so that only the query values get encoded
        Uri.Builder builder = Uri.parse("https://" + URLMessage).buildUpon();
        builder.appendQueryParameter(parametersMessage[0], toEmailMessage)
                .appendQueryParameter(parametersMessage[1], "A Dooit user sent you a message")
                .appendQueryParameter(parametersMessage[2], handle)
                .appendQueryParameter(parametersMessage[3], text_comments.getText().toString());

        String myUrl = builder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, myUrl, new  Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // response
                Log.d("emailTest", "works");
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        request.addToRequestQueue(stringRequest);

    }
}
