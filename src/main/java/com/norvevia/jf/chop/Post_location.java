/*
 * Lets the user fix a task's location on a Google map and forwards it to the next posting screen.
 * On creation it asks for fine location permission through Dexter and, once that is granted, reads
 * the GPSTracker position. The map loads asynchronously, and onMapReady, onResume and
 * selectLocation each install a tap handler that moves the marker. Every location, read or tapped,
 * passes through getGeocode, which stores the coordinates, reverse-geocodes the city, address,
 * province and postal code, and sets the shared GeopointHelper.taskLocation. next() then checks
 * those fields and starts either worker_notification or Post_Amount with the extras received in
 * the incoming Intent.
 */
package com.norvevia.jf.chop;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.parse.ParseGeoPoint;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Post_location extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Null until onMapReady runs; adjustMap, onResume and selectLocation skip their map work while
     * it is null.
     */
    private GoogleMap mMap;
    /**
     * Last position read from the tracker or tapped on the map. onMapReady and onResume declare
     * locals of the same name, so they leave this field unchanged.
     */
    LatLng userLocation;
    private GPSTracker gpsTracker;
    /**
     * onCreate overwrites this in both branches, with the extra or an empty string. Only
     * "notifications" changes where next() goes.
     */
    String cameFrom = "nil";
    /**
     * Task details received from the previous screen, passed on unchanged to Post_Amount.
     */
    String taskType;
    String taskTitle;
    String taskDescription;
    /**
     * "nil" marks that no city has been resolved yet. next() compares by reference, which matches
     * this same literal, and asks for a city through showDialog while the value is unchanged or
     * empty.
     */
    String taskLocationCity = "nil";
    /**
     * These stay empty until a geocoding result fills them. Any part the result lacks is stored as
     * "Other".
     */
    String taskLocationAddress = "";
    String taskLocationProvince = "";
    String taskLocationPostal = "";
    /**
     * Boxed so that null can mean not yet known. getGeocode sets both, next() falls back to the
     * tracker while they are null, and next() clears both again when either is exactly zero.
     */
    Double latitude = null;
    Double longitude = null;
    /**
     * Settings received from the notifications flow. This screen only passes them on, unchanged,
     * to worker_notification.
     */
    String receiveNotification;
    String task1;
    String task2;
    String task3;
    String task4;
    String task5;
    String task6;
    String task7;
    String task8;
    String email;
    String distance;
    String cameFromMenu;



    /**
     * Starts the permission check and the asynchronous map load, then copies the incoming extras
     * into fields. A missing extra leaves its field at its initializer, which is null for most of
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_location);
        gpsTracker = new GPSTracker(Post_location.this);

        // The granted callback reads the tracker and geocodes at once. If the map is not ready
        // yet, adjustMap does nothing and the marker comes from onMapReady, but the coordinates
        // and address fields are still set.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                        if (gpsTracker.canGetLocation) {
                            gpsTracker.getLocation();
                            userLocation = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                            adjustMap(userLocation);
                            getGeocode(userLocation);
                        } else {
                            // With location services off no position is read, so latitude stays
                            // null until a tap or next() fills it.
                            gpsTracker.showSettingsAlert();
                        }
                    }
                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(Post_location.this, getString(R.string.post_location_needLocation), Toast.LENGTH_LONG).show ( );
                        gpsTracker.showSettingsAlert ( );
                    }
                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continues the request without first showing an explanation.
                        token.continuePermissionRequest();
                    }
                }).check();

        // Map Fragment

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later through onMapReady, and mMap stays null until then.
        mapFragment.getMapAsync(this);





        // Getting Intent from previous activity

        Intent intent = getIntent();

        if (intent.hasExtra("Task selected"))
            taskType = intent.getStringExtra("Task selected");

        if (intent.hasExtra("Task title"))
            taskTitle = intent.getStringExtra("Task title");

        if (intent.hasExtra("Task description"))
            taskDescription = intent.getStringExtra("Task description");

        // Both branches assign cameFrom, so it never keeps its "nil" initializer past this point.
        if (intent.hasExtra("cameFrom"))
            cameFrom = intent.getStringExtra("cameFrom");
        else
            cameFrom ="";

        if (intent.hasExtra("receiveNotification"))
            receiveNotification = intent.getStringExtra("receiveNotification");

        if (intent.hasExtra("task1"))
            task1 = intent.getStringExtra("task1");

        if (intent.hasExtra("task2"))
            task2 = intent.getStringExtra("task2");

        if (intent.hasExtra("task3"))
            task3 = intent.getStringExtra("task3");

        if (intent.hasExtra("task4"))
            task4 = intent.getStringExtra("task4");

        if (intent.hasExtra("task5"))
            task5 = intent.getStringExtra("task5");

        if (intent.hasExtra("task6"))
            task6 = intent.getStringExtra("task6");

        if (intent.hasExtra("task7"))
            task7 = intent.getStringExtra("task7");

        if (intent.hasExtra("task8"))
            task8 = intent.getStringExtra("task8");

        if (intent.hasExtra("email"))
            email = intent.getStringExtra("email");

        if (intent.hasExtra("distance"))
            distance = intent.getStringExtra("distance");

        if (intent.hasExtra("cameFromMenu"))
            cameFromMenu = intent.getStringExtra("cameFromMenu");

    }

    /**
     * Checks the chosen location and moves to the next screen. Coordinates come from getGeocode
     * when a point was resolved and from the tracker otherwise. Example: with no tap and a failed
     * geocode, taskLocationCity is still "nil", so the city dialog opens and the user must tap
     * next again after saving.
     */
    public void next(View view){

        if (latitude==null)
        {
            // A tracker failure falls back to 0.0, which the zero check further down then rejects.
            try {latitude = gpsTracker.getLatitude();}
            catch (Exception e){latitude = 0.0;}
        }
        if (longitude==null)
        {
            try {longitude = gpsTracker.getLongitude();}
            catch (Exception e){longitude = 0.0;}
        }
        if (latitude==null || longitude==null)
        {
            Toast.makeText(Post_location.this, getString(R.string.post_location_needLocation), Toast.LENGTH_LONG).show();
            gpsTracker.showSettingsAlert();
        }
        Log.d("userlat",latitude.toString());
        Log.d("userlong",longitude.toString());


        if (taskLocationCity == "nil" || taskLocationCity.length() == 0)
        {
            // showDialog only records the city and does not continue, so the user needs a second
            // tap to proceed.
            showDialog();
        }



        else
        {
            // Need to verify if geopoint valid
            try
            {
                // 0.0 is the fallback from a failed GPS read, so an exact zero latitude or
                // longitude is refused rather than posted, and the next tap reads the tracker again.
                if (latitude.toString().isEmpty() || latitude==0.0)
                {
                    latitude = null;
                    longitude = null;
                    Toast.makeText(Post_location.this, getString(R.string.post_location_error), Toast.LENGTH_LONG).show ( );
                    return;
                }



                // A zero longitude clears latitude too, so the next tap refills both from the
                // tracker.
                if (longitude.toString().isEmpty() || longitude==0.0)
                {
                    latitude = null;
                    longitude = null;
                    Toast.makeText(Post_location.this, getString(R.string.post_location_error), Toast.LENGTH_LONG).show ( );
                    return;
                }



            }
            catch (Error p)
            {
                Toast.makeText(Post_location.this, getString(R.string.post_location_error), Toast.LENGTH_LONG).show ( );
                return;
            }
            Log.d("lll7",latitude.toString());


            // The notification-settings flow needs only the coordinates and the forwarded
            // settings. Any other value, including the empty string set when the extra is absent,
            // posts a task through Post_Amount.
            if (cameFrom.equals("notifications"))
            {
                Intent i = new Intent(getApplicationContext(), worker_notification.class);
                i.putExtra("lat", latitude);
                i.putExtra("long", longitude);
                Log.d("lll8",latitude.toString());
                // extra to pass
                i.putExtra("receiveNotification", receiveNotification);
                i.putExtra("task1", task1);
                i.putExtra("task2", task2);
                i.putExtra("task3", task3);
                i.putExtra("task4", task4);
                i.putExtra("task5", task5);
                i.putExtra("task6", task6);
                i.putExtra("task7", task7);
                i.putExtra("task8", task8);
                i.putExtra("email", email);
                i.putExtra("distance", distance);
                i.putExtra("cameFromMenu", cameFromMenu);


                startActivity(i);
            }
            else
            {
                // Post_Amount receives the task details, the geocoded address parts, the
                // coordinates and three image paths. The paths are read straight from the incoming
                // Intent and are null when absent.
                Intent i = new Intent(getApplicationContext(), Post_Amount.class);

                i.putExtra("Task selected", taskType);
                i.putExtra("Task title", taskTitle);
                i.putExtra("Task description", taskDescription);
                i.putExtra("Task city", taskLocationCity);
                i.putExtra("Task address", taskLocationAddress);
                i.putExtra("Task province", taskLocationProvince);
                i.putExtra("Task postal", taskLocationPostal);
                i.putExtra("lat", latitude);
                i.putExtra("long", longitude);
                Log.d("zzzLat", latitude.toString());
                Log.d("zzzLong", longitude.toString());

                i.putExtra("image1_path", getIntent().getStringExtra("image1_path"));
                i.putExtra("image2_path", getIntent().getStringExtra("image2_path"));
                i.putExtra("image3_path", getIntent().getStringExtra("image3_path"));
                startActivity(i);

            }

        }

    }

    public void selectLocation(View view){

        // Installs the same tap-to-pick handler that onMapReady and onResume set. The toast tells
        // the user to tap the map. Before the map is ready there is nothing to install it on, and
        // onMapReady installs it.
        if (mMap == null) {
            return;
        }
        mMap.setOnMapClickListener (new GoogleMap.OnMapClickListener ( ) {
            @Override
            public void onMapClick(LatLng latLng) {
                Log.d("mapClicked", "map was clicked");
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title(getString(R.string.post_location_taskLocation));
                // clear() removes every earlier marker, so only the tapped point stays marked.
                mMap.clear();
                mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                mMap.addMarker(markerOptions);

                // The tapped point replaces userLocation and, through getGeocode, the coordinates
                // and address fields that next() sends.
                userLocation = latLng;
                getGeocode(latLng);

            }
        });
        Toast.makeText(this, getString(R.string.post_location_pressMap), Toast.LENGTH_LONG).show ( );

    }

    /**
     * Reruns the permission check and location read. When the map is ready this recentres it on
     * the tracker's position, and it geocodes that position either way.
     */
    public void getLocation(View view) throws IOException {
        Log.d("location1", "checkmappermission");
        getUserPermission();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if(mMap!=null) {
            // This local shadows the userLocation field. The map is centred on the tracker without
            // changing the field and without geocoding, and next() later falls back to the tracker
            // if nothing else sets the coordinates.
            LatLng userLocation = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
            mMap.addMarker(new MarkerOptions().position(userLocation).title(getString(R.string.post_location_taskLocation)));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 15));
            Log.d("mapReady", userLocation.toString());

            // Either fine or coarse permission enables the my-location layer and tap handling.
            // Without either, the marker shows but taps do nothing until onResume or
            // selectLocation installs a handler.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mMap.setMyLocationEnabled(true);

                mMap.setOnMapClickListener (new GoogleMap.OnMapClickListener ( ) {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        Log.d("mapClicked", "map was clicked");
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(latLng);
                        markerOptions.title(getString(R.string.post_location_taskLocation));
                        mMap.clear();
                        mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                        mMap.addMarker(markerOptions);

                        // Qualified because the local userLocation declared above would otherwise
                        // hide the field.
                        Post_location.this.userLocation = latLng;
                        getGeocode(latLng);

                    }
                });
            }




        }
    }

    /**
     * Stores the point as the current coordinates and asks Geocoder for at most one address. City,
     * address line, province and postal code each take the result's value, or "Other" when that
     * part is null. An empty result or an IOException leaves those four fields as they were, for
     * example the city still "nil", which sends next() to the city dialog.
     */
    public void getGeocode(LatLng latLng){

        Log.d("qqq", "ok1");
        Geocoder geoCoder = new Geocoder(getApplicationContext(), Locale.getDefault());
        latitude = latLng.latitude;
        longitude = latLng.longitude;
        Log.d("qqq1111Lat",Double.toString(latitude));

        try {
            List<Address> list = geoCoder.getFromLocation(
                    latitude,longitude, 1);
            Log.d("qqqlistadress",String.valueOf(list));

            if (list != null && list.size() > 0) {

                if (list.get(0).getLocality() != null) {
                    taskLocationCity = list.get(0).getLocality();

                    Log.i("city", taskLocationCity);

                }
                else {
                    // "Other" is neither empty nor "nil", so next() accepts it without showing the
                    // dialog.
                    taskLocationCity ="Other";
                }

                if (list.get(0).getAddressLine(0) != null) {
                    taskLocationAddress = list.get(0).getAddressLine(0);

                    Log.i("address", taskLocationAddress);

                }
                else {
                    taskLocationAddress ="Other";
                }

                if (list.get(0).getAdminArea() != null) {
                    taskLocationProvince = list.get(0).getAdminArea();

                    Log.i("province", taskLocationProvince);

                }
                else {
                    taskLocationProvince ="Other";
                }

                if (list.get(0).getPostalCode() != null) {
                    taskLocationPostal = list.get(0).getPostalCode();

                    Log.i("postal", taskLocationPostal);

                }
                else {
                    taskLocationPostal ="Other";
                }

                latitude = latLng.latitude;
                longitude = latLng.longitude;
                Log.d("qqq", "ok2");
                try {
                    GeopointHelper.taskLocation = new ParseGeoPoint(latLng.latitude,latLng.longitude);
                }catch (Error p){
                    Log.d("qqq error1", p.getLocalizedMessage().toString());
                }


            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("qqq error2", e.getLocalizedMessage().toString());
        }
        // These lines run whether or not geocoding succeeded, so the coordinates and
        // GeopointHelper.taskLocation always follow the latest point.
        latitude = latLng.latitude;
        longitude = latLng.longitude;
        Log.d("qqq", "ok2");
        try {
            GeopointHelper.taskLocation = new ParseGeoPoint(latLng.latitude,latLng.longitude);
        }catch (Error p){
            Log.d("qqq error1", p.getLocalizedMessage().toString());
        }




    }

    /**
     * Asks for a city by hand when geocoding gave none. The dialog closes only through Save, which
     * stores the text as typed. An empty entry leaves the city empty, so the next tap on next
     * shows the dialog again.
     */
    public void showDialog() {

        View mView = LayoutInflater.from(this).inflate(R.layout.add_city_dialog_box, null);
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(this);
        alertDialogBuilderUserInput.setView(mView);

        // Looked up in the inflated dialog view rather than in the activity layout.
        final EditText input_taskLocationCity = mView.findViewById(R.id.inputCity);


        alertDialogBuilderUserInput.setCancelable(false).setPositiveButton (getString(R.string.save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogBox, int id) {
                        taskLocationCity = input_taskLocationCity.getText().toString();
                    }
                });

        AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
        alertDialogAndroid.show();
    }



    /**
     * Same permission flow as onCreate, run from the locate button. When the map is ready
     * adjustMap recentres it, and getGeocode refreshes the address fields in either case.
     */
    public void getUserPermission(){

        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override public void onPermissionGranted(PermissionGrantedResponse response) {
                        Log.d("adjustmap", "1");
                        if (gpsTracker.canGetLocation) {

                            Log.d("adjustmap", "2");
                            gpsTracker.getLocation();
                            userLocation = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                            Log.d("adjustmap3333333", userLocation.toString());
                            adjustMap(userLocation);
                            getGeocode(userLocation);


                        } else {
                            Log.d("adjustmap", "3");
                            gpsTracker.showSettingsAlert();

                        }
                    }
                    @Override public void onPermissionDenied(PermissionDeniedResponse response) {

                        Toast.makeText(Post_location.this, getString(R.string.post_location_needLocation), Toast.LENGTH_LONG).show ( );
                        gpsTracker.showSettingsAlert ( );
                    }
                    @Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();


    }

    /**
     * Redraws the map around one point. clear() drops earlier markers, then markers are added, the
     * camera moves to the point and zooms to level 15. Does nothing before onMapReady sets mMap.
     */
    public void adjustMap(LatLng userLocation)
    {
        Log.d("adjustmap1", "start");

        if(mMap!=null) {
            Log.d("adjustmap2", userLocation.toString());

            mMap.clear();
            mMap.addMarker(new MarkerOptions().position(userLocation).title(getString(R.string.post_location_taskLocation)));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(userLocation));
            mMap.addMarker(new MarkerOptions().position(userLocation).title ("odd-job location"));
            mMap.animateCamera( CameraUpdateFactory.zoomTo( 15.0f ) );

        }


    }

    /**
     * Does nothing while mMap is still null, as before onMapReady has run. Otherwise it rereads
     * the tracker, marks that position and reinstalls the tap handler.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("adjustmap2", "onResume1");
        if(mMap!=null) {
            Log.d("adjustmap2", "onResume2");

            gpsTracker.getLocation();
            LatLng userLocation = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
            Log.d("adjustmap3", userLocation.toString());
            // The marker is added without clear(), so a marker from an earlier tap stays alongside
            // it. The stored coordinates are not touched here and still follow that tap.
            mMap.addMarker(new MarkerOptions().position(userLocation).title(getString(R.string.post_location_taskLocation)));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLocation, 15));

            // Unlike onMapReady, this installs the handler without checking location permission.
            mMap.setOnMapClickListener (new GoogleMap.OnMapClickListener ( ) {
                @Override
                public void onMapClick(LatLng latLng) {
                    Log.d("mapClicked", "map was clicked");
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(latLng);
                    markerOptions.title(getString(R.string.post_location_taskLocation));
                    mMap.clear();
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                    mMap.addMarker(markerOptions);

                    Post_location.this.userLocation = latLng;
                    getGeocode(latLng);

                }
            });

        }
    }
}
