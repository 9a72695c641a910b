/*
 * Lets the user edit an existing Task record found by its objectId: the text fields are prefilled
 * from the launching intent's extras, and the record's three stored pictures are downloaded into
 * the image buttons. Tapping a picture slot records which slot (1 to 3) was chosen, both in
 * picSelected and in the "selectedModify" shared preference. It then runs the permission check and
 * offers gallery or camera, and onActivityResult puts the returned bitmap into that slot. save
 * checks the three text fields, fetches the record again, overwrites its text values and uploads
 * whatever the three buttons currently show as PNG files. pause and restore bracket the background
 * work, blocking touch and showing the spinner until the work ends or fails.
 */
package com.norvevia.jf.chop;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class my_task_modify extends AppCompatActivity {
    /**
     * The first five fields hold the intent extras; taskId is the objectId that both the load
     * query and the save query match on.
     */
    String taskTitle,taskDescription,taskAmount,taskAmountType,taskId;
    EditText text_taskAmount,text_taskDescription,text_taskTitle;
    RadioButton radioTotal;
    ImageButton image1,image2,image3;
    /**
     * 0 means no slot has been chosen in this instance, and 1, 2 and 3 stand for image1, image2
     * and image3. The value is mirrored in the "selectedModify" preference so it can be read back
     * whenever this field is 0, as it is in a freshly created instance.
     */
    Integer picSelected = 0;
    /**
     * These request codes are used for both permission requests and startActivityForResult.
     * onActivityResult uses them to tell a gallery result from a camera result, while
     * onRequestPermissionsResult ignores them.
     */
    private int GALLERY = 111, CAMERA = 222;
    String selectedData;
    /**
     * Hold the last decoded downloads; save reads the images back from the buttons, not from these
     * fields.
     */
    Bitmap bitmap1,bitmap2,bitmap3;
    // save() uploads what the image buttons show, so touch comes back only once the three stored
    // pictures have arrived
    int imagesLoaded = 0;
    private ProgressBar progressSpinner = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_task_modify);
        text_taskAmount=(EditText)findViewById(R.id.my_task_modify_taskAmount);
        radioTotal=(RadioButton)findViewById(R.id.my_task_modify_total);
        RadioButton radioPerHour=(RadioButton)findViewById(R.id.my_task_modify_perHour);
        text_taskTitle=(EditText)findViewById(R.id.my_task_modify_taskTitle);
        text_taskDescription=(EditText)findViewById(R.id.my_task_modify_taskDescription);
        image1=(ImageButton)findViewById(R.id.my_task_modify_image1);
        image2=(ImageButton)findViewById(R.id.my_task_modify_image2);
        image3=(ImageButton)findViewById(R.id.my_task_modify_image3);
        progressSpinner=(ProgressBar)findViewById(R.id.my_task_modify_progress);
        progressSpinner.setVisibility(View.INVISIBLE);
        Intent intent=getIntent();
        taskTitle=intent.getStringExtra("taskTitle");
        taskDescription=intent.getStringExtra("taskDescription");
        taskAmount=intent.getStringExtra("taskAmount");
        taskAmountType=intent.getStringExtra("taskAmountType");
        taskId=intent.getStringExtra("taskId");
        // Touch stays blocked from here until restore runs, either on a query error, when no
        // record matches, or when the third image callback arrives.
        pause();
        ParseQuery <ParseObject> query= ParseQuery.getQuery("Task");
        // objectId is unique per class, so the result list holds at most one record.
        query.whereEqualTo("objectId",taskId);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if(e==null){
                    // An error or an empty result means no image downloads will start, so restore
                    // is called at once instead of waiting for the counter.
                    if(objects.size()>0){
                        for(ParseObject object:objects) {
                            ParseFile file1 = (ParseFile) object.get("imageFile1");
                            file1.getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] data1, ParseException e) {
                                    if (e == null) {
                                        // A failed or empty download leaves that button showing
                                        // its layout image, but it still counts toward the three
                                        // callbacks below.
                                        if (data1 != null) {
                                            bitmap1 = BitmapFactory.decodeByteArray(data1, 0, data1.length);
                                            image1.setImageBitmap(bitmap1);
                                        }
                                    }
                                    // The three downloads can finish in any order. If image 2
                                    // arrives first, then 1, then 3, the counter goes 1, 2, 3, and
                                    // the third callback, whichever file it belongs to, gives
                                    // touch back.
                                    if (++imagesLoaded == 3) {
                                        restore();
                                    }
                                }
                            });
                            ParseFile file2 = (ParseFile) object.get("imageFile2");
                            file2.getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] data2, ParseException e) {
                                    if (e == null) {
                                        if (data2 != null) {
                                            bitmap2 = BitmapFactory.decodeByteArray(data2, 0, data2.length);
                                            image2.setImageBitmap(bitmap2);
                                        }
                                    }
                                    if (++imagesLoaded == 3) {
                                        restore();
                                    }
                                }
                            });
                            final ParseFile file3 = (ParseFile) object.get("imageFile3");
                            file3.getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] data3, ParseException e) {
                                    if(e==null){
                                        if(data3!=null){
                                            bitmap3 = BitmapFactory.decodeByteArray(data3, 0, data3.length);
                                            image3.setImageBitmap(bitmap3);
                                        }
                                    }
                                    if (++imagesLoaded == 3) {
                                        restore();
                                    }
                                }
                            });
                        }
                    }else{
                        restore();
                    }
                }else{
                    restore();
                }
            }
        });
        // These run immediately, before the query returns, and use the intent extras rather than
        // values from the server record.
        text_taskAmount.setText(taskAmount);
        // Only the exact string "Per hour" checks the per-hour button; any other value leaves the
        // layout's default selection.
        if(taskAmountType.equals("Per hour")){
            radioPerHour.setChecked(true);
        }
        text_taskTitle.setText(taskTitle);
        text_taskDescription.setText(taskDescription);
    }
    /**
     * Resets the slot to the camera placeholder drawable; a later save uploads that placeholder as
     * the slot's image.
     */
    public void removePic1(View v){
        image1.setImageResource(R.drawable.cam);
    }
    public void removePic2(View v){
        image2.setImageResource(R.drawable.cam);
    }
    public void removePic3(View v){
        image3.setImageResource(R.drawable.cam);
    }
    /**
     * The slot is kept both in the field and, through an asynchronous apply, in the preference,
     * before permissions are checked.
     */
    public void selectPic1(View view){
        picSelected = 1;
        // Mode 0 is MODE_PRIVATE, so the file is private to this app.
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.prefs",0);
        sharedPreferences.edit().putString("selectedModify",picSelected.toString()).apply();
        checkIfPermission();
    }
    public void selectPic2(View view){
        picSelected = 2;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.prefs",0);
        sharedPreferences.edit().putString("selectedModify",picSelected.toString()).apply();
        checkIfPermission();
    }
    public void selectPic3(View view){
        picSelected = 3;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.prefs",0);
        sharedPreferences.edit().putString("selectedModify",picSelected.toString()).apply();
        checkIfPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The field is 0 only in an instance where no slot was tapped. The stored slot is then
            // used, and "1" is the default when nothing was ever stored.
            if(picSelected==0){
                SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.prefs",0);
                selectedData = sharedPreferences.getString("selectedModify", "1");
                picSelected=Integer.valueOf(selectedData);
            }
            // Each PicNAction stores its slot again and opens the gallery or camera dialog; at
            // most one of these runs, since picSelected holds a single value.
            if(picSelected==1){
                Pic1Action();
            }
            if (picSelected==2){
                Pic2Action();
            }
            if(picSelected==3){
                Pic3Action();
            }
        }
    }

    /**
     * On API 23 and later, camera and storage are requested separately. The picker opens here only
     * if both are already granted; otherwise it opens from onRequestPermissionsResult. Below API
     * 23, permissions are granted at install, so the picker opens directly.
     */
    public void checkIfPermission(){
        if(Build.VERSION.SDK_INT>=23){
            if(checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{android.Manifest.permission.CAMERA},CAMERA);
            }
            else if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]
                        {Manifest.permission.READ_EXTERNAL_STORAGE},GALLERY);
            }else{
                // Both permissions are held, so the slot is recovered the same way as after a
                // permission grant and its dialog opens directly.
                if(picSelected==0){
                    SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.prefs",0);
                    selectedData = sharedPreferences.getString("selectedModify", "1");
                    picSelected=Integer.valueOf(selectedData);
                }
                if(picSelected==1){
                    Pic1Action();
                }
                if (picSelected==2){
                    Pic2Action();
                }
                if(picSelected==3){
                    Pic3Action();
                }
            }
        }else{
            // Below API 23 there is no runtime check, so this goes straight to the slot's dialog.
            if(picSelected==0){
                SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.prefs",0);
                selectedData = sharedPreferences.getString("selectedModify", "1");
                picSelected=Integer.valueOf(selectedData);
            }
            if(picSelected==1){
                Pic1Action();
            }
            if (picSelected==2){
                Pic2Action();
            }
            if(picSelected==3){
                Pic3Action();
            }
        }
    }
    /**
     * Rewriting the slot here keeps the field and the preference matching the slot whose dialog is
     * about to open.
     */
    public void Pic1Action(){
        picSelected = 1;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.prefs",0);
        sharedPreferences.edit().putString("selectedModify",picSelected.toString()).apply();
        showPictureDialog();
    }
    public void Pic2Action(){
        picSelected = 2;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.prefs",0);
        sharedPreferences.edit().putString("selectedModify",picSelected.toString()).apply();
        showPictureDialog();
    }
    public void Pic3Action(){
        picSelected = 3;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.prefs",0);
        sharedPreferences.edit().putString("selectedModify",picSelected.toString()).apply();
        showPictureDialog();
    }
    private void showPictureDialog(){
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this);
        pictureDialog.setTitle(getString(R.string.selectTitle));
        String[] pictureDialogItems = {
                getString(R.string.gallery),
                getString(R.string.camera)};
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into pictureDialogItems: 0 is the gallery entry and 1
                        // the camera entry.
                        switch (which) {
                            case 0:
                                choosePhotoFromGallary();
                                break;
                            case 1:
                                takePhotoFromCamera();
                                break;
                        }
                    }
                });
        pictureDialog.show();
    }
    public void choosePhotoFromGallary() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The GALLERY code sends the picked image to the first branch of onActivityResult.
        startActivityForResult(galleryIntent, GALLERY);
    }
    private void takePhotoFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // No output URI is supplied, so the camera app returns only a small thumbnail bitmap in
        // the "data" extra, which the CAMERA branch reads.
        startActivityForResult(intent, CAMERA);
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap;
        // resultCode is not checked; a cancelled pick returns null data, so this branch is
        // skipped.
        if (requestCode == GALLERY) {
            if (data != null) {
                Uri contentURI = data.getData();
                try {
                    // Loads the full picked image through the content resolver; a read failure is
                    // shown as a toast with the exception's message appended.
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), contentURI);
                    if(picSelected==0){
                        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.prefs",0);
                        selectedData = sharedPreferences.getString("selectedModify", "1");
                        picSelected=Integer.valueOf(selectedData);
                    }
                    // The else-if chain changes exactly one button for a slot of 1 to 3 and
                    // changes none for any other value.
                    if(picSelected==1){
                        image1.setImageBitmap(bitmap);
                    }else if(picSelected==2){
                        image2.setImageBitmap(bitmap);
                    }else if(picSelected==3){
                        image3.setImageBitmap(bitmap);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, getString(R.string.errorMessage)+e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
        // A cancelled capture returns no data
        if (requestCode == CAMERA && data != null && data.getExtras() != null) {
            // The thumbnail bitmap from the camera's "data" extra.
            bitmap = (Bitmap) data.getExtras().get("data");
            if(picSelected==0){
                SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.prefs",0);
                selectedData = sharedPreferences.getString("selectedModify", "1");
                picSelected=Integer.valueOf(selectedData);
            }
            if(picSelected==1){
                image1.setImageBitmap(bitmap);
            }else if(picSelected==2){
                image2.setImageBitmap(bitmap);
            }else if(picSelected==3){
                image3.setImageBitmap(bitmap);
            }
        }
    }
    public void save(View v){
        // Touch is blocked first, so each validation failure has to call restore before it shows
        // its toast.
        pause();
        // Fields are checked in the order amount, title, description, and only the first empty one
        // is reported. With both amount and title empty, only the no-amount toast appears.
        if(text_taskAmount.getText().toString().isEmpty()){
            restore();
            Toast.makeText(this,getString(R.string.my_task_modify_noAmount),Toast.LENGTH_LONG).show();
        }else if(text_taskTitle.getText().toString().isEmpty()) {
            restore();
            Toast.makeText(this,getString(R.string.my_task_modify_noTitle),Toast.LENGTH_LONG).show();
        }else if (text_taskDescription.getText().toString().isEmpty()){
            restore();
            Toast.makeText(this,getString(R.string.my_task_modify_noDescription),Toast.LENGTH_LONG).show();
        }else {
            // The record is fetched again so that the new values are put on the server object and
            // saved with it.
            ParseQuery <ParseObject> query=ParseQuery.getQuery("Task");
            query.whereEqualTo("objectId",taskId);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if(e==null){
                        if(objects.size()>0){
                            for(ParseObject object:objects){
                                object.put("amount",text_taskAmount.getText().toString());
                                // Total checked gives "Total"; otherwise the value is "Per hour",
                                // the same string onCreate compares against.
                                if(radioTotal.isChecked()){
                                    object.put("amountType","Total");
                                }else{
                                    object.put("amountType","Per hour");
                                }
                                object.put("title",text_taskTitle.getText().toString());
                                object.put("description",text_taskDescription.getText().toString());
                                // The upload takes whatever image1 currently shows, whether a
                                // downloaded picture, a new pick or the placeholder, and encodes
                                // it as PNG. The quality value of 100 has no effect for PNG, which
                                // is lossless.
                                Bitmap bitmapForParse = null;
                                Drawable drawable = image1.getDrawable();
                                bitmapForParse=((BitmapDrawable)drawable).getBitmap();
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bitmapForParse.compress(Bitmap.CompressFormat.PNG,100,stream);
                                byte[] byteArray = stream.toByteArray();
                                // A new ParseFile named image1.png wraps the PNG bytes and
                                // replaces imageFile1 on every save, even when the picture was not
                                // changed.
                                ParseFile file = new ParseFile("image1.png",byteArray);
                                object.put("imageFile1",file);
                                Bitmap bitmapForParse1 = null;
                                // The same encode-and-replace step follows for image2 into
                                // imageFile2.
                                Drawable drawable1 = image2.getDrawable();
                                bitmapForParse1=((BitmapDrawable)drawable1).getBitmap();
                                ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
                                bitmapForParse1.compress(Bitmap.CompressFormat.PNG,100,stream1);
                                byte[] byteArray1 = stream1.toByteArray();
                                ParseFile file1 = new ParseFile("image2.png",byteArray1);
                                object.put("imageFile2",file1);
                                Bitmap bitmapForParse2 = null;
                                // The same step follows for image3 into imageFile3.
                                Drawable drawable2 = image3.getDrawable();
                                bitmapForParse2=((BitmapDrawable)drawable2).getBitmap();
                                ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                                bitmapForParse2.compress(Bitmap.CompressFormat.PNG,100,stream2);
                                byte[] byteArray2 = stream2.toByteArray();
                                ParseFile file2 = new ParseFile("image3.png",byteArray2);
                                object.put("imageFile3",file2);
                                // The whole object, with its text fields and three new file
                                // fields, is written in one background save.
                                object.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if(e==null){
                                            // On success, touch is restored and Post_Final opens
                                            // with the confirmation message as its "finalMessage"
                                            // extra; this activity is not finished here.
                                            restore();
                                            Intent intent=new Intent(getApplicationContext(),Post_Final.class);
                                            intent.putExtra("finalMessage",getString(R.string.my_task_modify_final));
                                            startActivity(intent);
                                        }else{
                                            restore();
                                            // On failure, the error text is followed by the
                                            // exception's localized message.
                                            Toast.makeText(my_task_modify.this,getString(R.string.errorMessage)+e.getLocalizedMessage().toString(),Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }else{
                            // No matching record: touch is restored without any message.
                            restore();
                        }
                    }else{
                        // Query error: touch is restored without any message.
                        restore();
                    }
                }
            });
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE stops the window from receiving touch events, so no view can be tapped
     * until restore clears the flag.
     */
    public void pause(){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, // make the background UN-clickable
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }
    /**
     * Clearing a flag that is not set changes nothing, so extra restore calls do no harm.
     */
    public void restore(){
        // Stop the progressSpinner
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
