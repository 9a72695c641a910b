/*
 * Runs the home screen: an options menu and buttons that open the other screens, plus a polling
 * loop that keeps a promo line and two badge counts current. startTimer schedules one update() two
 * seconds ahead, and update() fires the Parse queries and then calls startTimer again. As a result
 * the work repeats about every two seconds while the screen is in front. onResume restarts the
 * loop and onPause cancels it. The badge queries run only while a Parse user is signed in, and
 * onCreate first tries to restore that user from a stored session token.
 */
package com.norvevia.jf.chop;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends AppCompatActivity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    CallbackManager callbackManager;
    ArrayList<Integer> newTaskArray;
    ArrayList<String> newMsgArray;
    TextView newMessage;
    TextView newTask;
    TextView promoMessage;
    ImageView taskCircle;
    ImageView messageCircle;
    // the one polling timer: each update() schedules the next, and a paused screen stops it
    Timer timer;

    /**
     * Returns true for the five known menu items and false for any other, after letting the
     * superclass see the item first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnVal = true;
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            // Logoff carries the register title set in onPrepareOptionsMenu. With a signed-in user
            // it asks for confirmation before opening Signup; otherwise it opens Signup directly.
            // Both paths tag the intent with Main as its origin.
            case R.id.Logoff:
                if (ParseUser.getCurrentUser() != null) {
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(getString(R.string.titleRegister))
                            .setMessage(getString(R.string.messageRegister))
                            .setPositiveButton(getString(R.string.okRegister), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getApplicationContext(), Signup.class);
                                    intent.putExtra("Came from", "Main");
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancelRegister), new DialogInterface.OnClickListener() {
                                // Cancel does nothing beyond closing the dialog.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    Intent intent = new Intent(getApplicationContext(), Signup.class);
                    intent.putExtra("Came from", "Main");
                    startActivity(intent);
                }
                break;

            case R.id.myProfile:
                Intent intent = new Intent(getApplicationContext(), Main_Profile.class);
                startActivity(intent);
                break;

            case R.id.Notifications:
                Intent intent4 = new Intent(getApplicationContext(), worker_notification.class);
                intent4.putExtra("cameFromMenu", "Main");
                startActivity(intent4);
                break;

            case R.id.Resolution:
                Intent intent3 = new Intent(getApplicationContext(), ResolutionCenter.class);
                startActivity(intent3);
                break;

            case R.id.how:
                Intent intent2 = new Intent(getApplicationContext(), How_Owner.class);
                startActivity(intent2);
                break;

            default:
                returnVal = false;
        }
        return returnVal;
    }

    public void newTask(View view) {
        Intent intent = new Intent(getApplicationContext(), Post_Type.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Has the menu rebuilt, which runs onPrepareOptionsMenu again and reapplies the Logoff
        // title.
        invalidateOptionsMenu();
        // Restarts the polling that onPause stopped; because startTimer cancels any pending timer,
        // calling it here and in onCreate still leaves only one.
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the pending one-shot task, so the timer schedules no further update() while the
        // screen is hidden.
        timer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        Double d = 7.0;
        Double dd = 500.0;

        final Integer d1 = d.intValue();
        final Integer dd1 = dd.intValue();

        Log.d("d", d1.toString());
        Log.d("dd", dd1.toString());

        newTaskArray = new ArrayList<Integer>();
        newMsgArray = new ArrayList<String>();
        promoMessage = (TextView)findViewById(R.id.Main_main_promo);
        newMessage = (TextView)findViewById(R.id.Main_messageIndicator);
        newTask = (TextView)findViewById(R.id.Main_taskIndicator);
        taskCircle = (ImageView) findViewById(R.id.Main_taskCircle);
        messageCircle= (ImageView) findViewById(R.id.Main_messageCircle);

        // Without a current user, the session token saved in private preferences is used to
        // restore one; that restore finishes in the background, so the first rounds of update()
        // may still skip the badge queries.
        if (ParseUser.getCurrentUser() == null){
            permanentDataLogin();
        }

        startTimer();
        invalidateOptionsMenu();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Always renames Logoff to the register string, whatever the sign-in state.
        MenuItem item = menu.findItem(R.id.Logoff);
        item.setTitle(getString(R.string.register));
        return super.onPrepareOptionsMenu(menu);
    }

    public void permanentDataLogin(){
        SharedPreferences sharedPreferences = getSharedPreferences("com.Chop.prefs", Context.MODE_PRIVATE);

        final String sessionTokenData = sharedPreferences.getString("sessionToken", "");
        // Asks Parse to become the stored user asynchronously; the callback ignores both the
        // result and the error, so success shows only through ParseUser.getCurrentUser() on later
        // calls.
        ParseUser.becomeInBackground(sessionTokenData, new LogInCallback() {
            @Override
            public void done(ParseUser user, ParseException e) {
            }
        });
    }

    public void myTask(View view) {
        Intent intentMyTask = new Intent(getApplicationContext(), MyTask_List.class);
        startActivity(intentMyTask);
    }

    public void messages(View view) {
        Intent intentMessages = new Intent(getApplicationContext(), Messages_List.class);
        startActivity(intentMessages);
    }

    public void workerList(View view) {
        Intent intentWorkerList = new Intent(getApplicationContext(), Worker_List.class);
        startActivity(intentWorkerList);
    }

    public void link(View view) {
        Intent intent = new Intent(getApplicationContext(), aaaaa_Payment.class);
        startActivity(intent);
    }

    /**
     * Each call replaces the previous timer with a fresh one that runs a single task after 2000
     * ms. Repetition comes from update() calling back here, not from a fixed-rate schedule, so the
     * period is two seconds plus the time update() itself takes on the main thread.
     */
    public void startTimer(){
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask update = new TimerTask() {
            @Override
            public void run() {
                // update() works on the lists that its Parse callbacks use on the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                });
            }
        };
        timer.schedule(update,2000);

    }

    /**
     * Starts up to three background queries and then reschedules itself; the callbacks arrive
     * later and touch the views and lists, so results from one round can land after the next round
     * has begun.
     */
    public void update(){

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Promo");
        query.whereEqualTo("Promo", "Yes");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // Every matching promo overwrites the text in turn, so the last object
                    // returned stays shown; no match clears the line, and an error leaves the
                    // previous text.
                    if (objects.size() > 0) {
                        for (ParseObject object : objects) {
                            promoMessage.setText(object.getString("PromoMessage"));
                        }
                    } else {
                        promoMessage.setText("");
                    }
                }
            }
        });

        // With no signed-in user, the badge lists and views are left untouched and only the promo
        // is refreshed.
        if (ParseUser.getCurrentUser() != null) {
        /////////////////// Message Count ///////////////////
        if (newMsgArray.size() != 0) {
            try {
                newMsgArray.add("1");
                newMsgArray.removeAll(newMsgArray);
            }catch(Exception e) {
            }
        }

        newTaskArray.add(1);
        if (newTaskArray.size() > 1){
            try {
            newTaskArray.removeAll(newTaskArray);
            }catch(Exception e){
            }
        }

        /////////////////// Notifications Count ////////////////////

        ParseQuery<ParseObject> queryTask = ParseQuery.getQuery("Task");
        // Counts pending items across the user's tasks through each task's newOff field.
        queryTask.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
        queryTask.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    // Rebuilds the list from this result alone, so values from earlier rounds
                    // never add up.
                    newTaskArray.removeAll(newTaskArray);
                    if (objects.size() > 0) {
                        for (ParseObject object : objects) {
                            newTaskArray.add(object.getInt("newOff"));
                        }
                    }
                    // Sums the nonzero newOff values; for tasks holding 2, 0 and 3 the badge shows
                    // 5, and a total of 0 hides both the number and its circle.
                    double newTaskone = 0;
                    for (int i = 0; i < newTaskArray.size(); i++) {
                        if (newTaskArray.get(i) != 0) {
                            newTaskone += newTaskArray.get(i);
                        }
                    }
                    if (newTaskone != 0) {
                        int myInt = (int) newTaskone;
                        newTask.setVisibility(View.VISIBLE);
                        taskCircle.setVisibility(View.VISIBLE);
                        newTask.setText(Integer.toString(myInt));
                    } else {
                        newTask.setVisibility(View.INVISIBLE);
                        taskCircle.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        ParseQuery<ParseObject> queryMsg = ParseQuery.getQuery("Message");
        // Selects messages addressed to the user that are still marked messageNew Yes; the badge
        // counts messages rather than senders, since each message adds its own messageFrom.
        queryMsg.whereEqualTo("messageTo", ParseUser.getCurrentUser().getObjectId());
        queryMsg.whereEqualTo("messageNew", "Yes");
        queryMsg.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        // The list is replaced only when the query returns something. If the list
                        // held anything, the start of update() has already emptied it, so an empty
                        // result hides the badge.
                        newMsgArray.removeAll(newMsgArray);
                        for (ParseObject object : objects) {
                            newMsgArray.add(object.getString("messageFrom"));
                        }
                    }
                    // For three unread messages the text reads 3; zero hides both the number and
                    // its circle.
                    if (newMsgArray.size() > 0) {
                        newMessage.setVisibility(View.VISIBLE);
                        messageCircle.setVisibility(View.VISIBLE);
                        newMessage.setText(Integer.toString(newMsgArray.size()));
                    } else {
                        newMessage.setVisibility(View.INVISIBLE);
                        messageCircle.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

        // Reschedules even when no user is signed in, so the loop keeps going until onPause
        // cancels it.
        startTimer();

    }
}
