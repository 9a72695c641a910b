/*
 * Lets the user choose which of eight task kinds and what maximum distance to filter workers by,
 * then opens Worker_List with those choices. Each checkbox listener sets its "on"/"off" label and
 * moves the taskSelected count by one; removeALL() toggles every box at once through labAll, and
 * the seek bar sets filterDistance. A location permission check, run through Dexter in onCreate,
 * fills userLocation from GPSTracker when granted. applyFilter() rebuilds filterTask from the
 * labels and raises short distances to the minimum. It passes the list, an all-selected flag, the
 * distance and any location as Intent extras.
 */
package com.norvevia.jf.chop;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;

public class Worker_Filter extends AppCompatActivity {

    CheckBox check1;
    CheckBox check2;
    CheckBox check3;
    CheckBox check4;
    CheckBox check5;
    CheckBox check6;
    CheckBox check7;
    CheckBox check8;

    TextView removeAll;

    /**
     * All labels start "on" and taskSelected starts at eight, the same state removeALL() restores.
     */
    String lab1="on";
    String lab2="on";
    String lab3="on";
    String lab4="on";
    String lab5="on";
    String lab6="on";
    String lab7="on";
    String lab8="on";
    String labAll="on";
    /**
     * Count of checked boxes, changed by one in each checkbox listener; applyFilter() tests it for
     * zero and for all eight.
     */
    Integer taskSelected = 8;
    /**
     * Sent as is if the seek bar is never moved; otherwise it holds the last progress value, in
     * the unit shown by the km label.
     */
    Integer filterDistance = 150;
    /**
     * Smallest distance applyFilter() will send; the seek bar label also switches to a fixed text
     * below it.
     */
    Integer min = 5;
    ArrayList<String> filterTask;
    String filterTaskAll;
    SeekBar seekbarDistance;
    /**
     * Stays null unless permission is granted and GPSTracker can get a location; applyFilter()
     * then leaves out the coordinate extras.
     */
    LatLng userLocation;
    private GPSTracker gpsTracker;

    @Override
    protected void onResume() {
        super.onResume();
        // Empties the list left from the last apply, so a return from Worker_List starts clean;
        // onCreate has already created it before the first onResume.
        filterTask.removeAll(filterTask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.worker_filter);

        gpsTracker = new GPSTracker(this);
        // The check completes asynchronously, so userLocation may still be null if the filter is
        // applied right away.
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // When location is unavailable the tracker's settings alert is shown
                        // instead and no location is stored.
                        if (gpsTracker.canGetLocation) {
                            gpsTracker.getLocation();
                            userLocation = new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude());
                        } else {
                            gpsTracker.showSettingsAlert();
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // A denial shows a notice and also the settings alert; userLocation stays
                        // null.
                        Toast.makeText(Worker_Filter.this, getString(R.string.post_location_needLocation), Toast.LENGTH_LONG).show();
                        gpsTracker.showSettingsAlert();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continues the request without showing an explanation first.
                        token.continuePermissionRequest();
                    }
                }).check();

        check1=(CheckBox)findViewById(R.id.worker_filter_checkBox1);
        check2=(CheckBox)findViewById(R.id.worker_filter_checkBox2);
        check3=(CheckBox)findViewById(R.id.worker_filter_checkBox3);
        check4=(CheckBox)findViewById(R.id.worker_filter_checkBox4);
        check5=(CheckBox)findViewById(R.id.worker_filter_checkBox5);
        check6=(CheckBox)findViewById(R.id.worker_filter_checkBox6);
        check7=(CheckBox)findViewById(R.id.worker_filter_checkBox7);
        check8=(CheckBox)findViewById(R.id.worker_filter_checkBox8);

        removeAll=(TextView)findViewById(R.id.worker_filter_removeALL);
        seekbarDistance=(SeekBar)findViewById(R.id.worker_filter_seekBar);
        final TextView distanceLabel=(TextView)findViewById(R.id.worker_filter_distance);

        filterTask = new ArrayList<>();


        check1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each listener fires only when the checked state changes, so the count follows
                // the boxes: unchecking two of eight leaves six.
                if(isChecked==true){
                    lab1="on";
                    taskSelected++;
                }else{
                    lab1="off";
                    taskSelected--;
                }
            }
        });

        check2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked==true){
                    lab2="on";
                    taskSelected++;
                }else{
                    lab2="off";
                    taskSelected--;
                }
            }
        });

        check3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked==true){
                    lab3="on";
                    taskSelected++;
                }else{
                    lab3="off";
                    taskSelected--;
                }
            }
        });

        check4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked==true){
                    lab4="on";
                    taskSelected++;
                }else{
                    lab4="off";
                    taskSelected--;
                }
            }
        });

        check5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked==true){
                    lab5="on";
                    taskSelected++;
                }else{
                    lab5="off";
                    taskSelected--;
                }
            }
        });

        check6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked==true){
                    lab6="on";
                    taskSelected++;
                }else{
                    lab6="off";
                    taskSelected--;
                }
            }
        });

        check7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked==true){
                    lab7="on";
                    taskSelected++;
                }else{
                    lab7="off";
                    taskSelected--;
                }
            }
        });

        check8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked==true){
                    lab8="on";
                    taskSelected++;
                }else{
                    lab8="off";
                    taskSelected--;
                }
            }
        });

        seekbarDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 3 gives the fixed below-minimum label and stores 3, which applyFilter()
                // raises to 5; progress 40 shows "40 " followed by the km text.
                filterDistance=progress;
                if(progress<min){
                    distanceLabel.setText(getString(R.string.worker_filter_km5));
                }else{
                    distanceLabel.setText(progress+" "+getString(R.string.worker_filter_km));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


    }

    public void removeALL(View view){

        // labAll records which action the link performs next: "off" means all boxes were cleared,
        // so this click checks them all again and the link text switches back.
        if(labAll.equals("off")){

            removeAll.setText(getString(R.string.worker_filter_removeAll));
            // setChecked(true) fires the listener of each box that changes, each adding one; the
            // final assignment below overwrites that total so the count ends at eight.
            taskSelected=8;
            check1.setChecked(true);
            check2.setChecked(true);
            check3.setChecked(true);
            check4.setChecked(true);
            check5.setChecked(true);
            check6.setChecked(true);
            check7.setChecked(true);
            check8.setChecked(true);
            lab1="on";
            lab2="on";
            lab3="on";
            lab4="on";
            lab5="on";
            lab6="on";
            lab7="on";
            lab8="on";
            labAll="on";
            taskSelected=8;

        }else{
            removeAll.setText(getString(R.string.worker_filter_select));
            // setChecked(false) fires one decrement per box that was checked, so with three
            // checked the count falls from 80 to 77; the assignment to 0 below replaces it.
            taskSelected=80;
            check1.setChecked(false);
            check2.setChecked(false);
            check3.setChecked(false);
            check4.setChecked(false);
            check5.setChecked(false);
            check6.setChecked(false);
            check7.setChecked(false);
            check8.setChecked(false);
            lab1="off";
            lab2="off";
            lab3="off";
            lab4="off";
            lab5="off";
            lab6="off";
            lab7="off";
            lab8="off";
            labAll="off";
            taskSelected=0;

        }
    }



    public void applyFilter(View view){

        // Calling removeAll with the list itself empties it, so repeated applies do not stack
        // entries.
        filterTask.removeAll(filterTask);

        // With no box checked a notice is shown and Worker_List is not opened.
        if(taskSelected==0){

            Toast.makeText(this, getString(R.string.worker_filter_noTask), Toast.LENGTH_LONG).show();
        }else {
            if (lab1.equals("on")){
                // Each checked box adds its fixed key, so with boxes 2 and 5 checked the list is
                // ["Task 2", "Task 5"].
                filterTask.add("Task 1");
            }
            if (lab2.equals("on")){
                filterTask.add("Task 2");
            }
            if (lab3.equals("on")){
                filterTask.add("Task 3");
            }
            if (lab4.equals("on")){
                filterTask.add("Task 4");
            }
            if (lab5.equals("on")){
                filterTask.add("Task 5");
            }
            if (lab6.equals("on")){
                filterTask.add("Task 6");
            }
            if (lab7.equals("on")){
                filterTask.add("Task 7");
            }
            if (lab8.equals("on")){
                filterTask.add("Task 8");
            }

            // The flag is "true" only when the count is eight, that is, when every box is checked.
            if (taskSelected==8){
            filterTaskAll="true";
            }else{
                filterTaskAll="false";
            }

            // Distances below five, including 0 from the bar at its left end, are raised to five;
            // the null check guards the Integer unboxing.
            if((filterDistance!=null)&&(filterDistance<min)){
                filterDistance=5;
            }

            Intent intent = new Intent(getApplicationContext(), Worker_List.class);
            intent.putExtra("filterTask", filterTask);
            intent.putExtra("filterTaskAll", filterTaskAll);
            intent.putExtra("filterGPSDistance", filterDistance);
            // Coordinates are added only when a location was obtained, so otherwise no latitude or
            // longitude extras are sent.
            if(userLocation!=null) {
                intent.putExtra("userLocationLat", userLocation.latitude);
                intent.putExtra("userLocationLong", userLocation.longitude);
                Log.d("testFilter1",Double.toString(userLocation.latitude));
                Log.d("testFilter2",Double.toString(userLocation.longitude));
            }
            startActivity(intent);
        }
    }
}
