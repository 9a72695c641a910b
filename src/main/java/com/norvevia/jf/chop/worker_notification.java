/*
 * Lets a signed-in worker choose whether to receive notifications, which of eight task types they
 * want, a contact email, a maximum distance and a location, and saves these onto their Parse user
 * record. onCreate blocks touch, then fills the form in layers: layout and hard-coded defaults
 * first, then Intent extras, then stored user fields, but a stored field applies only where no
 * extra covers it. A Dexter permission check feeds GPS coordinates into userLocation in parallel.
 * selectOther hands the unsaved form to Post_location as "On"/"Off" extras, while save checks the
 * email, writes "Yes"/"No" flags plus a geo point, and moves on to Main or Post_Final. pause() and
 * restore() bracket the background steps, blocking touch and showing the spinner in between.
 */
package com.norvevia.jf.chop;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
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
import com.parse.SaveCallback;

import java.util.List;

/**
 * Form state lives in fields shared by onCreate, the Parse and Dexter callbacks, and the two
 * public handlers save and selectOther, whose single View parameter is the signature Android
 * requires for android:onClick handlers named in layout XML.
 */
public class worker_notification extends AppCompatActivity {

    /**
     * Nothing in this class ever checks a box; it only clears them, so a box keeps its layout
     * state unless an extra says "Off" or a stored flag says "No".
     */
    CheckBox receiveNotification, task1, task2, task3, task4, task5, task6, task7, task8;
    TextView email, distance;

    /**
     * Passed through unchanged by selectOther; in save only the exact value "Main" leads back to
     * Main, and anything else, including this empty default, leads to Post_Final.
     */
    String cameFromMenu = ""; // get from Intent
    /**
     * A value of 0.0 means no point was picked; save uses these two only when both are non-zero.
     */
    Double latitude = 0.0, longitude = 0.0;

    // parse data
    String receiveNotificationParse = "", task1Parse = "", task2Parse = "", task3Parse = "";
    /**
     * Filled only inside the onCreate query callback from the stored user record, where flags hold
     * "Yes" or "No"; they are compared there and read nowhere else.
     */
    String task4Parse = "", task5Parse = "", task6Parse = "", task7Parse = "", task8Parse = "";
    String emailParse = "";
    /**
     * Stored maximumDistance; the callback shows it only when it is greater than zero.
     */
    Double distanceParse = 0.0;

    /**
     * Set only when the location permission is granted and the tracker can get a location;
     * otherwise it stays null, which the catch in save turns into the point (0.0, 0.0).
     */
    LatLng userLocation;
    /**
     * Built in save from either the picked point or the GPS reading, then stored as
     * currentLocation.
     */
    ParseGeoPoint workerLocation;
    private GPSTracker gpsTracker;
    /**
     * Null until onCreate looks it up, so pause() and restore() must not run before that lookup.
     */
    private ProgressBar progressSpinner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worker_notifications);

        receiveNotification = (CheckBox) findViewById(R.id.worker_notification_receive);
        task1 = (CheckBox) findViewById(R.id.worker_notification_check1);
        task2 = (CheckBox) findViewById(R.id.worker_notification_check2);
        task3 = (CheckBox) findViewById(R.id.worker_notification_check3);
        task4 = (CheckBox) findViewById(R.id.worker_notification_check4);
        task5 = (CheckBox) findViewById(R.id.worker_notification_check5);
        task6 = (CheckBox) findViewById(R.id.worker_notification_check6);
        task7 = (CheckBox) findViewById(R.id.worker_notification_check7);
        task8 = (CheckBox) findViewById(R.id.worker_notification_check8);
        email = (TextView) findViewById(R.id.worker_notification_email);
        distance = (TextView) findViewById(R.id.worker_notification_distance);
        // progress spinner
        progressSpinner = (ProgressBar) findViewById(R.id.worker_notification_spinner);
        progressSpinner.setVisibility(View.INVISIBLE);
        // Touch stays blocked until the sign-in dialog's button or the stored-settings query
        // callback calls restore().
        pause();

        // Without a signed-in user only the dialog is shown; the form is not filled and no GPS
        // permission is requested.
        if (ParseUser.getCurrentUser() == null) {
            // warn user sign in required
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.messageTitle))
                    .setMessage(getString(R.string.alertMessage))
                    .setPositiveButton(getString(R.string.yeah), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getApplicationContext(), Signup.class);
                            intent.putExtra("Came from", "Main");
                            startActivity(intent);
                            // This activity stays on the back stack, so touch is unblocked here in
                            // case the user returns to it.
                            restore();
                        }
                    })
                    .show();

        } else { // currentUser not null
            // put default values
            distance.setText("30");
            email.setText(ParseUser.getCurrentUser().getEmail());
            // coming or return from select location
            Intent intent = getIntent();
            //get values from Settings (keep in mind could be null)
            if (intent.hasExtra("receiveNotification") && intent.getStringExtra("receiveNotification").equals("Off")) {
                this.receiveNotification.setChecked(false);
            }
            if (intent.hasExtra("task1") && intent.getStringExtra("task1").equals("Off")) {
                this.task1.setChecked(false);
            }
            if (intent.hasExtra("task2") && intent.getStringExtra("task2").equals("Off")) {
                this.task2.setChecked(false);
            }
            if (intent.hasExtra("task3") && intent.getStringExtra("task3").equals("Off")) {
                this.task3.setChecked(false);
            }
            if (intent.hasExtra("task4") && intent.getStringExtra("task4").equals("Off")) {
                this.task4.setChecked(false);
            }
            if (intent.hasExtra("task5") && intent.getStringExtra("task5").equals("Off")) {
                this.task5.setChecked(false);
            }
            if (intent.hasExtra("task6") && intent.getStringExtra("task6").equals("Off")) {
                this.task6.setChecked(false);
            }
            if (intent.hasExtra("task7") && intent.getStringExtra("task7").equals("Off")) {
                this.task7.setChecked(false);
            }
            if (intent.hasExtra("task8") && intent.getStringExtra("task8").equals("Off")) {
                this.task8.setChecked(false);
            }
            // An empty "email" extra is ignored, so the account email set just above stays in the
            // field.
            if (intent.hasExtra("email") && intent.getStringExtra("email").length() > 0) {
                this.email.setText(intent.getStringExtra("email"));
            }
            if (intent.hasExtra("distance") && intent.getStringExtra("distance").length() > 0) {
                this.distance.setText(intent.getStringExtra("distance"));
            }
            if (intent.hasExtra("cameFromMenu")) {
                cameFromMenu = intent.getStringExtra("cameFromMenu");
            }
            // A missing coordinate stays 0.0, which save treats as no picked point, as it does
            // when the extra itself holds 0.0.
            if (intent.hasExtra("lat")) {
                latitude = intent.getDoubleExtra("lat", 0.0);
            }
            if (intent.hasExtra("long")) {
                longitude = intent.getDoubleExtra("long", 0.0);
            }

            // retrieve data to show that a member already exists
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            // objectId is Parse's unique id, so at most one user can match. The two whereExists
            // filters drop the match when the user never stored receiveNotification or task1, so a
            // worker who has never saved settings gets an empty list and sees showMe().
            query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
            query.whereExists("receiveNotification");
            query.whereExists("task1");
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null) { //retrieve data
                        // One object at most, so the loop body runs once or not at all.
                        if (objects.size() > 0) {
                            for (ParseObject object : objects) {

                                receiveNotificationParse = object.getString("receiveNotification");
                                task1Parse = object.getString("task1");
                                task2Parse = object.getString("task2");
                                task3Parse = object.getString("task3");
                                task4Parse = object.getString("task4");
                                task5Parse = object.getString("task5");
                                task6Parse = object.getString("task6");
                                task7Parse = object.getString("task7");
                                task8Parse = object.getString("task8");
                                emailParse = object.getString("email");
                                distanceParse = object.getDouble("maximumDistance");

                                // Stored flags use "Yes"/"No", while Intent extras use "On"/"Off".
                                // Both blocks only ever clear a box. A stored "No" clears it only
                                // when no extra brought back the user's unsaved choice.
                                if (receiveNotificationParse.equals("No") && !getIntent().hasExtra("receiveNotification")) {
                                    receiveNotification.setChecked(false);
                                }
                                if (task1Parse.equals("No") && !getIntent().hasExtra("task1")) {
                                    task1.setChecked(false);
                                }
                                if (task2Parse.equals("No") && !getIntent().hasExtra("task2")) {
                                    task2.setChecked(false);
                                }
                                if (task3Parse.equals("No") && !getIntent().hasExtra("task3")) {
                                    task3.setChecked(false);
                                }
                                if (task4Parse.equals("No") && !getIntent().hasExtra("task4")) {
                                    task4.setChecked(false);
                                }
                                if (task5Parse.equals("No") && !getIntent().hasExtra("task5")) {
                                    task5.setChecked(false);
                                }
                                if (task6Parse.equals("No") && !getIntent().hasExtra("task6")) {
                                    task6.setChecked(false);
                                }
                                if (task7Parse.equals("No") && !getIntent().hasExtra("task7")) {
                                    task7.setChecked(false);
                                }
                                if (task8Parse.equals("No") && !getIntent().hasExtra("task8")) {
                                    task8.setChecked(false);
                                }
                                // This callback runs after the Intent extras were applied. A
                                // stored email or distance fills its field only when no extra
                                // brought back the user's unsaved edit.
                                if (emailParse != null && emailParse.length() > 0 && !getIntent().hasExtra("email")) {
                                    email.setText(emailParse);
                                }
                                // Shown through Double.toString, so a stored 25 appears as "25.0"
                                // and replaces the default "30".
                                if (distanceParse > 0 && !getIntent().hasExtra("distance")) {
                                    distance.setText(Double.toString(distanceParse));
                                }

                            }
                        } else { // no objects retrieved
                            // warn that you need to provide values
                            showMe();
                        }
                        restore();
                    } //e null
                    // Runs on every callback, the failed-query case included, so touch is
                    // unblocked whatever the outcome.
                    restore();
                }
            }); // query
            // configure gps
            gpsTracker = new GPSTracker(this);
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            // When the location source is off, the user is sent to settings
                            // instead, and userLocation stays null.
                            if (gpsTracker.canGetLocation) {
                                gpsTracker.getLocation();
                                userLocation = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                            } else {
                                gpsTracker.showSettingsAlert();
                            }
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // Denial leaves userLocation null; save then falls back to a picked
                            // point or to (0.0, 0.0).
                            Toast.makeText(worker_notification.this, getString(R.string.post_location_needLocation), Toast.LENGTH_LONG).show();
                            gpsTracker.showSettingsAlert();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues straight to the system permission prompt without showing
                            // any rationale of its own.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } // else currentUser not null
    } // on create

    /**
     * Hands a snapshot of the unsaved form to Post_location, tagged with "cameFrom" =
     * "notifications". The picked latitude and longitude are not among the extras sent.
     */
    public void selectOther(View view) {
        Intent intent = new Intent(getApplicationContext(), Post_location.class);
        intent.putExtra("cameFrom", "notifications");
        // Every flag is always written as "On" or "Off", so an Intent that brings these extras
        // back makes onCreate skip all nine stored flags.
        if (receiveNotification.isChecked()) {
            intent.putExtra("receiveNotification", "On");
        } else {
            intent.putExtra("receiveNotification", "Off");
        }
        if (task1.isChecked()) {
            intent.putExtra("task1", "On");
        } else {
            intent.putExtra("task1", "Off");
        }
        if (task2.isChecked()) {
            intent.putExtra("task2", "On");
        } else {
            intent.putExtra("task2", "Off");
        }
        if (task3.isChecked()) {
            intent.putExtra("task3", "On");
        } else {
            intent.putExtra("task3", "Off");
        }
        if (task4.isChecked()) {
            intent.putExtra("task4", "On");
        } else {
            intent.putExtra("task4", "Off");
        }
        if (task5.isChecked()) {
            intent.putExtra("task5", "On");
        } else {
            intent.putExtra("task5", "Off");
        }
        if (task6.isChecked()) {
            intent.putExtra("task6", "On");
        } else {
            intent.putExtra("task6", "Off");
        }
        if (task7.isChecked()) {
            intent.putExtra("task7", "On");
        } else {
            intent.putExtra("task7", "Off");
        }
        if (task8.isChecked()) {
            intent.putExtra("task8", "On");
        } else {
            intent.putExtra("task8", "Off");
        }
        intent.putExtra("cameFromMenu", cameFromMenu);
        // Sent as raw field text and possibly empty; onCreate ignores empty email and distance
        // extras.
        intent.putExtra("email", this.email.getText().toString());
        intent.putExtra("distance", this.distance.getText().toString());
        startActivity(intent);
    }

    public void save(View view) {
        // Touch is blocked here; each branch below that reaches the save callback, the query
        // error, or the invalid-email case calls restore().
        pause();
        Log.d("lll5", latitude.toString());
        Log.d("lll6", longitude.toString());

        String emailPattern = "[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+";
        String emailString = this.email.getText().toString().trim();
        // The check runs on the trimmed text, so leading or trailing spaces do not make a valid
        // address fail.
        if (emailString.matches(emailPattern)) {
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            // Unlike the onCreate query there is no whereExists filter, so a first-time worker's
            // record is found and filled in here.
            query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
            query.findInBackground(new FindCallback<ParseUser>() {
                @Override
                public void done(List<ParseUser> objects, ParseException e) {
                    if (e == null) { //retrieve data
                        // update object!
                        if (objects.size() > 0) {

                            for (ParseObject object : objects) {
                                if (email.getText().toString().isEmpty()) {
                                    Toast.makeText(worker_notification.this, getString(R.string.signup_noEmail), Toast.LENGTH_LONG).show();
                                } else {
                                    object.put("email", email.getText().toString());
                                }
                                if (distance.getText().toString().isEmpty()) {
                                    Toast.makeText(worker_notification.this, getString(R.string.needDistance), Toast.LENGTH_LONG).show();
                                } else {
                                    // The field text is parsed as a double, so "30" is stored as
                                    // 30.0 under maximumDistance.
                                    object.put("maximumDistance", Double.valueOf(distance.getText().toString()));
                                }

                                // A picked point is used only when both coordinates are non-zero;
                                // for example, latitude 59.9 with longitude 0.0 falls through to
                                // the GPS reading.
                                if (latitude != 0.0 && longitude != 0.0) {
                                    workerLocation = new ParseGeoPoint(latitude, longitude);
                                } else {
                                    try {
                                        // If GPS never produced a fix, userLocation is null and
                                        // reading its fields throws; the catch then stores the
                                        // point (0.0, 0.0).
                                        workerLocation = new ParseGeoPoint(userLocation.latitude, userLocation.longitude);
                                    } catch (Exception networkerror) {
                                        workerLocation = new ParseGeoPoint(0.0, 0.0);
                                    }
                                }
                                object.put("currentLocation", workerLocation);

                                if (receiveNotification.isChecked()) {
                                    // Stored as "Yes"/"No", the values the onCreate callback
                                    // compares against, not the "On"/"Off" used in Intent extras.
                                    object.put("receiveNotification", "Yes");
                                } else {
                                    object.put("receiveNotification", "No");
                                }

                                if (task1.isChecked()) {
                                    object.put("task1", "Yes");
                                } else {
                                    object.put("task1", "No");
                                }

                                if (task2.isChecked()) {
                                    object.put("task2", "Yes");
                                } else {
                                    object.put("task2", "No");
                                }

                                if (task3.isChecked()) {
                                    object.put("task3", "Yes");
                                } else {
                                    object.put("task3", "No");
                                }

                                if (task4.isChecked()) {
                                    object.put("task4", "Yes");
                                } else {
                                    object.put("task4", "No");
                                }

                                if (task5.isChecked()) {
                                    object.put("task5", "Yes");
                                } else {
                                    object.put("task5", "No");
                                }

                                if (task6.isChecked()) {
                                    object.put("task6", "Yes");
                                } else {
                                    object.put("task6", "No");
                                }

                                if (task7.isChecked()) {
                                    object.put("task7", "Yes");
                                } else {
                                    object.put("task7", "No");
                                }

                                if (task8.isChecked()) {
                                    object.put("task8", "Yes");
                                } else {
                                    object.put("task8", "No");
                                }

                                // Each changed field is sent in one background save; navigation
                                // waits for this callback, so the next screen opens only after the
                                // save succeeds.
                                object.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            // On failure the worker stays on this form with their
                                            // edits and gets the error text appended to the
                                            // message.
                                            restore();
                                            // something wrong, could be network error
                                            Toast.makeText(worker_notification.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                        } else {
                                            restore();
                                            // Example: an Intent extra cameFromMenu of "Main"
                                            // returns to Main with a confirmation toast; an empty
                                            // value opens Post_Final with the payment-info
                                            // message.
                                            if (cameFromMenu.equals("Main")) {
                                                // go back to Main
                                                Toast.makeText(worker_notification.this, getString(R.string.gotIt), Toast.LENGTH_LONG).show();
                                                Intent intent = new Intent(getApplicationContext(), Main.class);
                                                startActivity(intent);
                                            } else {
                                                Intent intent = new Intent(getApplicationContext(), Post_Final.class);
                                                intent.putExtra("finalMessage", getString(R.string.worker_payment_info_final));
                                                startActivity(intent);
                                            }

                                        }

                                    }
                                }); // Parse object
                            } // for loop
                        } //if objets.size
                    } else { // e not null
                        // The user query itself failed, so nothing was written; the form stays as
                        // it is for another try.
                        restore();
                        // there was a parse error
                        Toast.makeText(worker_notification.this, getString(R.string.errorMessageLater) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                    }
                } //done
            }); // query
        } else { // not a valid email
            // email format not valid
            restore();
            // Nothing was sent to Parse; the user can correct the address and press save again.
            Toast.makeText(this, getString(R.string.emailError), Toast.LENGTH_LONG).show();
        }
    } // save

    /**
     * FLAG_NOT_TOUCHABLE makes the whole window ignore touches while a background step runs;
     * restore() is the only place in this class that clears it.
     */
    public void pause() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }


    /**
     * Clearing a flag that is already clear changes nothing, so calling this more than once leaves
     * the same state.
     */
    public void restore() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Shown only when the onCreate query finds no stored settings; it only informs, and its button
     * calls restore() so the form becomes usable.
     */
    public void showMe() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.worker_notifications_title))
                .setMessage(getString(R.string.worker_notifications_message))
                .setPositiveButton(getString(R.string.worker_notifications_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //cancel dialog
                        restore();
                    }
                })
                .show();
    }

}
