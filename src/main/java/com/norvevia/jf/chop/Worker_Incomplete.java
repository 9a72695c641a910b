/*
 * Asks the current user for a handle before going on to Worker_Skills. next blocks touch and
 * rejects a blank entry without any network call. Otherwise it loads the user by objectId, stores
 * the trimmed handle and saves it. Only after that save succeeds does it launch Worker_Skills,
 * copying the task and offer extras from its own launching intent and adding the new handle. Each
 * path ends in restore.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

// The worker has no handle yet: ask for one, then go on to Worker_Skills with the offer.
public class Worker_Incomplete extends AppCompatActivity {

    EditText handle;
    private ProgressBar progressSpinner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worker_incomplete);

        handle = (EditText) findViewById(R.id.worker_incomplete_handle);
        progressSpinner = (ProgressBar) findViewById(R.id.worker_incomplete_progress);
        progressSpinner.setVisibility(View.INVISIBLE);
    }

    public void next(View view) {
        pause();
        // Trimmed, so "  ann " is saved as "ann" and all-space input counts as empty.
        final String handleString = handle.getText().toString().trim();
        if (handleString.isEmpty()) {
            restore();
            Toast.makeText(this, getString(R.string.worker_incomplete_noHandle), Toast.LENGTH_LONG).show();
        } else {
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    // An empty result with no error only calls restore, so nothing is saved and no
                    // message appears.
                    if (e == null && objects.size() > 0) {
                        for (ParseObject object : objects) {
                            object.put("handle", handleString);
                            object.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    restore();
                                    if (e == null) {
                                        // Reads the intent that started this screen, so extras
                                        // missing there are passed on as null.
                                        Intent from = getIntent();
                                        Intent intent = new Intent(getApplicationContext(), Worker_Skills.class);
                                        intent.putExtra("cameFrom", "Incomplete");
                                        // The incoming key taskType is passed on under the name
                                        // workerType.
                                        intent.putExtra("workerType", from.getStringExtra("taskType"));
                                        intent.putExtra("offer", from.getStringExtra("offer"));
                                        intent.putExtra("offerType", from.getStringExtra("offerType"));
                                        intent.putExtra("offerComments", from.getStringExtra("offerComments"));
                                        intent.putExtra("offerWhen", from.getStringExtra("offerWhen"));
                                        intent.putExtra("taskId", from.getStringExtra("taskId"));
                                        intent.putExtra("taskTitle", from.getStringExtra("taskTitle"));
                                        intent.putExtra("handle", handleString);
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(Worker_Incomplete.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    } else {
                        restore();
                        if (e != null) {
                            Toast.makeText(Worker_Incomplete.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Makes the window ignore touches and shows the spinner until restore runs.
     */
    public void pause() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }

    public void restore() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
