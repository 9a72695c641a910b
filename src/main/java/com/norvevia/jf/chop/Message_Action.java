/*
 * Shows one received message, passed in through intent extras, and lets the user either reply to
 * it or mark it deleted. The reply button hands the same extras, minus the message id, on to
 * Message_Reply. Delete locks the window with pause(), asks for confirmation, then looks up the
 * Message row by its object id and saves its Status as "Deleted" before opening Main. Each outcome
 * of that flow ends in restore(): both dialog buttons' paths, a cancel, and each query or save
 * result.
 */
package com.norvevia.jf.chop;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.List;

public class Message_Action extends AppCompatActivity {
    /**
     * Filled from the launching intent in onCreate; an extra that was not supplied stays null.
     * messageId is read only by delete, while the others feed the display and reply().
     */
    String taskTitle, messageFrom, message, messageFromId, taskId, messageId;
    /**
     * Assigned in onCreate; pause() and restore() dereference it, so neither may run before
     * onCreate.
     */
    private ProgressBar progressSpinner = null;
@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_action);
    // Each extra is read by key; reply() forwards five of them under the same keys so
    // Message_Reply can read them the same way.
    Intent intent = getIntent();
    taskTitle = intent.getStringExtra("taskTitle");
    messageFrom = intent.getStringExtra("messageFrom");
    message = intent.getStringExtra("message");
    messageFromId = intent.getStringExtra("messageFromId");
    taskId = intent.getStringExtra("taskId");
    messageId = intent.getStringExtra("messageId");

    TextView text_task = (TextView) findViewById(R.id.Message_Reply_taskTitle);
    TextView text_from = (TextView) findViewById(R.id.Message_Reply_From);
    // The body is shown in an EditText, but edits made here are never read back: reply() forwards
    // the original message field.
    EditText text_message = (EditText) findViewById(R.id.Message_Reply_Messages);
    progressSpinner = (ProgressBar) findViewById(R.id.message_action_progress);
    // Hidden until pause() shows it during the delete flow.
    progressSpinner.setVisibility(View.INVISIBLE);

    text_from.setText(messageFrom);
    text_task.setText(taskTitle);
    text_message.setText(message);


}
    /**
     * Bound to a view click. Touch is disabled and the spinner shown before the dialog appears;
     * the dialog has its own window, so its buttons stay usable while the activity window ignores
     * touches.
     */
    public void delete(View view){
        pause();
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.warning))
                .setMessage(getString(R.string.message_msgAction))
                .setPositiveButton(getString(R.string.yeah), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ParseQuery<ParseObject> queryDelete = ParseQuery.getQuery("Message");
                        // objectId identifies a single row, so setLimit(1) matches what the query
                        // can return; an id with no match gives an empty list and nothing is
                        // saved.
                        queryDelete.whereEqualTo("objectId", messageId);
                        queryDelete.setLimit(1);
                        queryDelete.findInBackground(new FindCallback<ParseObject>() {

                            @Override
                            public void done(List<ParseObject> objects, ParseException e) {
                                //Found the message
                                if (e == null) {

                                    if (objects.size() > 0) {
                                        for (ParseObject update : objects) {
                                            // Only the Status field changes, so the row itself
                                            // stays on the server and deletion is a status change
                                            // rather than removal.
                                            update.put("Status", "Deleted");
                                            // Save in background
                                            update.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    if (e == null) {
                                                        restore();
                                                        Toast.makeText(Message_Action.this, getString(R.string.message_deleted), Toast.LENGTH_LONG).show();
                                                        // After a successful save the user is sent to Main;
                                                        // this activity is not finished here.
                                                        Intent intent = new Intent(getApplicationContext(), Main.class);
                                                        startActivity(intent);
                                                    } else {
                                                        restore();
                                                        //Something went wrong
                                                        Toast.makeText(Message_Action.this, getString(R.string.errorMessageLater) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                    }


                                                }
                                            });
                                        }
                                    }


                                } else {
                                    restore();
                                    //push a toast
                                    Toast.makeText(Message_Action.this, getString(R.string.errorMessageLater) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                }
                                restore();
                            }
                        });


                    }
                })
                .setNegativeButton(getString(R.string.message_doNotDeleted), new DialogInterface.OnClickListener() {
                    // Declining only unlocks the screen; the message is untouched.
                    public void onClick(DialogInterface dialog, int which) {
                        //Stay
                        restore();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or a touch outside cancels the dialog without either button; without
                    // this listener the window would stay untouchable with the spinner showing.
                    public void onCancel(DialogInterface dialog) {
                        restore();
                    }
                })
                .show();
    }
    /**
     * Opens Message_Reply with five of the stored extras; messageId is not passed, so the reply
     * works from the sender id and task fields.
     */
    public void reply(View view){
        Intent reply = new Intent(getApplicationContext(), Message_Reply.class);
        reply.putExtra("taskTitle", taskTitle);
        reply.putExtra("messageFrom", messageFrom);
        reply.putExtra("message", message);
        reply.putExtra("messageFromId", messageFromId);
        reply.putExtra("taskId", taskId);
        startActivity(reply);
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the activity window ignore every touch until restore() clears it,
     * which blocks repeated taps while a background call runs.
     */
    public void pause(){
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        progressSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes pause(); calling it again when already restored clears a flag that is not set and
     * hides a hidden spinner, so repeated calls change nothing.
     */
    public void restore(){

        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        );

        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
