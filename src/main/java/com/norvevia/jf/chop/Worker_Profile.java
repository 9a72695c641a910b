/*
 * Shows another worker's public profile: their handle from the launching intent, their average
 * star rating, how many tasks they have completed, their review comments and their profile
 * picture. Three independent Parse background queries are started in onCreate and each fills its
 * own views when it returns, so they can finish in any order. Results are collected in the
 * instance lists before being turned into text or attached to the list view. pause() blocks
 * touches before the queries start, and only the profile-picture query's callbacks call restore()
 * to lift that block.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class Worker_Profile extends AppCompatActivity {

    /**
     * Holds the decoded profile picture once the download callback has run; stays null until then.
     */
    Bitmap bitmap;
    /**
     * ratingArray collects only non-zero star counts for averaging; ratingTaskCompleted gets one
     * taskId per Ratings row, and its size is the completed-task count shown.
     */
    ArrayList<Integer> ratingArray, ratingTaskCompleted;
    /**
     * Backing list for the comment adapter; rows added here appear once the adapter is attached to
     * the list view.
     */
    ArrayList<String> workerComments;
    private ProgressBar progressSpinner = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worker_profile);

        ratingArray = new ArrayList<>();
        ratingTaskCompleted = new ArrayList<>();
        workerComments = new ArrayList<>();

        final ImageView profilePic = (ImageView)findViewById(R.id.release_initial_profilePic);
        TextView text_handle = (TextView) findViewById(R.id.release_initial_handle);
        final TextView text_rating = (TextView)findViewById(R.id.worker_profile_rating);
        final TextView text_taskCompleted = (TextView)findViewById(R.id.worker_profile_taskCompleted);

        final ListView commentList = (ListView)findViewById(R.id.worker_profile_commentList);
        progressSpinner = (ProgressBar)findViewById(R.id.worker_profile_progress);
        progressSpinner.setVisibility(View.INVISIBLE);
        // The adapter wraps workerComments itself, so filling that list in the later callback is
        // enough for its rows to show.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1, workerComments);

        Intent intent = getIntent();
        // Both extras come from the launching activity; offerUserId is the worker's objectId and
        // keys every query below.
        String offerHandle = intent.getStringExtra("offerHandle");
        final String offerUserId = intent.getStringExtra("offerUserId");

        text_handle.setText(offerHandle);

        // Touches stay blocked from here until the profile-picture query reaches one of its
        // restore() calls.
        pause();

        // find every row with objectId of the worker, then get their ratings. + calculate rating average
        ParseQuery<ParseObject> queryRating = ParseQuery.getQuery("Ratings");
        queryRating.whereEqualTo("worker", offerUserId);
        // Zero-star rows are filtered out on the server, and the loop below checks again before
        // adding.
        queryRating.whereNotEqualTo("numberOfStars", 0);
        queryRating.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseObject object : objects) {
                            if (object.getInt("numberOfStars") != 0) {
                                ratingArray.add(object.getInt("numberOfStars"));
                            }
                        }
                    }

                    double sum = 0;

                    for (int i = 0; i < ratingArray.size(); i++) {
                        sum = sum + ratingArray.get(i);
                    }

                    // With no non-zero ratings the sum stays 0, neither branch runs, and the
                    // rating label keeps its layout text.
                    if (sum != 0) { // check if worker has a rating
                        double averageRating = sum / ratingArray.size();
                        // Ratings 4, 5, 5 give sum 14 and average 4.666…; times 10 is 46.67, which
                        // rounds to 47, and dividing by 10 gives 4.7.
                        double roundOff = (double) Math.round(averageRating * 10) / 10; // round off to one decimal place

                        // The rounded average is shown with the average label before it and the
                        // star string after it; a value of 0.0 or less shows the no-rating text
                        // instead.
                        if (roundOff > 0.0) {
                            text_rating.setText(getString(R.string.worker_profile_average) + ": "
                                    + Double.toString(roundOff) + getString(R.string.worker_profile_star));

                        } else {
                            text_rating.setText(getString(R.string.worker_profile_noRating));
                        }
                    }
                }
            }
        });

        // find every row with objectId of the worker, then find how many tasks they completed
        ParseQuery<ParseObject> queryTask = ParseQuery.getQuery("Ratings");
        queryTask.whereEqualTo("worker", offerUserId);
        // Newest rows come first, so the comment list shows the most recent reviews at the top.
        queryTask.addDescendingOrder("createdAt");
        queryTask.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseObject object : objects) {
                            ratingTaskCompleted.add(object.getInt("taskId"));
                            // Rows with a blank comment still count as a completed task but add
                            // nothing to the comment list.
                            if (!object.getString("comments").isEmpty()) {
                                workerComments.add(object.getString("comments"));
                            }
                        }
                        // The adapter is attached only when at least one row came back, after the
                        // comment list has been filled.
                        commentList.setAdapter(adapter);
                    }

                    // Three Ratings rows for this worker give a size of 3, shown after the
                    // completed label; zero rows show the no-completed text.
                    if (ratingTaskCompleted.size() > 0) { // check if worker has completed any tasks
                        Integer taskDone = ratingTaskCompleted.size();
                        String taskDoneStr = taskDone.toString();
                        text_taskCompleted.setText(getString(R.string.worker_profile_completed) + " " + taskDoneStr);

                    } else {
                        text_taskCompleted.setText(getString(R.string.worker_profile_noCompleted));

                    }
                }
            }
        });

        // find the worker, then display their profile picture
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereEqualTo("objectId", offerUserId);
        userQuery.findInBackground(new FindCallback<ParseUser>() {
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        // For each matching user, a user with no picture lifts the touch block at
                        // once; otherwise the block is lifted when the picture download finishes.
                        for (ParseObject object : objects) {
                            ParseFile workerProfilePic = (ParseFile) object.get("profilePic");
                            if (workerProfilePic == null) {
                                restore();
                                continue;
                            }
                            // The image bytes load in a second background call, and decoding and
                            // display happen in its callback.
                            workerProfilePic.getDataInBackground(new GetDataCallback() {
                                public void done(byte[] data, ParseException e) {
                                    if (e == null && data != null) {
                                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                        profilePic.setImageBitmap(bitmap);
                                        restore();

                                    } else {
                                        restore();
                                    }
                                }
                            });
                        }
                    } else {
                        restore(); // can't find worker
                    }
                } else {
                    restore(); // query failed
                }
            }
        });
    }

    /**
     * Blocks every touch on the window and shows the spinner; restore() must follow or the screen
     * stays unresponsive.
     */
    public void pause(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes pause() by clearing the not-touchable flag and hiding the spinner.
     */
    public void restore(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);

    }
}
