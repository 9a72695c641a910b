/*
 * Lets a worker write a message to a task's owner, store it as a Parse "Message" record and then
 * mail it out. send() checks the text and the login, looks up the sender's handle, saves the
 * record, and only after a successful save calls sendMessage1() and opens the confirmation screen.
 * sendMessage1() looks up the owner's email address by taskUserId and hands over to
 * sendMessage2(), which puts the address, handle and message text into a GET request on the Volley
 * queue from SingletonRequest. handle and toEmailMessage are fields set by earlier callbacks and
 * read by later steps, so the calls must run in that order.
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

public class Worker_Task_Message extends AppCompatActivity {

    String taskType;
    String taskTitle;
    String taskDescription;
    String taskAmount;
    String taskAmountType;
    String taskId;
    /**
     * Owner of the task: stored as messageTo and used to look up the email address.
     */
    String taskUserId;

    TextView text_message;

    /**
     * Filled by the query callbacks, handle in send() and toEmailMessage in sendMessage1();
     * sendMessage2() reads both.
     */
    String toEmailMessage;
    String handle;

    private ProgressBar progressSpinner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worker_task_message);

        //recoit les données envoyé par l'activité precedente
        Intent intent = getIntent();
        taskType = intent.getStringExtra("taskType");
        taskTitle = intent.getStringExtra("taskTitle");
        taskDescription = intent.getStringExtra("taskDescription");
        taskAmount = intent.getStringExtra("taskAmount");
        taskAmountType = intent.getStringExtra("taskAmountType");
        taskId = intent.getStringExtra("taskId");
        taskUserId = intent.getStringExtra("taskUserId");

        text_message = (TextView) findViewById(R.id.Worker_Task_Message_message);

        progressSpinner = (ProgressBar) findViewById(R.id.worker_task_message_progress);
        progressSpinner.setVisibility(View.INVISIBLE);
    }

    ///////
    // Bouton
    /////

    //envoi le message
    public void send(View view){

        // Touches are blocked before validation, so each branch below, including the two early
        // rejections, has to call restore().
        pause();

        //vérifie que le message soit remplis et que l'utilisateur soit connecté
        if(text_message.getText().toString().isEmpty()){
            restore();
            Toast.makeText(this, getString(R.string.worker_task_message_noMessage), Toast.LENGTH_LONG).show();
        }else if(ParseUser.getCurrentUser() == null){
            restore();
            Toast.makeText(this, getString(R.string.worker_task_notConnected), Toast.LENGTH_LONG).show();
        }else {
            //récupere le handle d'utilisateur pour envoyer l'email
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            // Fetches the logged-in user's own record to read its handle field.
            query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null) {
                        if (objects.size() > 0) {
                            for (ParseObject object : objects) {
                                handle = object.getString("handle");

                                //si le handle vaut "new$!", l'objectId est utilisé comme handle
                                if (handle.equals("new$!") ){
                                    handle = ParseUser.getCurrentUser().getObjectId().toString();
                                }

                                //créer un nouveau message dans la db (message to, message from, message etc..)
                                ParseObject newMessage = new ParseObject("Message");
                                // messageFrom is the sender's object id, while handleFrom carries
                                // the handle chosen above, which equals that id only in the
                                // placeholder case.
                                newMessage.put("messageTo", taskUserId);
                                newMessage.put("messageFrom", ParseUser.getCurrentUser().getObjectId().toString());
                                newMessage.put("message", text_message.getText().toString());
                                newMessage.put("taskTitle", taskTitle);
                                newMessage.put("taskId", taskId);
                                newMessage.put("messageType", "message");
                                newMessage.put("messageNew", "Yes");
                                newMessage.put("handleFrom", handle);
                                // The email and the confirmation screen depend on this save
                                // succeeding; a failure only shows a toast with the error text.
                                newMessage.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            // restore() runs before leaving, so the window is
                                            // touchable again if the user comes back to this
                                            // screen.
                                            restore();

                                            //envoi le message par email
                                            sendMessage1();

                                            //vers la nouvelle activité pour confirmé
                                            Intent intent = new Intent(getApplicationContext(), Post_Final.class);
                                            intent.putExtra("finalMessage", "Your message has been sent !");
                                            startActivity(intent);
                                        } else {
                                            restore();
                                            Toast.makeText(Worker_Task_Message.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        } else {
                            // The user record was not found: the screen is released with nothing
                            // saved and no toast.
                            restore();
                        }
                    } else {
                        restore();
                        // The query failed: the screen is released and the error text is shown.
                        Toast.makeText(Worker_Task_Message.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Same touch blocking as on the detail screen: the window ignores input until restore() clears
     * the flag.
     */
    public void pause(){
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);

    }

    public void restore(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }

    public void sendMessage1(){
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Looks up the task owner; the email goes out only when that user has a non-empty email
        // field.
        query.whereEqualTo("objectId", taskUserId);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseObject object : objects) {
                            toEmailMessage = object.getString("email");
                            if(toEmailMessage != null && toEmailMessage.length() > 0){
                                sendMessage2();
                            }
                        }
                    }
                }
            }
        });
    }

    //debut de l'envoi d'email
    private final String URLMessage = "www.tasks.example/phpEmails/newMessage.php";

    /**
     * Parameter names in order: recipient address, subject, sender handle, message body, matched
     * by index in sendMessage2.
     */
    private final String[] parametersMessage = {"to","subject", "handleFrom", "message"};


    public void sendMessage2(){
        SingletonRequest singletonRequest = SingletonRequest.getInstance(this);
        //PARAMETERES

        Uri.Builder builderBis = new Uri.Builder();
        // encodedAuthority takes the host-and-path string unchanged, while appendQueryParameter
        // percent-encodes each value, so spaces, & or = stay inside their own parameter; e.g. "hi
        // & bye" is sent as hi%20%26%20bye.
        builderBis.scheme("https")
                .encodedAuthority(URLMessage)
                .appendQueryParameter(parametersMessage[0], toEmailMessage)
                .appendQueryParameter(parametersMessage[1], "A Dooit user sent you a message")
                .appendQueryParameter(parametersMessage[2], handle)
                .appendQueryParameter(parametersMessage[3], text_message.getText().toString());
        String myUrlBis = builderBis.toString();


        StringRequest string_requestBis = new StringRequest(StringRequest.Method.GET, myUrlBis, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("emailTest", "works");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // The request goes on the queue from SingletonRequest.getInstance; a reply is only logged.
        singletonRequest.addToRequestQueue(string_requestBis);
    }
}
