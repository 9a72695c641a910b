/*
 * Shows and edits the current user's profile: handle, name, and cell, home and ext numbers.
 * onCreate calls pause, loads the user's record by objectId and fills the fields. save fetches the
 * same record again, copies the fields back into it and saves it. The marker "new$!" is handled in
 * both directions: loading leaves the handle field blank for it, and saving a blank handle stores
 * it. Every background path ends in restore, so each pause is matched by exactly one restore.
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

public class Main_Profile extends AppCompatActivity {

    EditText handle;
    EditText name;
    EditText cell;
    EditText home;
    EditText ext;
    private ProgressBar progressSpinner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_profile);

        handle = (EditText) findViewById(R.id.main_profile_handle);
        name = (EditText) findViewById(R.id.main_profile_name);
        cell = (EditText) findViewById(R.id.main_profile_cell);
        home = (EditText) findViewById(R.id.main_profile_home);
        ext = (EditText) findViewById(R.id.main_profile_ext);
        progressSpinner = (ProgressBar) findViewById(R.id.main_profile_progress);
        progressSpinner.setVisibility(View.INVISIBLE);

        // Blocks touch while the fields load, so nothing can be edited or saved before the stored
        // values arrive.
        pause();

        // Load the user's handle ("new$!" means not chosen yet) and contact details

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Matching on objectId gives at most one user, so the loop below runs once or not at all.
        query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    for (ParseObject object : objects) {
                        if (!"new$!".equals(object.getString("handle"))) {
                            handle.setText(object.getString("handle"));
                        }
                        name.setText(object.getString("name"));
                        cell.setText(object.getString("cell"));
                        home.setText(object.getString("home"));
                        ext.setText(object.getString("ext"));
                    }
                }
                // Runs on both success and failure. A failed load leaves the fields empty and
                // shows no message.
                restore();
            }
        });
    }

    public void save(View view) {
        pause();

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                // An empty result with no error only calls restore, so the save silently does
                // nothing.
                if (e == null && objects.size() > 0) {
                    for (ParseObject object : objects) {
                        // The handle is trimmed, so "  jo " is stored as "jo" and "   " becomes
                        // "new$!". The other four fields are stored exactly as typed.
                        if (handle.getText().toString().trim().isEmpty()) {
                            object.put("handle", "new$!");
                        } else {
                            object.put("handle", handle.getText().toString().trim());
                        }
                        object.put("name", name.getText().toString());
                        object.put("cell", cell.getText().toString());
                        object.put("home", home.getText().toString());
                        object.put("ext", ext.getText().toString());

                        object.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // Touch comes back before the toast, whether or not the save
                                // succeeded.
                                restore();
                                if (e != null) {
                                    Toast.makeText(Main_Profile.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(Main_Profile.this, getString(R.string.gotIt), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                } else {
                    restore();
                    if (e != null) {
                        Toast.makeText(Main_Profile.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Opens the worker profile screen without saving, so unsaved edits here are not stored.
     */
    public void switchProfile(View view) {
        Intent intent = new Intent(getApplicationContext(), Main_WorkerProfle.class);
        startActivity(intent);
    }

    /**
     * Makes the window ignore touches and shows the spinner. restore undoes both.
     */
    public void pause() {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }

    public void restore() {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
