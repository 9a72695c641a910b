/*
 * Shows workers a list of open tasks loaded from a Parse "Task" class, filtered by type and
 * distance, and opens a task's details when a row is tapped. onCreate reads filter values from the
 * launching intent, then runs a small connectivity query; only when that returns rows does it call
 * getLoc and populate in that order. populate fills eleven parallel lists, one entry per task plus
 * a trailing placeholder row, and CustomAdapter draws each row from the same index in every list.
 * pause and restore bracket the loading so the window ignores touches while the spinner shows.
 */
package com.norvevia.jf.chop;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Worker_List extends AppCompatActivity{

    //Declare list view variables
    ListView taskListView;
    /**
     * Parallel lists: index i in each one describes the same task, so every add and clear must
     * touch all of them together or rows will mix fields from different tasks.
     */
    ArrayList<String> taskType;
    ArrayList<String> taskTitle;
    ArrayList<String> taskDescription;
    ArrayList<String> taskAmount;
    ArrayList<String> taskAmountType;
    ArrayList<String> taskId;
    ArrayList<String> taskUserId;
    ArrayList<String> taskLocationCity;
    ArrayList<String> numberOffers;
    ArrayList<String> status;
    ArrayList<ParseGeoPoint> taskGPS;
    CustomAdapter customAdapter;

    //Geo loc Main
    Double latitude;
    Double longitude;

    //Get Location from user phone
    LatLng userLocation;
    /**
     * Created in getLoc and read only inside the permission listener there.
     */
    private GPSTracker gpsTracker;

    //Max task showed
    String Type;
    Integer limit;
    /**
     * Count of real task rows in the current load, which is also the index of the placeholder row
     * appended after them.
     */
    Integer lastRow;
    /**
     * Task types to keep when filterTaskAll is "false"; replaced in onCreate by the intent extra,
     * which may be null if the extra is absent.
     */
    ArrayList<String> filterTask;
    String filterTaskAll;
    Integer filterGPSDistance;
    /**
     * Built from intent extras; 0.0 for both coordinates is treated by populate as "no worker
     * location given".
     */
    ParseGeoPoint workerGPSLocation;
    private ProgressBar progressSpinner = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.filter, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every menu item opens the filter screen, whatever item was picked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Intent intent = new Intent(getApplicationContext(), Worker_Filter.class);
        startActivity(intent);
        return true;
    }

    //onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState)

    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worker_list);


        // The spinner must be found before pause runs, since pause makes it visible.
        progressSpinner = (ProgressBar) findViewById(R.id.worker_list_progress);
        progressSpinner.setVisibility(View.INVISIBLE);
        // Blocks touches until a load finishes; restore lifts the block on each outcome of the
        // load queries except the connectivity query returning no rows.
        pause();

        //Assign Variables
        taskListView = (ListView) findViewById(R.id.Worker_List_List);
        customAdapter = new CustomAdapter();
        taskType = new ArrayList<String>();
        taskTitle = new ArrayList<String>();
        taskDescription = new ArrayList<String>();
        taskAmount= new ArrayList<String>();
        taskAmountType= new ArrayList<String>();
        taskId= new ArrayList<String>();
        taskUserId= new ArrayList<String>();
        taskLocationCity = new ArrayList<String>();
        numberOffers= new ArrayList<String>();
        status = new ArrayList<String>();
        filterTask = new ArrayList<String>();
        taskGPS = new ArrayList<ParseGeoPoint>();
        limit=0;
        lastRow=0;

        setTitle(getString(R.string.worker_list_title));

        //Get filter and location from intent
        Intent intent = getIntent();
        filterTask = intent.getStringArrayListExtra("filterTask");
        filterTaskAll = intent.getStringExtra("filterTaskAll");
        // getIntExtra returns a primitive, so this Integer is never null; a missing extra gives 0.
        filterGPSDistance = intent.getIntExtra("filterGPSDistance", 0);
        Double lat = intent.getDoubleExtra("userLocationLat", 0.0);
        Double longi = intent.getDoubleExtra("userLocationLong", 0.0);
        workerGPSLocation = new ParseGeoPoint(lat,longi);


        taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The placeholder row at index lastRow holds "last" values and is not a task, so
                // taps on it do nothing.
                if(position!=lastRow)
                {
                    Intent intent = new Intent(getApplicationContext(), Worker_Task_Detail.class);
                    intent.putExtra("taskType", taskType.get(position));
                    intent.putExtra("taskTitle", taskTitle.get(position));
                    intent.putExtra("taskDescription", taskDescription.get(position));
                    intent.putExtra("taskAmount", taskAmount.get(position));
                    intent.putExtra("taskAmountType", taskAmountType.get(position));
                    intent.putExtra("taskId", taskId.get(position));
                    intent.putExtra("taskUserId", taskUserId.get(position));
                    // Coordinates travel as strings, so the detail screen must parse them back to
                    // doubles.
                    intent.putExtra("taskGPSlat", Double.toString(taskGPS.get(position).getLatitude()));
                    intent.putExtra("taskGPSlng", Double.toString(taskGPS.get(position).getLongitude()));
                    // The task's status is passed only when it has no offers yet ("0"); with any
                    // other count, including the placeholder's "last", an empty status is sent.
                    if(numberOffers.get(position).equals("0"))
                    {
                        intent.putExtra("status", status.get(position));
                    }
                    else
                    {
                        intent.putExtra("status", "");
                    }
                    startActivity(intent);
                }
            }
        });




        // Reachability probe: any successful query that finds a row with IsConnected "Yes" counts
        // as online.
        ParseQuery<ParseObject> internetQuery = ParseQuery.getQuery("TestInternet");
        internetQuery.whereEqualTo("IsConnected", "Yes");

        internetQuery.findInBackground(
                new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            // With no error but zero rows, neither loading nor restore runs.
                            if (objects.size()>0)
                            {
                                getLoc();
                                populate();
                            }
                        } else {
                            // On a query error the touch block is lifted and the user is told
                            // there is no connection.
                            restore();
                            Toast.makeText(Worker_List.this, getString(R.string.noInternet),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    //Get location
    public void getLoc()
    {
        // A new tracker is made on every call, so each check reads a fresh location.
        gpsTracker = new GPSTracker(Worker_List.this);

        // populate reads userLocation right after this call, so it only sees a location if this
        // listener has already set it.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                        // With permission but location services off, the user is sent to the
                        // settings prompt and userLocation keeps its earlier value.
                        if (gpsTracker.canGetLocation) {
                            gpsTracker.getLocation();
                            userLocation = new LatLng (gpsTracker.getLatitude(), gpsTracker.getLongitude());
                        } else {
                            gpsTracker.showSettingsAlert();
                        }
                    }
                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(Worker_List.this, getString(R.string.post_location_needLocation),
                                Toast.LENGTH_LONG).show();
                        gpsTracker.showSettingsAlert();
                    }
                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continues straight to the system dialog without showing any explanation
                        // first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    //Populate list view
    private void populate()
    {
        // removeAll with the list itself empties it; every parallel list is cleared so a reload
        // never appends to old rows.
        taskType.removeAll(taskType);
        taskTitle.removeAll(taskTitle);
        taskDescription.removeAll(taskDescription);
        taskAmount.removeAll(taskAmount);
        taskAmountType.removeAll(taskAmountType);
        taskId.removeAll(taskId);
        taskUserId.removeAll(taskUserId);
        numberOffers.removeAll(numberOffers);
        status.removeAll(status);
        taskLocationCity.removeAll(taskLocationCity);
        taskGPS.removeAll(taskGPS);
        // Tells the adapter the data is empty so the list view does not read stale indexes while
        // the new query runs.
        customAdapter.notifyDataSetChanged();
        // The placeholder row index is recounted for the reloaded list
        lastRow = 0;

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
        // Tasks in any of these four statuses are hidden from workers.
        List<String> notIncluded = Arrays.asList("Cancel & refund", "Deleted", "Paid", "Offer accepted");
        query.whereNotContainedIn("Status", notIncluded);

        // The type filter applies only when the string is exactly "false"; null or any other value
        // shows all types.
        if (filterTaskAll!= null && filterTaskAll.equals("false"))
        {
            query.whereContainedIn("type", filterTask);
        }

        // Because filterGPSDistance is never null, this branch depends on the worker location
        // having both coordinates nonzero; the intent's distance is then used as the radius in
        // kilometres.
        if (filterGPSDistance!= null && workerGPSLocation.getLatitude() != 0.0 && workerGPSLocation.getLongitude() != 0.0)
        {
            ParseGeoPoint geoPoint = new ParseGeoPoint(workerGPSLocation.getLatitude(), workerGPSLocation.getLongitude());
            query.whereWithinKilometers("taskLocation", geoPoint, filterGPSDistance);
            Log.d("filter1", "filterapplied");
        }
        else
        {
            try {

                // Fallback radius of 150 km around the phone's location. If userLocation is still
                // null, reading latitude throws, the catch lifts the touch block and shows a
                // toast, and the query runs with no distance limit.
                if(userLocation.latitude != 0.0 ) {
                    ParseGeoPoint geoPoint = new ParseGeoPoint(userLocation.latitude, userLocation.longitude);
                    Log.d("filter2", "no filter");
                    Log.d("filter3", userLocation.toString());
                    query.whereWithinKilometers("taskLocation", geoPoint, 150);
                }
            } catch (Exception e) {
                restore();
                Toast.makeText(this, getString(R.string.worker_list_allTask),
                        Toast.LENGTH_LONG).show();
            }
        }


        query.addDescendingOrder("createdAt");
        // Each call asks for 20 more rows than the last: first load 20, after one tap on more 40,
        // and so on, always re-fetching from the newest task.
        limit=limit+20;
        query.setLimit(limit);
        query.findInBackground(
                new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            if (objects.size()>0)
                            {

                                // lastRow ends equal to objects.size(), e.g. 20 for 20 tasks,
                                // which is the index the placeholder takes below.
                                for (ParseObject object : objects) {
                                    taskType.add(object.getString("type"));
                                    taskTitle.add(object.getString("title"));
                                    taskDescription.add(object.getString("description"));
                                    taskAmount.add(object.getString("amount"));
                                    taskAmountType.add(object.getString("amountType"));
                                    taskId.add(object.getObjectId().toString());
                                    taskUserId.add(object.getString("userId"));
                                    taskLocationCity.add(object.getString("taskLocationCity"));
                                    numberOffers.add(object.getString("numberOffers"));
                                    status.add(object.getString("Status"));
                                    taskGPS.add(object.getParseGeoPoint("taskLocation"));
                                    lastRow = lastRow+1;
                                }
                                // Placeholder row added after the real tasks so the list has a
                                // final row to host the load-more button; "Task 8" gives it a
                                // valid logo and the 0,0 point keeps taskGPS the same length as
                                // the other lists.
                                taskType.add("Task 8");
                                taskAmount.add("last");
                                taskTitle.add("last");
                                taskDescription.add("last");
                                taskAmountType.add("last");
                                taskId.add("last");
                                taskLocationCity.add("last");
                                taskUserId.add("last");
                                numberOffers.add("last");
                                status.add("last");
                                ParseGeoPoint lastgeoPoint = new ParseGeoPoint(0.0, 0.0);
                                taskGPS.add(lastgeoPoint);
                                // Setting the adapter again after each load rebinds the list to
                                // the refilled lists.
                                taskListView.setAdapter(customAdapter);

                                // With no signed-in user, a dialog prompts about notifications;
                                // its button has no listener and only dismisses it.
                                if(ParseUser.getCurrentUser()==null)
                                {
                                    new AlertDialog.Builder(Worker_List.this)
                                            .setTitle(getString(R.string.notificationPromptTitle))
                                            .setMessage(getString(R.string.notificationPrompt))
                                            .setPositiveButton(getString(R.string.worker_notifications_action), null)
                                            .show();
                                }

                                restore();
                            }
                            else {
                                // No matching tasks: the user is told and sent back to Main.
                                restore();
                                if(ParseUser.getCurrentUser()==null)
                                {
                                    new AlertDialog.Builder(Worker_List.this)
                                            .setTitle(getString(R.string.notificationPromptTitle))
                                            .setMessage(getString(R.string.notificationPrompt))
                                            .setPositiveButton(getString(R.string.worker_notifications_action),null)
                                            .show();
                                }

                                Toast.makeText(Worker_List.this, (getString(R.string.worker_filter_noTaskAvailable)),
                                        Toast.LENGTH_LONG).show();

                                Intent intent = new Intent(getApplicationContext(), Main.class);
                                startActivity(intent);

                            }
                        } else {
                            // On a query error the lists stay empty from the clear above and only
                            // the touch block is lifted.
                            restore();

                        }
                    }
                });


    }

    /**
     * Click handler that takes a View argument; it reloads from scratch with the limit raised by
     * 20.
     */
    public void more(View arg0)
    {
        populate();
    }

    /**
     * Reads the outer parallel lists directly, so its row count includes the placeholder.
     */
    class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            //Based on how many position you want to list up
            return taskTitle.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns null because clicks are resolved by position against the outer lists, not
            // through the adapter's items.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A new row view is inflated on every call and the recycled view is ignored, so no
            // state carries over from a previous row.
            View v = getLayoutInflater().inflate(R.layout.custom_layout_worker, null);
            final ImageView logo = (ImageView) v.findViewById(R.id.Worker_List_taskLogo);
            final ImageView pin = (ImageView) v.findViewById(R.id.Worker_List_locationPin);
            final ImageView moreBG = (ImageView) v.findViewById(R.id.Worker_List_whiteBG);
            final ImageView taskBG = (ImageView) v.findViewById(R.id.Worker_List_BG);
            TextView text_taskTitle = (TextView) v.findViewById(R.id.Worker_List_taskTitle);
            TextView text_taskAmount = (TextView) v.findViewById(R.id.Worker_List_taskAmount);
            TextView text_taskAmountType = (TextView) v.findViewById(R.id.Worker_List_taskAmountType);
            TextView text_location = (TextView) v.findViewById(R.id.Worker_List_location);
            final Button moreBtn = (Button) v.findViewById(R.id.Worker_List_moreBtn);


            // Maps each task type string to its logo; any unrecognised type falls back to the same
            // icon as "Task 8".
            switch (taskType.get(i))
            {
                case "Task 1":
                    logo.setImageResource(R.drawable.task1t);
                    break;

                case "Task 2":
                    logo.setImageResource(R.drawable.task2t);
                    break;

                case "Task 3":
                    logo.setImageResource(R.drawable.task3t);
                    break;

                case "Task 4":
                    logo.setImageResource(R.drawable.task4t);
                    break;

                case "Task 5":
                    logo.setImageResource(R.drawable.task5t);
                    break;

                case "Task 6":
                    logo.setImageResource(R.drawable.task6t);
                    break;

                case "Task 7":
                    logo.setImageResource(R.drawable.task7t);
                    break;

                case "Task 8":
                    logo.setImageResource(R.drawable.task8t);
                    break;

                default:
                    logo.setImageResource(R.drawable.task8t);
                    break;
            }
            text_taskTitle.setText(taskTitle.get(i));
            text_taskAmount.setText("$ " + taskAmount.get(i));
            // Only the exact value "Per hour" gets a label; every other amount type shows blank.
            if (taskAmountType.get(i).equals("Per hour"))
            {
                text_taskAmountType.setText(getString(R.string.perHour));
            }
            else
            {
                text_taskAmountType.setText("");
            }
            text_location.setText(taskLocationCity.get(i));
            // The button's id is set to the row index so the check below can tell whether this is
            // the last row.
            moreBtn.setId(i);
            // The last row is the placeholder: its "last" texts are blanked and its logo, pin and
            // background hidden, leaving only the load-more controls.
            if(i==taskAmount.size()-1)
            {
                text_taskTitle.setText("");
                text_taskAmount.setText("");
                text_taskAmountType.setText("");
                text_location.setText("");
                logo.setImageResource(R.drawable.task8t);
                logo.setVisibility(v.INVISIBLE);
                pin.setVisibility(v.INVISIBLE);
                taskBG.setVisibility(v.INVISIBLE);
            }

            // The load-more button shows only on the last row, and only when the list is longer
            // than the limit. With a limit of 20 and 20 tasks, size is 21 (20 plus the placeholder) and
            // the button shows. With 15 tasks, size is 16 and it stays hidden.
            if (limit<taskAmount.size() && moreBtn.getId() == taskAmount.size()-1)
            {
                moreBG.setVisibility(View.VISIBLE);
                moreBtn.setVisibility(View.VISIBLE);
            }

            return v;
        }
    }

    //Progress bar

    public void pause()
    {
        // FLAG_NOT_TOUCHABLE makes the window pass no touches to this activity until restore
        // clears it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }

    public void restore()
    {
        // Safe to call when the flag is not set; it and the spinner are both reset each time.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
