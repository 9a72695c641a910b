/*
 * Lets the signed-in user rate a worker for a task and leave comments, then saves the rating to
 * Parse. onCreate reads the worker and task ids from the launching Intent and blocks the screen
 * with pause(). It then loads the worker's handle and profile picture in the background and calls
 * restore() when each path ends. The rating bar listener keeps workerRating current, and save()
 * writes a "Ratings" object from that value, the comment text and both ids, then opens Post_Final
 * on success. pause() and restore() share the window's not-touchable flag and the spinner, so each
 * pause needs a matching restore.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class Release_Rating extends AppCompatActivity {

    private RatingBar ratingBar;
    /**
     * Starts at zero and changes only through the rating bar listener, so a save made without
     * touching the bar stores zero stars.
     */
    float workerRating = (float) 0;
    EditText comments;
    String taskerId;
    String taskId;
    private ProgressBar progressSpinner = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.release_rating);

        // get data from UI components
        final ImageView profilePic = (ImageView) findViewById(R.id.Release_Rating_profilePic);
        final TextView text_handle = (TextView) findViewById(R.id.Release_Rating_handle);
        ratingBar = (RatingBar) findViewById(R.id.Release_Rating_ratingBar);
        comments = (EditText) findViewById(R.id.Release_Rating_Comments);

        //get the spinner
        progressSpinner = (ProgressBar) findViewById(R.id.release_rating_progress);
        // Hidden at start; pause() shows it and restore() hides it again while background work
        // runs.
        progressSpinner.setVisibility(View.INVISIBLE); // set it as Invisible

        // Get the worker's id
        Intent intent = getIntent();
        // Both ids come from the launching Intent; taskerId drives the worker query, and both ids
        // are written into every saved rating.
        taskerId = intent.getStringExtra("taskerId");
        taskId = intent.getStringExtra("taskId");

        // pause the display and show instead the progress spinner
        pause();

        // Initialize the query
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId", taskerId);
        // The query matches on objectId, so at most one user comes back; the screen stays blocked
        // until one of the restore() calls below runs.
        query.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseUser object : objects) {

                            // Handle of the worker
                            text_handle.setText(object.getString("handle"));

                            //profile pic
                            ParseFile file = (ParseFile) object.get("profilePic");
                            // Without a stored picture there is nothing to download, so the screen
                            // is released here and the loop moves on.
                            if (file == null) {
                                restore();
                                continue;
                            }
                            file.getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] data, ParseException e) {
                                    // restore() runs whether the download succeeds or fails, so
                                    // the screen does not stay blocked; only a successful download
                                    // replaces the image.
                                    if (e == null && data != null) {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        profilePic.setImageBitmap(bitmap);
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

        addListenerOnRatingBar();
    }

    /**
     * Allows to add an OnRatingBarChangeListener to change the value
     * of the rating and save it
     */

    public void addListenerOnRatingBar() {
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                // Stores each new value, whether it was set by the user or by code, for save() to
                // read later.
                workerRating=rating;
            }
        });
    }

    public void save(final View view){

        //pause the view
        pause();

        // A new "Ratings" row is created on each call, so saving twice stores two ratings.
        ParseObject rating = new ParseObject("Ratings");
        rating.put("worker", taskerId);
        // The task owner is the current user's object id, so a user must be signed in when this
        // runs.
        rating.put("taskOwner", ParseUser.getCurrentUser().getObjectId().toString());
        rating.put("numberOfStars", workerRating);
        rating.put("comments", comments.getText().toString());
        rating.put("taskId", taskId);


        rating.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                // On failure the screen is released and the error text is shown so the user can
                // try again; on success it is released before Post_Final opens with the final
                // message passed as an extra.
                if (e != null) {
                    //restore the view
                    restore();
                    Toast.makeText(Release_Rating.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_SHORT).show();

                } else {

                    //restore the view
                    restore();

                    //go to Final page
                    Intent myIntent = new Intent(getApplicationContext(),Post_Final.class);
                    myIntent.putExtra("finalMessage",getString(R.string.release_rating_final));
                    startActivity(myIntent);

                }
            }
        });
    }

    // Block touch and show progress spinner
    public void pause(){
        // FLAG_NOT_TOUCHABLE makes the window ignore touches until restore() clears the same flag.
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

        // Hide the spinner
        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
