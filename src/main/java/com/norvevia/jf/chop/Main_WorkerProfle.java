/*
 * Shows and edits the signed-in worker's profile: a PayPal email, an experience text, an average
 * star rating, a rated-task count and access to review comments. onCreate blocks touches with
 * pause(), then runs two separate queries. One fills the two fields from the user record; the
 * other reads the worker's Ratings, computes the figures and calls restore(). save() checks the
 * email, looks up the user record again, writes both fields and saves it, restoring the window
 * when a save finishes or a step fails. pause() and restore() share the window flag and the
 * spinner, so each path that pauses needs a matching restore.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

public class Main_WorkerProfle extends AppCompatActivity {

    EditText paypalEmail;
    EditText skills;
    /**
     * Nonzero star values from Ratings; its size is the task count shown.
     */
    ArrayList<Integer> starsArray;
    /**
     * Non-empty comments from Ratings, newest first; passed whole to the comment list screen.
     */
    ArrayList<String> commentArray;
    private ProgressBar progressSpinner = null;
    String objEmail;
    String objSkills;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_worker_profle);

        starsArray = new ArrayList<Integer>();
        commentArray = new ArrayList<String>();

        paypalEmail = (EditText) findViewById(R.id.main_worker_profile_paypal);
        skills = (EditText) findViewById(R.id.main_worker_profile_skills);
        final TextView nbRatingText = (TextView) findViewById(R.id.main_worker_profile_nbRating);
        final TextView nbtaskText = (TextView) findViewById(R.id.main_worker_profile_nbTask);
        final Button commentsBtn = (Button) findViewById(R.id.main_worker_profile_comments);
        progressSpinner = (ProgressBar)findViewById(R.id.main_worker_profile_progress);
        progressSpinner.setVisibility(View.INVISIBLE);

        // Only the Ratings callback calls restore(), so touch returns once ratings arrive even if
        // the user-record query is still pending; that query fills the fields whenever it
        // finishes.
        pause();

        // Load the saved PayPal email and experience, then the worker's ratings and comments

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseObject object : objects) {
                            objEmail = object.getString("PaypalEmail");
                            objSkills = object.getString("Experience");

                            paypalEmail.setText(objEmail);
                            skills.setText(objSkills);
                        }
                    }
                }
            }
        });

        ParseQuery<ParseObject> queryRating = ParseQuery.getQuery("Ratings");
        queryRating.whereEqualTo("worker", ParseUser.getCurrentUser().getObjectId());
        // Newest ratings first, which sets the order of commentArray.
        queryRating.addDescendingOrder("createdAt");
        queryRating.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseObject object : objects) {
                            // A zero star value is left out, so it neither lowers the average nor
                            // counts as a task.
                            if (object.getInt("numberOfStars") != 0) {
                                starsArray.add(object.getInt("numberOfStars"));
                            }

                            if (object.getString("comments").length() > 0) {
                                commentArray.add(object.getString("comments"));
                            }
                        }
                        if (commentArray.size()>0) {
                            commentsBtn.setVisibility(View.VISIBLE);
                        }
                    }

                    double sumTotal = 0;
                    for (int i = 0; i < starsArray.size(); i++) {
                        sumTotal += starsArray.get(i);
                    }
                    // Guarded mean: with stars 5, 4 and 4, the sum 13 over 3 gives 4.333; times 10
                    // is 43.33, which rounds to 43, and divided by 10 it shows 4.3 Stars and 3
                    // Tasks. With no stars both figures read 0.
                    double rating = starsArray.size() > 0 ? sumTotal / starsArray.size() : 0;
                    double roundOf1 = Math.round(rating * 10d)/10d;
                    nbRatingText.setText(Double.toString(roundOf1) + " Stars");
                    nbtaskText.setText(Integer.toString(starsArray.size()) + " Tasks");

                    restore();

                } else {
                    // On error the figures keep their layout values, and a toast shows the error
                    // text.
                    restore();

                    Toast.makeText(Main_WorkerProfle.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void viewComments(View view){

        Log.d("comment1",commentArray.toString());

        Intent intent = new Intent(getApplicationContext(), Main_WorkerComment_List.class);
        intent.putStringArrayListExtra("commentArray", commentArray);
        startActivity(intent);
    }

    public void save (View view){
        pause();

        final String emailPattern = "[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+";

        String emailString = paypalEmail.getText().toString().trim();

        // An empty field also passes, and then an empty PayPal email is stored; the check runs on
        // the trimmed text.
        if (emailString.isEmpty() || emailString.matches(emailPattern)){

            // Looks up the user record again by id; each returned record gets both fields written
            // and is saved in the background.
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null) {
                        if (objects.size() > 0) {
                            for (ParseObject object : objects) {
                                // Empty fields are stored as empty strings.
                                if (paypalEmail.getText().toString().isEmpty()){
                                    object.put("PaypalEmail","");
                                }else{
                                    object.put("PaypalEmail", paypalEmail.getText().toString());
                                }
                                if (skills.getText().toString().isEmpty()){
                                    object.put("Experience","");
                                }else{
                                    object.put("Experience", skills.getText().toString());
                                }

                                object.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        // Save Done - continue the flow
                                        if (e != null){
                                            restore();

                                            Toast.makeText(Main_WorkerProfle.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                        } else {
                                            restore();

                                            Toast.makeText(Main_WorkerProfle.this, getString(R.string.gotIt), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                    }else{
                        // A failed lookup restores touch and reports the error.
                        restore();

                        Toast.makeText(Main_WorkerProfle.this, getString(R.string.errorMessage)+e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                    }
                }
            });

        }else {
            // Invalid email: nothing is sent, touch is restored and an email error is shown.
            restore();
            
            Toast.makeText(this, getString(R.string.emailError), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens Main_Profile on top of this screen without finishing it.
     */
    public void switchProfile(View view){
        Intent intent = new Intent(getApplicationContext(), Main_Profile.class);
        startActivity(intent);

    }

    /**
     * Blocks all touches on the window and shows the spinner while a request is in flight; nothing
     * counts the calls, so one restore() undoes any number of pauses.
     */
    public void pause(){
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }
    public void restore(){
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
