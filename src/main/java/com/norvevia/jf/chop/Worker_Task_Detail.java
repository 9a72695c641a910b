/*
 * Shows one task to a worker from the data passed in the launching intent: title, amount, a type
 * icon, a shortened description with an expandable full view, a map pin at the task's coordinates,
 * and up to three photos fetched from the Parse "Task" record. onCreate fills the views and blocks
 * touches with pause() until the Parse query answers, and every branch of that callback calls
 * restore(). The map is prepared asynchronously, and onMapReady reads the coordinate strings
 * stored by onCreate. The button handlers reuse the same fields to open the offer and message
 * screens, to show a photo full size or to toggle the long description.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class Worker_Task_Detail extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Values copied from the intent extras in onCreate; later handlers forward them to the next
     * screens, and onMapReady parses taskLat and taskLng.
     */
    String taskType;
    String taskTitle;
    String taskDescription;
    String taskAmount;
    String taskAmountType;
    String taskId;
    String taskUserId;
    String status;
    String taskLat;
    String taskLng;

    /**
     * Decoded photos, null until their download finishes, so tapping a thumbnail before then opens
     * an empty overlay.
     */
    Bitmap bitmap1;
    Bitmap bitmap2;
    Bitmap bitmap3;

    ImageView image1;
    ImageView image2;
    ImageView image3;

    /**
     * Full-size overlay and its close icon, always shown together by image1/2/3 and hidden
     * together by closeImage.
     */
    ImageView imageBig;
    ImageView imageX;

    TextView text_taskDescription;

    TextView text_taskDescriptionBig;

    /**
     * Toggle for the full description, made visible only when the description is long enough to be
     * cut.
     */
    Button closeBtn;

    private GoogleMap mMap;

    private ProgressBar progressSpinner = null;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The coordinates arrive as strings, so a missing or non-numeric extra makes parseDouble
        // throw here.
        double latStr = Double.parseDouble(taskLat);
        double lngStr = Double.parseDouble(taskLng);

        LatLng taskGPSLocation = new LatLng(latStr, lngStr);

        // The info window is opened at once so the pin's title shows without a tap; the camera is
        // centred on the same point at zoom level 14.
        mMap.addMarker(new MarkerOptions().position(taskGPSLocation).title(getString(R.string.worker_task_detail_pin))).showInfoWindow();
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latStr, lngStr), 14));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.worker_task_detail);

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously; onMapReady runs later and depends on taskLat and taskLng,
        // which are filled further down in this method.
        mapFragment.getMapAsync(this);

        ImageView taskLogo = (ImageView) findViewById(R.id.Worker_Task_Detail_taskIcon);
        TextView text_taskTitle = (TextView) findViewById(R.id.Worker_Task_Detail_taskTitle);
        TextView text_taskAmount = (TextView) findViewById(R.id.Worker_Task_Detail_taskAmount);
        TextView text_taskAmountType = (TextView) findViewById(R.id.Worker_Task_Detail_taskAmountType);
        text_taskDescription = (TextView) findViewById(R.id.Worker_Task_Detail_taskDescription);
        text_taskDescriptionBig = (TextView) findViewById(R.id.Worker_Task_Detail_taskDescriptionBig);
        closeBtn = (Button) findViewById(R.id.Worker_Task_Detail_close);

        progressSpinner = (ProgressBar) findViewById(R.id.worker_task_details_progress);
        progressSpinner.setVisibility(View.INVISIBLE);

        imageBig = (ImageView) findViewById(R.id.Worker_Task_Details_ImageBig);
        imageX = (ImageView) findViewById(R.id.Worker_Task_Detail_X);

        image1 = (ImageView) findViewById(R.id.Worker_Task_Detail_image1);
        image2 = (ImageView) findViewById(R.id.Worker_Task_Detail_image2);
        image3 = (ImageView) findViewById(R.id.Worker_Task_Detail_image3);

        // Must come after progressSpinner is looked up, since pause() makes it visible; touches
        // stay blocked until the Parse callback below calls restore().
        pause();

        //récupére les données envoyé par l'intent
        Intent intent = getIntent();
        // taskType must be present in the intent, because the switch below on a null String throws
        // NullPointerException.
        taskType = intent.getStringExtra("taskType");
        taskTitle = intent.getStringExtra("taskTitle");
        taskDescription = intent.getStringExtra("taskDescription");
        taskAmount = intent.getStringExtra("taskAmount");
        taskAmountType = intent.getStringExtra("taskAmountType");
        taskId = intent.getStringExtra("taskId");
        taskUserId = intent.getStringExtra("taskUserId");
        status = intent.getStringExtra("status");
        taskLat = intent.getStringExtra("taskGPSlat");
        taskLng = intent.getStringExtra("taskGPSlng");

        //switch pour affecter une image en fonction du type de la tache
        switch (taskType){
            case "Task 1":
                taskLogo.setImageResource(R.drawable.task1t);
                break;
            case "Task 2":
                taskLogo.setImageResource(R.drawable.task2t);
                break;
            case "Task 3":
                taskLogo.setImageResource(R.drawable.task3t);
                break;
            case "Task 4":
                taskLogo.setImageResource(R.drawable.task4t);
                break;
            case "Task 5":
                taskLogo.setImageResource(R.drawable.task5t);
                break;
            case "Task 6":
                taskLogo.setImageResource(R.drawable.task6t);
                break;
            case "Task 7":
                taskLogo.setImageResource(R.drawable.task7t);
                break;
            case "Task 8":
                taskLogo.setImageResource(R.drawable.task8t);
                break;
            // Any type other than the eight labels falls back to the same icon as "Task 8".
            default:
                taskLogo.setImageResource(R.drawable.task8t);
                break;
        }

        text_taskTitle.setText(taskTitle);
        // The amount is shown as received with a dollar prefix, e.g. "25" becomes "$ 25".
        text_taskAmount.setText("$ " + taskAmount);

        //vérifie le type de montant: Per hour (par heure) ou Flat rate (tarif fixe)
        if(taskAmountType.equals("Per hour")){
           // Only the exact string "Per hour" gets a suffix; any other amount type leaves the
           // label blank.
           text_taskAmountType.setText(getString(R.string.perHour));
        }else{
            text_taskAmountType.setText("");
        }

        //vérifie la taille de la description, si elle est suppérieur à 60 caractères la suite est
        //affiché dans une autre TextView qui apparait lors d'un click sur "expand"
        Integer lenghtDescription = taskDescription.length();
        //debug
        Log.d("lenght", Integer.toString(lenghtDescription));
        // The big view always holds the whole text and stays hidden until close() shows it.
        text_taskDescriptionBig.setText(taskDescription);
        String shortDescription = taskDescription; // the full description still goes on to the next screens
        // Worked example: a 75-character description is cut to its first 60 characters plus "...",
        // 63 shown; a 60-character one is also cut, to the same 60 plus "...", while a
        // 59-character one is shown whole and the toggle stays hidden.
        if(lenghtDescription >= 60){
            shortDescription = taskDescription.substring(0, 60) + "...";
            closeBtn.setVisibility(View.VISIBLE);
        }
        text_taskDescription.setText(shortDescription);

        //recherche les images de la tache grace à son id, envoyé de l'activité précèdente
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
        // Filtering on the object id passed in matches at most the one task record.
        query.whereEqualTo("objectId", taskId);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    //si une tache est trouvé, on garde les données et on les affecte
                    if (objects.size() > 0) {
                        // Each photo is downloaded in its own background call, so they can arrive
                        // in any order and after restore() has already run.
                        for (final ParseObject object : objects) {

                                // Each task record is expected to hold imageFile1 to imageFile3;
                                // if a field is absent the cast yields null and the next call
                                // throws.
                                ParseFile imageFileServer1 = (ParseFile) object.get("imageFile1");
                                imageFileServer1.getDataInBackground(new GetDataCallback() {
                                    public void done(byte[] data, ParseException e) {
                                        // A failed download or empty reply leaves the thumbnail
                                        // and bitmap1 unchanged; decodeByteArray returns null for
                                        // bytes it cannot decode.
                                        if(e == null && data!=null) {
                                            bitmap1 = BitmapFactory.decodeByteArray(data, 0, data.length);

                                            image1.setImageBitmap(bitmap1);
                                        }
                                    }
                                });

                            ParseFile imageFileServer2 = (ParseFile) object.get("imageFile2");
                            imageFileServer2.getDataInBackground(new GetDataCallback() {
                                public void done(byte[] data, ParseException e) {
                                    if(e == null && data!=null) {
                                        bitmap2 = BitmapFactory.decodeByteArray(data, 0, data.length);

                                        image2.setImageBitmap(bitmap2);
                                    }
                                }
                            });

                            ParseFile imageFileServer3 = (ParseFile) object.get("imageFile3");
                            imageFileServer3.getDataInBackground(new GetDataCallback() {
                                public void done(byte[] data, ParseException e) {
                                    if(e == null && data!=null) {
                                        bitmap3 = BitmapFactory.decodeByteArray(data, 0, data.length);

                                        image3.setImageBitmap(bitmap3);
                                    }
                                }
                            });
                        }
                        // Touches are released as soon as the downloads are started, not when they
                        // finish.
                        restore();
                    } else {
                        // No matching task: the screen is released with no photos shown.
                        restore();
                    }
                } else {
                    restore();
                }
            }
        });
    }


    /////////
    //Bouton
    /////////

    //bouton pour soumettre une offre
    public void makeOffer(View view){
        // Forwards the task fields, but not the owner id or the coordinates, to the offer screen.
        Intent intent = new Intent(getApplicationContext(), Worker_Make_Offer.class);
        intent.putExtra("taskType", taskType);
        intent.putExtra("taskTitle", taskTitle);
        intent.putExtra("taskDescription", taskDescription);
        intent.putExtra("taskAmount", taskAmount);
        intent.putExtra("taskAmountType", taskAmountType);
        intent.putExtra("taskId", taskId);
        startActivity(intent);
    }

    //ouvre la nouvelle activité pour envoyer un message
    public void message(View view){
        // Unlike makeOffer, this also passes taskUserId, which the message screen uses as the
        // recipient.
        Intent intent = new Intent(getApplicationContext(), Worker_Task_Message.class);
        intent.putExtra("taskType", taskType);
        intent.putExtra("taskTitle", taskTitle);
        intent.putExtra("taskDescription", taskDescription);
        intent.putExtra("taskAmount", taskAmount);
        intent.putExtra("taskAmountType", taskAmountType);
        intent.putExtra("taskId", taskId);
        intent.putExtra("taskUserId", taskUserId);
        startActivity(intent);
    }

    //Ferme l'image, s'affiche en grand
    public void closeImage(View view){
        imageBig.setVisibility(View.INVISIBLE);
        imageX.setVisibility(View.INVISIBLE);
    }
    //Affiche l'image en details lorsqu'on click dessus
    public void image1(View view){
        imageBig.setVisibility(View.VISIBLE);
        imageX.setVisibility(View.VISIBLE);
        // bitmap1 may still be null here, in which case the overlay opens empty.
        imageBig.setImageBitmap(bitmap1);
    }
    public void image2(View view){
        imageBig.setVisibility(View.VISIBLE);
        imageX.setVisibility(View.VISIBLE);
        imageBig.setImageBitmap(bitmap2);

    }
    public void image3(View view){
        imageBig.setVisibility(View.VISIBLE);
        imageX.setVisibility(View.VISIBLE);
        imageBig.setImageBitmap(bitmap3);
    }

    //affiche les details de la tache en grand(description)
    public void close(View view){

        // The current button label decides the direction: when it reads "Expend" the full
        // description is shown and the label switched to the close string, otherwise the
        // description is hidden and the label set to the expand string.
        if(closeBtn.getText().equals("Expend")) {
            closeBtn.setText(getString(R.string.worker_task_detail_close));
            text_taskDescriptionBig.setVisibility(View.VISIBLE);
        }else{
            closeBtn.setText(getString(R.string.worker_task_detail_expend));
            text_taskDescriptionBig.setVisibility(View.INVISIBLE);
        }
    }

    //bloque les interactions et affiche un spinner
    public void pause(){
        // FLAG_NOT_TOUCHABLE makes the whole window ignore touch input until restore() clears it;
        // calls are not counted, so one restore() undoes any number of pause() calls.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);

    }

    //réactive les interactions et cache le spinner
    public void restore(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
