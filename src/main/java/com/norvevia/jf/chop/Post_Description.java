/*
 * Collects a task's title, description and up to three photos, then hands them to Post_location.
 * Tapping a slot records its number in picSelected, in the "selected" preference and in
 * picCounter. checkIfPermission then opens the gallery/camera dialog, or requests permissions
 * first so that onRequestPermissionsResult opens it. onActivityResult saves the returned image
 * through saveImage and keeps its path in path1, path2 or path3. next() checks both text fields
 * and forwards everything.
 */
package com.norvevia.jf.chop;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class Post_Description extends AppCompatActivity {

    /**
     * Task label from the launching screen, forwarded unchanged by next(); null if the intent
     * carried no such extra.
     */
    String taskType;
    /**
     * Filled from the text fields only when next() runs.
     */
    String taskTitle;
    String taskDescription;
    private EditText rawTaskTitle;
    private EditText rawTaskDescription;

    ImageButton pic1,pic2,pic3;

    /**
     * Joined to the external storage root by plain string concatenation, which is why it starts
     * with a slash.
     */
    private static final String IMAGE_DIRECTORY = "/DCIM";
    /**
     * Serve both as activity request codes, telling gallery results from camera results in
     * onActivityResult, and as permission request codes.
     */
    private int GALLERY = 111, CAMERA = 222;

    /**
     * Absolute paths of the saved copies for slots 1 to 3. Only path3 gets an initial value, so
     * path1 and path2 stay null until an image is saved into them or reset() runs.
     */
    String path1,path2,path3="";
    String selectedData;

    /**
     * Slot being filled: 1 to 3 during a pick, 0 after next() or in a new instance. Whenever it is
     * 0, the handlers reload the slot from the "selected" preference (default "1"), which each Pic
     * method writes before any dialog or permission request.
     */
    Integer picSelected =0;
    public static final int MY_PERMISSIONS_REQUEST = 123;

    /**
     * More than a label: the camera branch of onActivityResult reads this text to choose the slot,
     * and only Pic1, Pic2 and Pic3 change it.
     */
    TextView picCounter;

    //Reset action selector
    public void reset(View view){

        // Restores the placeholder on all three slots and empties the paths, so next() then sends
        // empty strings. Files already written by saveImage stay on storage, and picSelected and
        // picCounter are left as they are.
        pic1.setImageResource(R.drawable.cam);
        pic2.setImageResource(R.drawable.cam);
        pic3.setImageResource(R.drawable.cam);

        path1="";
        path2="";
        path3="";

    }

    //next action selector
    public void next(View view) {

        //reset value
        picSelected =0;

        //check if all fields are correctly filled
        taskTitle = rawTaskTitle.getText().toString();
        taskDescription = rawTaskDescription.getText().toString();

        // Title is checked first, so with both fields empty only the missing-title toast shows; a
        // field holding only spaces passes, since isEmpty does not trim.
        if (taskTitle.isEmpty()) {

            //title missing
            Toast toast = Toast.makeText(this, getString(R.string.post_description_noTitle), Toast.LENGTH_LONG);
            toast.show();
        } else if (taskDescription.isEmpty()) {

            //description missing
            Toast toast = Toast.makeText(this, getString(R.string.post_description_noDescription), Toast.LENGTH_LONG);
            toast.show();
        } else {

            //transfer to post-location
            Intent myIntent = new Intent(getApplicationContext(), Post_location.class);
            // Image paths go out as they stand: null for a slot never filled, empty after reset()
            // or a failed save.
            myIntent.putExtra("Task selected",taskType);
            myIntent.putExtra("Task title",taskTitle);

            myIntent.putExtra("image1_path",path1);
            myIntent.putExtra("image2_path",path2);
            myIntent.putExtra("image3_path",path3);

            myIntent.putExtra("Task description",taskDescription);
            startActivity(myIntent);
        }
    }

    /**
     * Wires each image button to its Pic method; no paths are restored, so a new instance starts
     * with empty slots and picSelected at 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_description);

        //retrieve task type
        Intent myIntent = getIntent();
        taskType = myIntent.getStringExtra("Task selected");

        //Image selectors
        pic1 = (ImageButton)findViewById(R.id.pic1);
        pic2 = (ImageButton)findViewById(R.id.pic2);
        pic3 = (ImageButton)findViewById(R.id.pic3);

        //image click listeners
        pic1.setOnClickListener(
                new ImageButton.OnClickListener() {
                    public void onClick(View v) {
                        Pic1();
                    }
                }
        );

        pic2.setOnClickListener(
                new ImageButton.OnClickListener() {
                    public void onClick(View v) {
                        Pic2();
                    }
                }
        );

        pic3.setOnClickListener(
                new ImageButton.OnClickListener() {
                    public void onClick(View v) {

                        Pic3();
                    }
                }
        );

        //data fields
        rawTaskTitle=(EditText)findViewById(R.id.taskTitle);  //retrieve the title
        rawTaskDescription=(EditText)findViewById(R.id.taskDescription); //retrieve the description

        picCounter=(TextView)findViewById(R.id.post_description_picSelected);

    }

    //Method enabled when request is accepted
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission asked for must be granted: storage alone for the gallery request,
        // storage and camera for the camera request. requestCode is not checked, so either
        // request leads to the dialog.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
            // A cleared field is refilled from the preference written by the Pic method that
            // started the request.
            if (picSelected == 0) {
                SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.sampleuser", Context.MODE_PRIVATE);
                selectedData = sharedPreferences.getString("selected", "1");
                picSelected = Integer.valueOf(selectedData);
            }
            // Each PicNAction sets picSelected to its own number, so at most one of these checks
            // succeeds, and a value outside 1 to 3 opens nothing.
            if (picSelected==1){
                Pic1Action();
            }
            if (picSelected==2){
                Pic2Action();
            }
            if (picSelected==3){
                Pic3Action();
            }
        }
    }

    //Invokation of camera/gallery for image input  picture 1
    public void Pic1(){
        // The preference and counter are set before checkIfPermission because the dialog may open
        // only after a permission prompt, and the later handlers read the slot from them.
        picSelected=1;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.sampleuser", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("selected","1").apply();
        picCounter.setText("1");

        //add logging
        Log.d("camera1",picSelected.toString());

        checkIfPermission();

    }

    //Invokation of camera/gallery for image input picture 1
    public void Pic1Action(){

        // Reached once permission is settled, sometimes after picSelected was reloaded, so it
        // writes the slot again before opening the dialog. It leaves picCounter alone, so a camera
        // shot goes to whatever slot the counter last showed.
        picSelected=1;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.sampleuser", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("selected","1").apply();

        //add logging
        Log.d("cameraipic1",picSelected.toString());

        showPictureDialog();

    }

    //Invokation of camera/gallery for image input picture 2
    public void Pic2(){

        // Same as Pic1, for slot 2.
        picSelected=2;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.sampleuser", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("selected","2").apply();
        picCounter.setText("2");

        //add logging
        Log.d("camera2",picSelected.toString());

        checkIfPermission();
    }

    //Invokation of camera/gallery for image input picture 2
    public void Pic2Action(){

        // Slot 2 counterpart of Pic1Action.
        picSelected=2;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.sampleuser", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("selected","2").apply();

        //add logging
        Log.d("cameraipic2",picSelected.toString());

        showPictureDialog();
    }

    //Invokation of camera/gallery for image input picture 3
    public void Pic3(){

        // Same as Pic1, for slot 3.
        picSelected=3;
        picCounter.setText("3");
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.sampleuser", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("selected","3").apply();

        //add logging
        Log.d("camera3",picSelected.toString());

        checkIfPermission();
    }

    //Invokation of camera/gallery for image input picture 3
    public void Pic3Action(){

        // Slot 3 counterpart of Pic1Action.
        picSelected=3;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.sampleuser", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("selected","3").apply();

       //add logging
        Log.d("cameraipic3",picSelected.toString());

        showPictureDialog();
    }

    //Get picture from gallery / camera
    private void showPictureDialog(){

        // Dismissing the dialog without a choice starts nothing and leaves picSelected on its
        // slot.
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this);
        pictureDialog.setTitle(getString(R.string.selectTitle));
        // The click handler relies on this order: index 0 is the gallery, 1 the camera.
        String[] pictureDialogItems = {getString(R.string.gallery), getString(R.string.camera)};
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                choosePhotoFromGallery();
                                break;
                            case 1:
                                takePhotoFromCamera();

                                //add logging
                                Log.d("cameraFromCamera",picSelected.toString());

                                break;
                        }
                    }
                });
        pictureDialog.show();
    }

    /**
     * The chosen image comes back as a content Uri in the result's data, under GALLERY.
     */
    public void choosePhotoFromGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(galleryIntent, GALLERY);
    }

    /**
     * No output Uri is given, so the camera app returns only a small bitmap in the "data" extra,
     * under CAMERA.
     */
    private void takePhotoFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, CAMERA);
    }

    /**
     * Compresses the bitmap to JPEG at quality 90 in memory and writes it to DCIM on external
     * storage as "<current milliseconds>.jpg". It then asks the media scanner to index the file
     * and returns its absolute path, or an empty string if any IOException occurs.
     */
    public String saveImage(Bitmap myBitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        File wallpaperDirectory = new File(
                Environment.getExternalStorageDirectory() + IMAGE_DIRECTORY);
        // have the object build the directory structure, if needed.
        if (!wallpaperDirectory.exists()) {
            // mkdirs also creates missing parents; its result is ignored, so a failure shows up as
            // an IOException further down.
            wallpaperDirectory.mkdirs();
        }

        String filePath = "";


        try {
            File f = new File(wallpaperDirectory, Calendar.getInstance()
                    .getTimeInMillis() + ".jpg");
            f.createNewFile();
            FileOutputStream fo = new FileOutputStream(f);
            fo.write(bytes.toByteArray());
            // Makes the file visible to gallery apps; the scan is asynchronous and has no callback
            // here.
            MediaScannerConnection.scanFile(this,
                    new String[]{f.getPath()},
                    new String[]{"image/jpeg"}, null);
            fo.close();
            Log.d("TAG", "File Saved::--->" + f.getAbsolutePath());

           filePath = f.getAbsolutePath();

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return filePath;
    }

    //Check if permission to access camera

    public void checkIfPermission() {

        // Runtime permission checks exist only from API 23; below that, install-time grants apply
        // and the dialog opens at once. From 23, with camera granted, a missing storage grant
        // leads to a storage-only request under GALLERY.
        if (Build.VERSION.SDK_INT >= 23) {
            //1. verify if permission to access camera is granted otherwise request it (optional ops)
            if (checkSelfPermission(Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
                // The dialog then opens from onRequestPermissionsResult, once both are granted.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA}, CAMERA);
            }

            //2. verify if permission to access gallery is granted otherwise ask for it (permission request very first)
            else if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                // Camera permission is granted here, so storage decides whether the dialog opens.
                if (picSelected == 0) {
                    SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.sampleuser", Context.MODE_PRIVATE);
                    selectedData = sharedPreferences.getString("selected", "1");
                    picSelected = Integer.valueOf(selectedData);
                }
                if (picSelected == 1) {
                    Log.d("cameraifPermission1", picSelected.toString());
                    Pic1Action();
                }
                if (picSelected == 2) {
                    Log.d("cameraifPermission2", picSelected.toString());
                    Pic2Action();
                }
                if (picSelected == 3) {
                    Log.d("cameraifPermission3", picSelected.toString());
                    Pic3Action();
                }
            }
            else {
                // The dialog then opens from onRequestPermissionsResult once storage is granted.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, GALLERY);
            }
        }
        else {
            // Same slot recovery and dispatch as the API 23 branch.
            if (picSelected==0) {
                SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.sampleuser", Context.MODE_PRIVATE);
                selectedData = sharedPreferences.getString("selected", "1");
                picSelected = Integer.valueOf(selectedData);
            }
            if (picSelected==1){
                Log.d("cameraifPermission1",picSelected.toString());
                Pic1Action();
            }
            if (picSelected==2){
                Log.d("cameraifPermission2",picSelected.toString());
                Pic2Action();
            }
            if (picSelected==3){
                Log.d("cameraifPermission3",picSelected.toString());
                Pic3Action();
            }
        }
    }

    //Retrieve image from gallery / camera
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bitmap bitmap;

        // resultCode is never read; a cancelled pick is recognised only by data being null.
        if (requestCode == GALLERY) {
            if (data != null) {
                Uri contentURI = data.getData();
                try {
                    // The full-size image is read here, saved, then decoded again from the saved
                    // file for the button.
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), contentURI);

                    // Gallery results choose the slot from picSelected, while camera results below
                    // go by picCounter.
                    if (picSelected==0) {
                        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.sampleuser", Context.MODE_PRIVATE);
                        selectedData = sharedPreferences.getString("selected", "1");
                        picSelected = Integer.valueOf(selectedData);
                    }

                    if (picSelected==1) {
                        path1 = saveImage(bitmap);
                        pic1.setImageBitmap(BitmapFactory.decodeFile(path1));

                    }else if (picSelected==2){
                        path2 = saveImage(bitmap);
                        pic2.setImageBitmap(BitmapFactory.decodeFile(path2));

                    }else if (picSelected==3){
                        path3 = saveImage(bitmap);
                        pic3.setImageBitmap(BitmapFactory.decodeFile(path3));
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // Read failures end in a toast and leave every path unchanged.
                    Toast toast = Toast.makeText(this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        if (requestCode == CAMERA) {

            Log.d("cameraIntent1",picSelected.toString());
            //no result data when the camera was cancelled
            if (data != null && data.getExtras() != null) {
                bitmap = (Bitmap) data.getExtras().get("data");

                // If the counter holds anything but "1", "2" or "3", the photo is discarded.
                String pic = picCounter.getText().toString();

                if (pic.equals("1")){
                    path1 = saveImage(bitmap);
                    pic1.setImageBitmap(BitmapFactory.decodeFile(path1));
                }
                else if (pic.equals("2")){
                    path2 = saveImage(bitmap);
                    pic2.setImageBitmap(BitmapFactory.decodeFile(path2));

                }else if (pic.equals("3")){
                    path3 = saveImage(bitmap);
                    pic3.setImageBitmap(BitmapFactory.decodeFile(path3));

                }
            }

        }
    }
}
