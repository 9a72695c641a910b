/*
 * Collects the PayPal email for the signed-in worker, prefilled with their account email, and
 * stores it as PaypalEmail on their Parse user record. save checks the entered text against an
 * address pattern and locks the screen with pause. It then re-fetches the current user by
 * objectId, writes the field and saves it, opening worker_notification on success. Every outcome
 * calls restore, so the window accepts touches again.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class Worker_PaymentInfo extends AppCompatActivity {
    EditText userEmailText;
    String userEmail;
    // Progress spinner during processing
    private ProgressBar progressSpinner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worker_payment_info);

        userEmailText = (EditText)findViewById(R.id.worker_Payment_Email);
        // Progress Spinner Initiation:
        progressSpinner = (ProgressBar)findViewById(R.id.worker_payment_info_progress);
        progressSpinner.setVisibility(View.INVISIBLE);

        // With no session, the field stays empty and userEmail stays null, so the log below prints
        // "null".
        if (ParseUser.getCurrentUser() != null) {
            // Get user email
            userEmail = ParseUser.getCurrentUser().getEmail();
            userEmailText.setText(userEmail);
            Log.d("email1", String.valueOf(userEmail));
        }
        Log.d("email2", String.valueOf(userEmail));
    } // End onCreate

    // Button save
    public void save (View view) {
        pause();
        String emailPattern = "[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+";
        // Surrounding spaces are trimmed before matching, and the trimmed value is what gets
        // saved.
        String emailString = userEmailText.getText().toString().trim();
        if (emailString.matches(emailPattern)) {
            // Save on Parse
            if (userEmailText.length() > 3) {
                Log.d("email3", "ok");
                ParseQuery<ParseUser> query = ParseUser.getQuery();
                // Queries by the user's own objectId so the field is written to the server copy of
                // the account.
                query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
                query.findInBackground(new FindCallback<ParseUser>() {
                    public void done(List<ParseUser> objects, ParseException e) {
                        if (e == null) {
                            if (objects.size() > 0) {
                                for (ParseObject object : objects) {
                                    // The trimmed, validated text is stored under the same
                                    // PaypalEmail key that Worker_Make_Offer reads.
                                    object.put("PaypalEmail", emailString);
                                    object.saveInBackground(new SaveCallback() {
                                        public void done(ParseException e) {
                                            if (e != null) {
                                                restore();
                                                Toast.makeText(Worker_PaymentInfo.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                Log.d("email4", "ok");
                                            } else {
                                                restore();
                                                Log.d("email5", "ok");
                                                // Only a successful save moves on to the
                                                // notification screen.
                                                Intent intent = new Intent(getApplicationContext(), worker_notification.class);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                }
                            } else {
                                // No matching user only unlocks the screen, with no message.
                                restore();
                            }
                        } else {
                            restore();
                            Toast.makeText(Worker_PaymentInfo.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                restore();
                Intent intent = new Intent(getApplicationContext(), Post_Final.class);
                intent.putExtra("finalMessage", getString(R.string.worker_payment_info_final));
                startActivity(intent);
            }
        } else {
            restore();
            Toast.makeText(this, getString(R.string.emailError), Toast.LENGTH_LONG).show();
        }
    } // End button save

    /**
     * Blocks touches on the window and shows the spinner while the query and save run.
     */
    public void pause() {
        // Progress spinner
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }
    /**
     * Clears the touch block set by pause and hides the spinner.
     */
    public void restore() {
        // Update the spinner
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
