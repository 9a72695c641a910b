/*
 * Sends a reply to a received message: send() saves a new Message row of type Reply addressed to
 * the original sender. After the save it opens Post_Final, then sends email notices:
 * sendMessage1() looks up the sender's email and sendMessage2() calls the new-message endpoint,
 * and when the original sender is "Admin", sendEmail() reads the Admin rows and readyToSend()
 * calls the admin-message endpoint. The callbacks share state through fields: send() sets
 * handleCurrentUser before sendMessage2() reads it, and the lookups set toEmail and toEmailMessage
 * before the request builders read them. Email requests are GETs queued through SingletonRequest,
 * and their results are only logged.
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

public class Message_Reply extends AppCompatActivity {
    /**
     * Intent extras plus values the background callbacks fill in; handleCurrentUser, toEmail and
     * toEmailMessage stay null until their lookups run.
     */
    String taskTitle, messageFrom, message, messageFromId, taskId, handleCurrentUser, toEmail, toEmailMessage;
    EditText text_message;

    /**
     * Host and path with no scheme; the builders add https and pass this as an already encoded
     * authority.
     */
    private final String URL = "www.mail-service.example/phpEmails/adminMessage.php";
    /**
     * Query keys read by index in readyToSend(); reordering this array changes which value goes
     * under which key.
     */
    private final String[] parameters = {"to", "subject", "userId", "taskTitle", "taskId", "originalMsg", "replyMsg"};
    private final String URLMessage = "www.mail-service.example/phpEmails/newMessage.php";
    /**
     * Query keys read by index in sendMessage2(), so their order must match the values appended
     * there.
     */
    private final String[] parametersMessage = {"to", "subject", "handleFrom", "message"};

    private ProgressBar progressSpinner = null;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_reply);

        TextView text_handle = (TextView) findViewById(R.id.Message_reply_Handle);
        // Kept as a field because send() and both request builders read the typed text at the
        // moment they run.
        text_message = (EditText) findViewById(R.id.Message_reply_message);
        progressSpinner = (ProgressBar) findViewById(R.id.message_reply_progress);
        progressSpinner.setVisibility(View.INVISIBLE);

        // Message_Action forwards these five extras; no message id is read here.
        Intent intent = getIntent();
        taskTitle = intent.getStringExtra("taskTitle");
        messageFrom = intent.getStringExtra("messageFrom");
        message = intent.getStringExtra("message");
        messageFromId = intent.getStringExtra("messageFromId");
        taskId = intent.getStringExtra("taskId");

        text_handle.setText(messageFrom);


    }

    /**
     * Bound to a view click. An empty text box is rejected before any network call; otherwise the
     * current user is looked up again to get their handle for the new message.
     */
    public void send(View view){
        pause();
        // Only a completely empty string is rejected; text made only of spaces passes.
        if (text_message.getText().toString().isEmpty()){
            restore();
            Toast.makeText(this, getString(R.string.message_reply_noMessage), Toast.LENGTH_LONG).show();
        }else {

            ParseQuery<ParseUser> query = ParseUser.getQuery();
            // Filters by the logged-in user's own id, so at most one row comes back and the loop
            // below runs once at most.
            query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<ParseUser>() {

                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    //Found a user
                    if (e == null) {
                        if (objects.size() > 0) {
                            Log.d("adminError", "0");
                            for (ParseObject user : objects) {
                                handleCurrentUser = user.getString("handle");
                                // The literal handle "new$!" is replaced with the user's object
                                // id, so neither the stored handleFrom nor the emailed handle ever
                                // carries that value.
                                if (handleCurrentUser.equals("new$!")) {
                                    handleCurrentUser = ParseUser.getCurrentUser().getObjectId();
                                }
                                // messageTo is the original sender's id and messageFrom the
                                // current user's id, reversing the roles of the message being
                                // answered.
                                final ParseObject newMessage = new ParseObject("Message");

                                newMessage.put("messageTo", messageFromId);
                                newMessage.put("messageFrom", ParseUser.getCurrentUser().getObjectId().toString());
                                newMessage.put("message", text_message.getText().toString());
                                newMessage.put("taskTitle", taskTitle);
                                newMessage.put("taskId", taskId);
                                newMessage.put("messageType", "Reply");
                                newMessage.put("handleFrom", handleCurrentUser);
                                newMessage.put("messageNew", "Yes");


                                newMessage.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            Log.d("adminError", "1");
                                            restore();
                                            // The confirmation screen is opened before the emails
                                            // are requested; the email steps read this activity's
                                            // fields and text box, which keep their values because
                                            // this activity is not finished.
                                            Intent intent = new Intent(Message_Reply.this.getApplicationContext(), Post_Final.class);
                                            intent.putExtra("finalMessage", getString(R.string.messageSent));
                                            startActivity(intent);
                                            sendMessage1();
                                            // Only replies to a sender whose shown name is exactly
                                            // "Admin" also notify the admin address.
                                            if (messageFrom.equals("Admin")) {
                                                Log.d("adminError", "2");
                                                sendEmail();
                                            }

                                        } else {
                                            restore();
                                            //Failure
                                            Log.d("adminError", "3");
                                            Toast.makeText(Message_Reply.this, getString(R.string.errorMessage) + e.toString(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });


                            }
                        }
                    } else {
                        //Server error
                        restore();
                        Log.d("adminError", "4");
                        // A failed user lookup unlocks the screen and shows the error; no message
                        // is saved.
                        Toast.makeText(Message_Reply.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();

                    }


                }


            });
        }
    }
    public void pause(){
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        progressSpinner.setVisibility(View.VISIBLE);
    }

    public void restore(){

        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        );

        progressSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads every Admin row, and each one with a non-empty newAdminMsgEmail triggers its own
     * readyToSend() call, so two such rows mean two admin emails. A failed or empty lookup sends
     * nothing.
     */
    public void sendEmail(){
        ParseQuery<ParseObject> queryTo = ParseQuery.getQuery("Admin");


        queryTo.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                //Found a object
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseObject admin : objects) {
                            toEmail = admin.getString("newAdminMsgEmail");
                            if (toEmail.length() > 0) {
                                readyToSend();
                                Log.d("adminError", "5");
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Builds the admin-notice GET from shared fields: toEmail, taskTitle, taskId, the original
     * message and the current reply text. appendQueryParameter percent-encodes each value, so
     * spaces and symbols in the messages survive in the query string.
     */
    public void readyToSend(){
        SingletonRequest requestQueue = SingletonRequest.getInstance(this);
        Uri.Builder builder = new Uri.Builder();
        // Host and path are passed pre-encoded; query values stay encoded
        builder.scheme("https")
                .encodedAuthority(URL)
                .appendQueryParameter(parameters[0], toEmail)
                .appendQueryParameter(parameters[1], "New admin message")
                .appendQueryParameter(parameters[2], ParseUser.getCurrentUser().getObjectId().toString())
                .appendQueryParameter(parameters[3], taskTitle)
                .appendQueryParameter(parameters[4], taskId)
                .appendQueryParameter(parameters[5], message)
                .appendQueryParameter(parameters[6], text_message.getText().toString());
        // With URL as the authority, this yields the https scheme, that host and path, then the
        // seven key=value pairs in array order.
        String myUrl = builder.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, myUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("adminError", "6");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("adminError", "7");
                        Log.d("adminError", error.toString());
                    }
                });
        // Queued through SingletonRequest; both listeners only log, so a failed email never
        // reaches the user.
        requestQueue.addToRequestQueue(stringRequest);
    }

    /**
     * Looks up the original sender by messageFromId; each matching user with an email triggers
     * sendMessage2(). Lookup errors are ignored.
     */
    public void sendMessage1(){

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId", messageFromId);
        query.findInBackground(new FindCallback<ParseUser>() {

            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                //Found a user
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseObject user : objects) {
                            toEmailMessage = user.getString("email");
                            Log.d("emailTest", String.valueOf(toEmailMessage));
                            // A user with no email stored gets no notice.
                            if (toEmailMessage != null && toEmailMessage.length() > 0) {
                                sendMessage2();
                            }


                        }
                    }
                }


            }


        });
    }

    /**
     * Builds the new-message GET: the recipient email, a fixed subject, the handle set in send()
     * and the reply text, each percent-encoded by appendQueryParameter.
     */
    public void sendMessage2(){
        SingletonRequest requestQueue = SingletonRequest.getInstance(this);
        Uri.Builder builder = new Uri.Builder();
        // Host and path are passed pre-encoded; query values stay encoded
        builder.scheme("https")
                .encodedAuthority(URLMessage)
                .appendQueryParameter(parametersMessage[0], toEmailMessage)
                .appendQueryParameter(parametersMessage[1], "A Dooit user sent you a message")
                .appendQueryParameter(parametersMessage[2], handleCurrentUser)
                .appendQueryParameter(parametersMessage[3], text_message.getText().toString());

        String myUrl = builder.toString();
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
                });
        // The error listener is empty and success is only logged, so the outcome of this request
        // has no effect on the screen.
        requestQueue.addToRequestQueue(stringRequest);

    }
}
