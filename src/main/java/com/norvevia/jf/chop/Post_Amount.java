/*
 * Collects the price for a new task, then either saves the task to Parse or forwards everything to
 * sign-up. onCreate reads the task details and up to three image paths from the launching intent
 * and turns each slot into a ParseFile, using the placeholder camera bitmap when a slot has no
 * photo. For a signed-in user, next() validates the amount and saves a Task object; only after a
 * successful save does it e-mail the admin addresses and notify matching nearby workers through
 * GET requests queued on SingletonRequest. pause() and restore() bracket the background work by
 * blocking touches and showing the spinner.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Implements both listener interfaces itself, so Enter in the amount field and taps on the
 * background image are handled by this activity.
 */
public class Post_Amount extends AppCompatActivity implements View.OnKeyListener, View.OnClickListener {

    /**
     * Image file paths passed from the previous screen; a null or empty value means that slot has
     * no photo and gets the placeholder image instead.
     */
    String path1, path2, path3 = "";
    /**
     * Each is set in onCreate, one per slot, so the saved Task always carries three image files.
     */
    ParseFile file1, file2, file3;
    /**
     * Task coordinates from the intent, defaulting to 0 when absent; used for the worker distance
     * checks and passed on to sign-up.
     */
    Double latitude, longitude;
    ImageView tempCam;
    String image1_base64, image2_base64, image3_base64;
    byte[] img1, img2, img3;
    Button nextBtn;
    String taskTitle, taskDescription, taskLocationCity, taskLocationAddress, taskLocationProvince, taskLocationPostal, taskType;
    EditText taskAmount;
    /**
     * Assigned in next() only on the signed-in path; readyToSend and readyToSendNotification read
     * it later from the save callbacks, so they depend on next() having run first.
     */
    RadioButton radioButton;
    private ProgressBar progressSpinner = null;
    /**
     * Host and path together, passed to encodedAuthority so the builder keeps the slashes as
     * written.
     */
    private final String URL = "www.tasks.example/phpEmails/newTask.php";
    /**
     * Query parameter names in the order readyToSend fills them; index 0 is the recipient address.
     */
    private final String[] parameters = {"to", "subject", "title", "description", "amount", "amountType"};
    private final String URLNotification = "www.tasks.example/phpEmails/notification.php";
    private final String[] parametersNotification = {"to", "subject", "title", "description", "amount", "amountType"};
    /**
     * Scratch fields overwritten on each loop iteration in sendNewTask and notifyWorkers.
     */
    String toEmail, toWorker;
    String amountType2;
    /**
     * Distance from the task to the worker currently being checked, in kilometres, recomputed per
     * worker.
     */
    Float dist;

    /**
     * Runs from the layout's button and from Enter in the amount field. Touches and the button are
     * blocked first so a second tap cannot start a duplicate save; every branch calls restore, but
     * only the empty-amount and failed-save branches make the button clickable again.
     */
    public void next(View view) {

        //Pause user interface
        pause();

        //Disable button
        nextBtn.setClickable(false);


        //If amount field is empty
        if (taskAmount.getText().toString().isEmpty()) {
            // Empty text is the only rejected amount; any other text is stored exactly as typed,
            // as a string.
            Toast.makeText(Post_Amount.this, getString(R.string.post_amount_errorAmount), Toast.LENGTH_LONG).show();
            restore();
            nextBtn.setClickable(true);

            //If user signed up, information goes into Parse database
        } else if (ParseUser.getCurrentUser() != null) {

            //Add task details to Parse
            ParseObject myTask = new ParseObject("Task");
            myTask.put("type", taskType);
            myTask.put("title", taskTitle);
            myTask.put("description", taskDescription);
            myTask.put("amount", taskAmount.getText().toString());

            // Kept in the field because the e-mail and notification helpers read this same radio
            // button after the save finishes.
            radioButton = (RadioButton) findViewById(R.id.radio_total);

            if (radioButton.isChecked()) {
                myTask.put("amountType", "Total");
            } else {
                myTask.put("amountType", "Per hour");
            }

            // numberOffers is stored as the string "0" while newOff is stored as the number 0, so
            // the two fields have different types.
            myTask.put("numberOffers", "0");
            myTask.put("userId", ParseUser.getCurrentUser().getObjectId());
            myTask.put("userEmail", ParseUser.getCurrentUser().getEmail());
            myTask.put("Status", "New task");
            // The location comes from the static GeopointHelper.taskLocation, not from the
            // latitude and longitude extras read in onCreate.
            myTask.put("taskLocation", GeopointHelper.taskLocation);
            myTask.put("newOff", 0);
            myTask.put("paidAmountUpFront", "");
            myTask.put("taskLocationAddress", taskLocationAddress);
            myTask.put("taskLocationCity", taskLocationCity);
            myTask.put("taskLocationProvince", taskLocationProvince);
            myTask.put("taskLocationPostal", taskLocationPostal);
            myTask.put("imageFile1", file1);
            myTask.put("imageFile2", file2);
            myTask.put("imageFile3", file3);


            //Save task and go to the final screen
            myTask.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {

                    if (e == null) {
                        // Both calls only start background queries and return at once, so restore
                        // and the screen change happen before any mail is sent.
                        sendNewTask();
                        notifyWorkers();
                        restore();
                        Intent intent = new Intent(getApplicationContext(), Post_Final.class);
                        intent.putExtra("finalMessage", getString(R.string.post_amount_final));
                        startActivity(intent);

                    } else {
                        // On failure the Parse exception text is appended to the error message and
                        // the button is re-enabled so the user can retry.
                        restore();
                        nextBtn.setClickable(true);
                        Toast.makeText(Post_Amount.this, getString(R.string.errorMessage) + e.toString(), Toast.LENGTH_LONG).show();
                    }

                }
            });

            //If user didn't sign up, send information to sign up page
        } else {

            // Without a signed-in user nothing is saved here; every task detail travels to Signup,
            // with image paths rather than image bytes, plus a "Came from" marker of "Post task".
            Intent intent = new Intent(getApplicationContext(), Signup.class);
            intent.putExtra("Task selected", taskType);
            intent.putExtra("Task title", taskTitle);
            intent.putExtra("Task description", taskDescription);
            intent.putExtra("Task city", taskLocationCity);
            intent.putExtra("Task address", taskLocationAddress);
            intent.putExtra("Task province", taskLocationProvince);
            intent.putExtra("Task postal", taskLocationPostal);
            intent.putExtra("Task amount", taskAmount.getText().toString());
            intent.putExtra("image1_path", path1);
            intent.putExtra("image2_path", path2);
            intent.putExtra("image3_path", path3);
            // Coordinates go out as doubles under lat and long, the same keys onCreate reads.
            intent.putExtra("lat", latitude);
            intent.putExtra("long", longitude);

            // A local variable here, so the radioButton field stays unset on this path.
            RadioButton radioButton = (RadioButton) findViewById(R.id.radio_total);

            if (radioButton.isChecked()) {
                intent.putExtra("Task amount type", "Total");
            } else {
                intent.putExtra("Task amount type", "Per hour");
            }

            restore();

            intent.putExtra("Came from", "Post task");

            startActivity(intent);
        }
    }

    /**
     * Decodes the file at path, re-encodes it as JPEG at quality 100 and returns the bytes as
     * Base64 text; Base64.DEFAULT inserts line breaks in the output.
     */
    private String getBase64EncodedImage(String path) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        return encodedImage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_amount);

        // Hidden until pause() shows it.
        progressSpinner = (ProgressBar) findViewById(R.id.post_amount_progress);
        progressSpinner.setVisibility(View.INVISIBLE);

        taskAmount = (EditText) findViewById(R.id.post_amount_taskAmount);
        tempCam = (ImageView) findViewById(R.id.Post_Amount_tempCam);
        nextBtn = (Button) findViewById(R.id.post_amount_next);

        Intent intent = getIntent();

        taskType = intent.getStringExtra("Task selected");
        taskTitle = intent.getStringExtra("Task title");
        taskDescription = intent.getStringExtra("Task description");
        taskLocationCity = intent.getStringExtra("Task city");
        taskLocationAddress = intent.getStringExtra("Task address");
        taskLocationProvince = intent.getStringExtra("Task province");
        taskLocationPostal = intent.getStringExtra("Task postal");
        // Missing extras give 0, so the distance checks then measure from latitude 0, longitude 0.
        latitude = intent.getDoubleExtra("lat", 0);
        longitude = intent.getDoubleExtra("long", 0);
        // Built only for the log output below.
        ParseGeoPoint pp = new ParseGeoPoint(latitude, longitude);
        Log.d("qqqlat", Double.toString(latitude));
        Log.d("qqqlong", Double.toString(longitude));
        Log.d("qqqparse", pp.toString());
        path1 = intent.getStringExtra("image1_path");
        path2 = intent.getStringExtra("image2_path");
        path3 = intent.getStringExtra("image3_path");
        // All three slots follow the same rule: a non-empty path is read from disk and stored as
        // JPEG bytes, otherwise the placeholder bitmap shown in tempCam is stored as PNG bytes.
        if (path1 != null && path1.length() > 0) {
            image1_base64 = getBase64EncodedImage(path1);
            //start of image compression
            Bitmap bm = BitmapFactory.decodeFile(path1);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            img1 = baos.toByteArray();
            //end of image compression
            file1 = new ParseFile("image1.png", img1);
        } else {
            // Requires tempCam's drawable to be a BitmapDrawable, since it is cast to one to get
            // the bitmap.
            Drawable drawable = tempCam.getDrawable();
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            file1 = new ParseFile("image1.png", byteArray);
        }
        if (path2 != null && path2.length() > 0) {
            image2_base64 = getBase64EncodedImage(path2);
            //start of image compression
            Bitmap bm = BitmapFactory.decodeFile(path2);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            img2 = baos.toByteArray();
            //end of image compression

            file2 = new ParseFile("image2.png", img2);
        } else {
            Bitmap bitmap = ((BitmapDrawable) tempCam.getDrawable()).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            file2 = new ParseFile("image2.png", byteArray);
        }
        if (path3 != null && path3.length() > 0) {
            image3_base64 = getBase64EncodedImage(path3);

            //start of image compression
            Bitmap bm = BitmapFactory.decodeFile(path3);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            img3 = baos.toByteArray();
            //end of image compression
            file3 = new ParseFile("image3.png", img3);
        } else {
            Bitmap bitmap = ((BitmapDrawable) tempCam.getDrawable()).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            file3 = new ParseFile("image3.png", byteArray);
        }

        // Enter in the amount field submits the task through onKey.
        taskAmount.setOnKeyListener(this);

        // Taps on the background image dismiss the soft keyboard through onClick.
        ImageView bg = (ImageView) findViewById(R.id.main_profile_BG);
        bg.setOnClickListener(this);

    }

    //When user hits "enter" key, the next() function will launch
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down half of the press triggers next, so one press starts one save instead
        // of two.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            next(v);
        }
        // Returning false leaves the key event unconsumed, so the EditText still receives it.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.main_profile_BG) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Reads every Admin row and sends one new-task e-mail per row whose newTaskEmail is non-empty;
     * on a query error or with no rows, nothing is sent.
     */
    public void sendNewTask() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Admin");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseObject object : objects) {
                            // readyToSend reads toEmail synchronously, so each row's address is
                            // used before the next iteration overwrites it.
                            toEmail = object.getString("newTaskEmail");
                            Log.d("emailTest", toEmail);
                            if (toEmail.length()>0){
                                readyToSend();
                            }
                        }
                    }
                }
            }
        });
    }

    public void readyToSend() {

        Log.d("emailTest2", toEmail);

        String amountType;
        // Recomputes the same Total or Per hour choice that next() saved, from the radio button's
        // current state.
        if (radioButton.isChecked()){
            amountType = "Total";
        }else {
            amountType = "Per hour";
        }

        SingletonRequest request = SingletonRequest.getInstance(this);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority(URL)
                .appendQueryParameter(parameters[0], toEmail)
                .appendQueryParameter(parameters[1], "New task")
                .appendQueryParameter(parameters[2], taskTitle)
                .appendQueryParameter(parameters[3], taskDescription)
                .appendQueryParameter(parameters[4], taskAmount.getText().toString())
                .appendQueryParameter(parameters[5], amountType);
        String s = builder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, s,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("emailTest", "works");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

        request.addToRequestQueue(stringRequest);
    }

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches until restore() clears it, so every
     * pause must be matched by a restore or the screen stops responding.
     */
    public void pause() {

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }

    public void restore() {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Finds users who opted into this task type, have a currentLocation and have
     * receiveNotification set to Yes, then e-mails each one whose own maximumDistance covers the
     * task.
     */
    public void notifyWorkers() {

        // Because next() calls restore right after this returns, the touch block set here is
        // lifted almost at once; the callback's restore runs later.
        pause();
        Log.d("gpsTest", "start1");
        ParseQuery<ParseUser> query = ParseUser.getQuery();

        //Looks for workers that are interested in this task
        switch (taskType) {
            // Task types map one to one onto user flags; for example "Task 3" filters on task3
            // equal to Yes.
            case "Task 1":
                query.whereEqualTo("task1", "Yes");
                Log.d("gpsTest", "start2");
                break;
            case "Task 2":
                query.whereEqualTo("task2", "Yes");
                break;
            case "Task 3":
                query.whereEqualTo("task3", "Yes");
                break;
            case "Task 4":
                query.whereEqualTo("task4", "Yes");
                break;
            case "Task 5":
                query.whereEqualTo("task5", "Yes");
                break;
            case "Task 6":
                query.whereEqualTo("task6", "Yes");
                break;
            case "Task 7":
                query.whereEqualTo("task7", "Yes");
                break;
            case "Task 8":
                query.whereEqualTo("task8", "Yes");
                break;
            // An unrecognised task type returns before the query is run, so no worker is notified.
            default:
                query.whereEqualTo("task1", "default");
                return;
        }

        //add the condition for location


        query.whereExists("currentLocation");

        query.whereEqualTo("receiveNotification", "Yes");
        Log.d("gpsTest", "start3");

        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {

                if (e == null) {

                    if (objects.size() > 0) {

                        for (ParseObject object : objects) {

                            Log.d("gpsTest", "start4");

                            ParseGeoPoint workerGPS = object.getParseGeoPoint("currentLocation");

                            // Compared against dist in kilometres, so maximumDistance is treated
                            // as kilometres.
                            Double maxDist = object.getDouble("maximumDistance");

                            toWorker = object.getString("email");


                            float[] result = new float[1];
                            // distanceBetween writes the straight-line distance in metres into
                            // result[0].
                            Location.distanceBetween(latitude, longitude, workerGPS.getLatitude(), workerGPS.getLongitude(), result);

                            // Converts metres to kilometres; a zero distance stays zero either
                            // way. For example 2500 m becomes 2.5 km, and a worker with
                            // maximumDistance 5 qualifies because 5 - 2.5 >= 0.
                            if (result[0] != 0) {
                                dist = result[0] / 1000;
                            } else {
                                dist = result[0];
                            }

                            Log.d("distmax", maxDist.toString());
                            Log.d("dist", dist.toString());

                            // A worker exactly at their limit is still notified, since a
                            // difference of 0 passes.
                            if ((maxDist - dist) >= 0){
                                readyToSendNotification(toWorker);
                            }
                            Log.d("gpsLat1", latitude.toString());
                            Log.d("gpsLong1", longitude.toString());
                            Log.d("gpsLat2", Double.toString(workerGPS.getLatitude()));
                            Log.d("gpsLong2", Double.toString(workerGPS.getLongitude()));

                        }

                    }

                    Log.d("gpsTest", "start5");

                    // Only reached on a successful query; on an error the callback does nothing.
                    restore();


                }

            }
        });

    }

    /**
     * Same request shape as readyToSend, but sent to the notification endpoint with the given
     * worker address and the subject "New available task"; errors are only logged.
     */
    public void readyToSendNotification(String toWorker) {

        SingletonRequest request = SingletonRequest.getInstance(this);

        Uri.Builder builder = new Uri.Builder();
        // Stores the choice in the amountType2 field rather than a local, overwriting it on every
        // call.
        if (radioButton.isChecked()){
            amountType2 = "Total";
        }else {
            amountType2 = "Per hour";
        }
        builder.scheme("https")
                .encodedAuthority(URLNotification)
                .appendQueryParameter(parametersNotification[0], toWorker)
                .appendQueryParameter(parametersNotification[1], "New available task")
                .appendQueryParameter(parametersNotification[2], taskTitle)
                .appendQueryParameter(parametersNotification[3], taskDescription)
                .appendQueryParameter(parametersNotification[4], taskAmount.getText().toString())
                .appendQueryParameter(parametersNotification[5], amountType2);
        String s = builder.build().toString();

        StringRequest stringRequest = new StringRequest(Request.Method.GET, s,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("emailTest", "works");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("emailTest", "erreur");
                    }
                });

        request.addToRequestQueue(stringRequest);
    }

}
