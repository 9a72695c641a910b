/*
 * Shows contact details stored on a Task row: its title plus a name, cell number, land line with
 * optional extension, and email. The task id arrives as an intent extra. onCreate locks the window
 * with pause(), queries the Task by that id in the background, fills the text views from the
 * result, and unlocks with restore() whether the lookup finds a row, finds none or fails.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class Message_ContactTaskerInfo extends AppCompatActivity {
    private ProgressBar progressSpinner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_contact_tasker_info);

        // Declared final so the anonymous query callback below can write to them after onCreate
        // returns.
        final TextView task = (TextView) findViewById(R.id.message_contact_taskTitle);
        final TextView name = (TextView) findViewById(R.id.message_contact_contactName);
        final TextView cell = (TextView) findViewById(R.id.message_contact_cellNumber);
        final TextView landLine = (TextView) findViewById(R.id.message_contact_landLine);
        final TextView email = (TextView) findViewById(R.id.message_contact_email);
        progressSpinner = (ProgressBar) findViewById(R.id.message_contact_tasker_progress);
        progressSpinner.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        String taskId = intent.getStringExtra("taskId");

        // Locks the screen before the query starts; every branch of the callback calls restore().
        pause();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
        // Matching on objectId yields at most one task, so the loop below fills the views once;
        // with no match the views are left unchanged.
        query.whereEqualTo("objectId", taskId);
        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                //Found the task
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseObject tasks : objects) {
                            task.setText("Task : " + tasks.getString("title"));
                            name.setText(tasks.getString("WinOfferNametoContact"));
                            cell.setText(tasks.getString("WinOfferCelltoContact"));
                            String ext = tasks.getString("WinOfferExttoContact");
                            // A non-empty extension is appended after the land line, e.g. number
                            // 5550100 with extension 12 shows "5550100 Ext 12"; an empty extension
                            // shows the number alone.
                            if (ext.length() > 0){
                                landLine.setText(tasks.getString("WinOfferHometoContact") + " Ext " + ext);
                            }else {
                                landLine.setText(tasks.getString("WinOfferHometoContact"));
                            }
                            email.setText(tasks.getString("WinOfferEmailToContact"));
                            restore();
                        }
                    } else {
                        restore();
                    }

                } else {
                    // A failed query only unlocks the screen; no error is shown.
                    restore();

                }
            }


        });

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
}
