/*
 * Drives account creation and login, either with a typed email and password or through Facebook,
 * and then resumes the action the user started before being sent here. onCreate prepares three
 * task image files and a placeholder profile picture, checks connectivity, reads the "Came from"
 * extra and registers the Facebook callback. Next, signup or the Facebook callback creates or logs
 * in a Parse user and calls userRedirect. userRedirect picks postTask, workerMadeOffer or a return
 * to Main, and those paths save to Parse and send email requests through Volley. Many fields are
 * shared state that one async callback writes and the next reads, and pause and restore block and
 * unblock touch around background steps.
 */
package com.norvevia.jf.chop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own key listener, so Enter on the password field submits, and as its own click
 * listener, so tapping the background hides the keyboard.
 */
public class Signup extends AppCompatActivity implements View.OnKeyListener,
        View.OnClickListener{

    /**
     * Mode of the form, either "Signup" or "Login". loginORsignup flips it and signup branches on
     * it, and the activity starts in Signup mode.
     */
    String loginType = "Signup";
    String testFBid = "newUSer";


    ParseFile file;
    ParseFile file1;
    ParseFile file2;
    ParseFile file3;
    ParseFile fileFB;

    ProgressBar progressSpinner2 = null;

    CheckBox Iagree;

    private final String URL = "www.taskmail.example/phpEmails/newTask.php";
    /**
     * Query parameter names that readyToSend uses by index. Each position must stay paired with
     * the value appended at that index.
     */
    private final String[] parameters =
            {"to", "subject", "title","description","amount", "amountType" };


    /**
     * Endpoint for offer emails. readyToSendOffer builds its URL from it the same way readyToSend
     * uses URL.
     */
    private final String URLoffer = "www.taskmail.example/phpEmails/newOffer.php";
    /**
     * Parameter names for readyToSendOffer, matched by index to recipient, subject, task title,
     * offer amount, worker handle and offer timing.
     */
    private final String[] parametersOffer =
            {"to", "subject", "title","amount", "taskerUsername", "doneWhen" };

    /**
     * Endpoint for the worker notification emails that readyToSendNotification builds.
     */
    private final String URLNotification = "www.taskmail.example/phpEmails/notification.php";
    /**
     * Parameter names for readyToSendNotification. They use the same order as the new-task email
     * but go to a worker address.
     */
    private final String[] parametersNotification =
            {"to", "subject", "title","description", "amount", "amountType" };


    /**
     * Recipient address shared between a query callback and the send method it calls. sendNewTask
     * and sendEmailOffer set it just before readyToSend or readyToSendOffer reads it.
     */
    String toEmail;
    /**
     * objectId of the user who posted the task, taken from the Task row in sendEmailOffer and used
     * to look up that user's email.
     */
    String ownerId;
    String offer;
    String toEmailoffer = "";
    String userPaypal;

    /**
     * Value of the "Came from" extra. userRedirect switches on it to decide what happens after a
     * successful login or signup.
     */
    String cameFrom;

    /**
     * Facebook profile fields filled in the Graph callback. For Facebook accounts, fbId becomes
     * the Parse username and fbLastName the password.
     */
    String fbId;
    String fbLastName;
    String fbFirstName;
    String fbEmail;
    String fbLink;
    String fbName;
    String fbGender;


    /**
     * Receives the Facebook login result. onActivityResult must forward to it, or the LoginButton
     * callback never runs.
     */
    CallbackManager callbackManager;

    /**
     * imageTest receives the Facebook picture, which is later read back as a bitmap for a new
     * user's profile. profileTemp supplies the default profile image in onCreate.
     */
    ImageView imageTest;
    ImageView profileTemp;

    /**
     * Task coordinates from the intent. postTask sets them and notifyWorkers uses them as the
     * origin for distances.
     */
    Double latitude;
    Double longitude;

    /**
     * Distance in kilometres from the task to the worker being checked in notifyWorkers.
     */
    Float dist;

    String taskType;
    String taskTitle;
    String taskDescription;
    String taskLocationAddress;
    String taskLocationCity;
    String taskLocationProvince;
    String taskLocationPostal;
    String taskAmount;
    String taskAmountType;
    String path1;
    String path2;
    String path3 = "";
    String image1_base64;
    String image2_base64;
    String image3_base64;
    /**
     * Handle of the current user. workerMadeOffer loads it, workerPostToDB stores it with the
     * offer, and readyToSendOffer puts it in the email.
     */
    String userHandle;
    String taskId;
    String offerType;
    String offerWhen;
    String offerComments;
    String userId;
    /**
     * Decoded profile picture of the offering worker. workerMadeOffer sets it before calling
     * workerPostToDB, which compresses it.
     */
    Bitmap userPicture;
    String toWorker;

    /**
     * fbLogin sets this to "Yes" or "No" from the terms checkbox. The Facebook success callback
     * logs out and stops on "No".
     */
    String okToProceed;

    /**
     * JPEG bytes of the attached pictures, kept in fields after the ParseFile objects are made
     * from them.
     */
    byte[] img1;
    byte[] img2;
    byte[] img3;


    /**
     * Toggles the form between registration and login. In Signup mode the terms checkbox and its
     * button are visible and the action button reads register. In Login mode both are hidden. Each
     * call flips loginType, so the first tap from the initial "Signup" state switches to Login.
     */
    public void loginORsignup(View view){

        TextView loginTypeText = (TextView)findViewById(R.id.loginTypeText);
        TextView topLabel = (TextView)findViewById(R.id.Signup_topLabel);

        Button loginButton = (Button)findViewById(R.id.loginButton);
        Button nextButton = (Button)findViewById(R.id.actionButton);
        Button IagreeBtn = (Button)findViewById(R.id.signup_IagreeTermsBtn);
        Iagree = (CheckBox)findViewById(R.id.signup_IagreeTerms);

        // Leaving Login mode: restore the registration labels and show the terms controls again.
        if (loginType != "Signup") {
            loginTypeText.setText(getString(R.string.signup_already));
            loginButton.setText(getString(R.string.signup_loginScreen));
            nextButton.setText(getString(R.string.signup_register));

            topLabel.setText(getString(R.string.signup_register));

            Iagree.setVisibility(View.VISIBLE);
            IagreeBtn.setVisibility(View.VISIBLE);

            loginType = "Signup";
        } else {
            // Leaving Signup mode: show login labels and hide the terms controls, which signup
            // only checks in Signup mode.
            loginTypeText.setText(getString(R.string.signup_noAccount));
            loginButton.setText(getString(R.string.signup_registerScreen));
            nextButton.setText(getString(R.string.signup_login));

            topLabel.setText(getString(R.string.signup_login));

            Iagree.setVisibility(View.INVISIBLE);
            IagreeBtn.setVisibility(View.INVISIBLE);

            loginType = "Login";
        }
    }

    /**
     * Copies a stream into memory 1024 bytes at a time until read returns -1. A 2500-byte stream
     * takes reads of 1024, 1024 and 452 bytes. The caller keeps ownership of the stream, which
     * this method does not close.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Handles the action button in both modes. The email field gives both the username and the
     * email. Username and password are lowercased, so a later login compares the same folded text
     * that signup stored. Empty fields stop with a toast. On success, userRedirect resumes the
     * interrupted flow.
     */
    public void signup(View view) {

        // Blocks touches and shows the spinner. Each failing branch below calls restore to undo
        // this.
        pause();

        final EditText rawUser = (EditText) findViewById(R.id.main_profile_handle);
        final String username = rawUser.getText().toString().toLowerCase();
        final EditText rawPassword = (EditText) findViewById(R.id.password);
        final String password = rawPassword.getText().toString().toLowerCase();

        // Checks the raw text. Only an empty string is rejected, so input made only of spaces
        // passes through.
        if (rawUser.getText().toString().isEmpty()) {
            restore();
            Toast.makeText(this, getString(R.string.signup_noEmail), Toast.LENGTH_LONG).show();
        } else if (rawPassword.getText().toString().isEmpty()) {
            restore();
            Toast.makeText(this, getString(R.string.signup_noPassword), Toast.LENGTH_LONG).show();

        } else {

            Log.d("work1", "1");

            // Signup mode requires the terms checkbox to be ticked. Login mode skips that check.
            if (loginType == "Signup") {

                Iagree = (CheckBox)findViewById(R.id.signup_IagreeTerms);

                if (Iagree.isChecked()){

                    Log.d("work1", "2");

                    // The email doubles as the username. Profile fields are created empty, and the
                    // handle gets a marker value that workerMadeOffer later treats as an
                    // unfinished profile.
                    ParseUser user = new ParseUser();
                    user.setUsername(username);
                    user.setPassword(password);
                    user.setEmail(username);

                    // MAYBE DELETE THESE
                    user.put("handle", "new$!");
                    user.put("numberOfRatings", 0);
                    user.put("PaypalEmail", "");
                    user.put("name", "");
                    user.put("cell", "");
                    user.put("home","");
                    user.put("ext", "");
                    user.put("lastName", "");
                    user.put("firstName", "");
                    user.put("gender", "");
                    user.put("Experience", "");

                    // file is the placeholder picture built and uploaded in onCreate.
                    user.put("profilePic", file);

                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {

                                // Stores the lowercased username and the new session token in
                                // preferences before redirecting.
                                saveData(username, ParseUser.getCurrentUser().getSessionToken());
                                userRedirect();
                            } else {
                                restore();
                                Toast.makeText(Signup.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
                else {
                    restore();
                    Toast.makeText(this, getString(R.string.signup_mustAgree), Toast.LENGTH_LONG).show();
                }
            }

            else {
                // Login mode: on failure user is null and the exception text is shown. On success,
                // control goes straight to userRedirect.
                ParseUser.logInInBackground(username, password, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        if (user != null) {
                            userRedirect();
                        } else {
                            restore();
                            Toast.makeText(Signup.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

        }

    }

    /**
     * Builds the task attachments and the placeholder picture, probes connectivity, inflates the
     * layout and registers the Facebook callback. pause is called only after progressSpinner2 has
     * been looked up, because pause and restore both change that view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Iagree = (CheckBox)findViewById(R.id.signup_IagreeTerms);

        // 1. save the image

        Intent intent = getIntent();
        // The three image paths come from the launching screen. A null or empty path falls back to
        // the camera drawable.
        path1 = intent.getStringExtra("image1_path");
        path2 = intent.getStringExtra("image2_path");
        path3 = intent.getStringExtra("image3_path");

        // A path is present: decode the file, re-encode it as JPEG at quality 100 and wrap the
        // bytes in a ParseFile. The base64 copy comes from a second decode of the same file.
        if (path1 != null && path1.length() > 0) {
            image1_base64 = getBase64EncodedImage(path1);
            Bitmap bm = BitmapFactory.decodeFile(path1);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            img1 = baos.toByteArray();
            file1 = new ParseFile("image1.png", img1);

        } else {
            // No image: use the app's camera drawable as PNG, so file1 is set in either branch and
            // postTask always has a file to attach.
            Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.cam)).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            file1 = new ParseFile("image1.png", byteArray);
        }

        // Same handling as the first image. A present path becomes JPEG bytes in file2, otherwise
        // the camera drawable is used.
        if (path2 != null && path2.length() > 0) {
            image2_base64 = getBase64EncodedImage(path2);
            Bitmap bm = BitmapFactory.decodeFile(path2);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            img2 = baos.toByteArray();
            file2 = new ParseFile("image2.png", img2);
        } else {

            Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.cam)).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            file2 = new ParseFile("image2.png", byteArray);

        }

        // Same handling for the third image, filling file3 and img3.
        if (path3 != null && path3.length() > 0) {
            image3_base64 = getBase64EncodedImage(path3);
            Bitmap bm = BitmapFactory.decodeFile(path3);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            img3 = baos.toByteArray();
            file3 = new ParseFile("image3.png", img3);

        } else {
            Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.cam)).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            file3 = new ParseFile("image3.png", byteArray);
        }

        // Checks Internet connectivity

        ParseQuery<ParseObject> internetQuery = ParseQuery.getQuery("TestInternet");
        // Queries a TestInternet class as a reachability probe. A query error sends the user to
        // Main with a no-internet toast. Success, even with zero rows, changes nothing.
        internetQuery.whereEqualTo("IsConnected", "Yes");
        internetQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objectsInternet, ParseException e) {
                if(e == null){
                    if (objectsInternet.size() > 0){
                    }
                }
                else {
                    Intent intentInternet = new Intent(getApplicationContext(), Main.class);
                    startActivity(intentInternet);
                    Toast.makeText(Signup.this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Views looked up below come from this layout.
        setContentView(R.layout.signup);

        imageTest = (ImageView) findViewById(R.id.signup_test);
        progressSpinner2 = (ProgressBar) findViewById(R.id.signup_progressBAR);
        profileTemp = (ImageView)findViewById(R.id.signup_tempProfile);

        progressSpinner2.setVisibility(View.INVISIBLE);

        ((EditText) findViewById(R.id.password)).setOnKeyListener(this);
        // Tapping the background reaches onClick, which hides the soft keyboard. The password
        // field's Enter key reaches onKey.
        ImageView bg = (ImageView) findViewById(R.id.main_profile_BG);
        bg.setOnClickListener(this);

        // Turns the default profile image into PNG bytes. Email signups attach this file as
        // profilePic.
        Bitmap bitmap = ((BitmapDrawable) profileTemp.getDrawable()).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        file = new ParseFile("image.png",byteArray);

        pause();

        // Uploads the placeholder while the screen is blocked. Both outcomes restore, and a
        // failure also shows the error.
        file.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    restore();
                } else {
                    restore();
                    Toast.makeText(Signup.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Read once here. userRedirect depends on it after any login path finishes.
        Intent intentFrom = getIntent();
        cameFrom = intentFrom.getStringExtra("Came from");

        // Facebook login

        callbackManager = CallbackManager.Factory.create();

        // The Facebook button reports through the callback registered below, which runs only after
        // the CallbackManager sees the activity result.
        LoginButton loginButton = (LoginButton) findViewById(R.id._fb_login);
        // Requests the email permission because the Graph callback reads the email field.
        loginButton.setReadPermissions("email");

        // Callback registration

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // fbLogin sets okToProceed from the terms checkbox. Declining logs the Facebook
                // session out again, so no account is created or opened.
                if (okToProceed.equals("No")) {
                    LoginManager.getInstance().logOut();
                    restore();
                    return;
                }

                Log.d("work1", "4");

                // Now we check in Parse if the user exists already

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {

                                // The screen stays blocked from here until a redirect or an error
                                // path calls restore.
                                pause();

                                // 2. save the Facebook data in Parse

                                try {
                                    Log.d("work1", "5");

                                    // getString throws JSONException when a requested field is
                                    // absent from the response, for example an account without an
                                    // email. The catch below then shows the error.
                                    fbId = object.getString("id");
                                    fbEmail = object.getString("email");
                                    fbName = object.getString("name");
                                    fbLink = object.getString("link");
                                    fbFirstName = object.getString("first_name");
                                    fbLastName = object.getString("last_name");
                                    fbGender = object.getString("gender");

                                    new RoundedTransformationBuilder()
                                            .borderColor(Color.BLACK)
                                            .borderWidthDp(3)
                                            .cornerRadiusDp(60)
                                            .oval(false)
                                            .build();

                                    // Loads the large profile picture into imageTest, and the user
                                    // lookup starts only from Picasso's callback. That way the
                                    // picture is in the view before a new user's profile is built
                                    // from it.
                                    Picasso.with(getApplicationContext())
                                            .load("https://graph.facebook.com/" + fbId + "/picture?type=large")
                                            .fit()
                                            .into(imageTest, new com.squareup.picasso.Callback() {
                                    // a new user's picture is read from imageTest: look the user up once it is there
                                    @Override
                                    public void onError() {
                                        // A failed download still goes on to the lookup, with
                                        // whatever imageTest currently shows.
                                        onSuccess();
                                    }

                                    @Override
                                    public void onSuccess() {
                                    // validation, if user does not exist yet
                                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                                    // Facebook users are stored with their Facebook id as
                                    // username, so a match means the account already exists.
                                    query.whereEqualTo("username", fbId);

                                    query.findInBackground(new FindCallback<ParseUser>() {
                                        @Override
                                        public void done(List<ParseUser> objects, ParseException e) {
                                            if (e == null) {
                                                Log.d("work1", "6");
                                                Log.d("work1FBID", fbId);
                                                Log.d("work1Link", fbLink);

                                                if (objects.size() > 0) {
                                                    // An existing account logs in with the same id and
                                                    // last-name pair that the new-user branch sets as
                                                    // username and password, so the two must change
                                                    // together. The login runs once for each matching
                                                    // row.
                                                    for (ParseObject object : objects) {

                                                        Log.d("FBFB", "existing1");

                                                            // log in directly
                                                            ParseUser.logInInBackground(fbId, fbLastName, new LogInCallback() {
                                                                @Override
                                                                public void done(ParseUser user, ParseException e) {
                                                                    if (user != null) {
                                                                        Log.d("work1", "16");
                                                                        Log.d("FBFB", "existing2");
                                                                        userRedirect();
                                                                    } else {
                                                                        Log.d("work1", "17");
                                                                        Log.d("FBFB", "existing3");
                                                                        restore();
                                                                        Toast.makeText(Signup.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            });

                                                    }

                                                } else {

                                                    // The handle is the first name plus the current
                                                    // minute and second, without zero padding. "Ann" at
                                                    // minute 14, second 7 gives "Ann147".
                                                    Calendar c = Calendar.getInstance();
                                                    int minutes = c.get(Calendar.MINUTE);
                                                    int seconds = c.get(Calendar.SECOND);

                                                    // New Facebook user: id as username, last name as
                                                    // password, and profile fields copied from the Graph
                                                    // response. The empty contact fields match those of
                                                    // an email signup.
                                                    ParseUser user = new ParseUser();
                                                    user.setUsername(fbId);
                                                    user.setPassword(fbLastName);
                                                    user.setEmail(fbEmail);

                                                    user.put("handle", fbFirstName + minutes + seconds);
                                                    user.put("numberOfRatings", 0);
                                                    user.put("PaypalEmail", "");
                                                    user.put("name", fbName);
                                                    user.put("link", fbLink);
                                                    user.put("gender", fbGender);
                                                    user.put("firstName", fbFirstName);
                                                    user.put("lastName", fbLastName);
                                                    user.put("cell", "");
                                                    user.put("home", "");
                                                    user.put("ext", "");
                                                    user.put("Experience", "");

                                                    Log.d("FBFB1", fbFirstName);
                                                    Log.d("FBFB2", fbLastName);
                                                    Log.d("FBFB3", fbId);
                                                    Log.d("FBFB4", fbEmail);

                                                    user.signUpInBackground(new SignUpCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if (e == null) {

                                                                Log.d("FBFB", "new1");

                                                                // 3. the profile picture comes from Facebook

                                                                ParseQuery<ParseUser> query = ParseUser.getQuery();
                                                                // After signUpInBackground succeeds, the new user is
                                                                // the current user. This fetches that row by
                                                                // objectId so the picture can be attached to it.
                                                                query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
                                                                query.findInBackground(new FindCallback<ParseUser>() {
                                                                    @Override
                                                                    public void done(List<ParseUser> objects, ParseException e) {
                                                                        if(e == null){
                                                                            Log.d("work1", "10");
                                                                            if (objects.size() > 0){
                                                                                Log.d("work1", "11");
                                                                                for (ParseObject object : objects) {
                                                                                    Log.d("work1", "12");

                                                                                    // Reads back the picture Picasso placed in
                                                                                    // imageTest. The cast requires the view to hold a
                                                                                    // BitmapDrawable.
                                                                                    Drawable drawable = imageTest.getDrawable();
                                                                                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                                                                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                                                                    byte[] byteArray = stream.toByteArray();
                                                                                    fileFB = new ParseFile("image.png",byteArray);

                                                                                    // The Facebook picture replaces the profilePic slot
                                                                                    // for this new user. Email signups use the
                                                                                    // placeholder file there instead.
                                                                                    object.put("profilePic", fileFB);

                                                                                    // The redirect waits until the picture has saved.
                                                                                    object.saveInBackground(new SaveCallback() {
                                                                                        @Override
                                                                                        public void done(ParseException e) {
                                                                                            if(e == null){
                                                                                                Log.d("work1", "13");
                                                                                                userRedirect();
                                                                                            }
                                                                                            else {
                                                                                                Log.d("work1", "14");
                                                                                                restore();
                                                                                                Toast.makeText(Signup.this, "Error " + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                                                                            }
                                                                                        }
                                                                                    });
                                                                                }

                                                                            } else {
                                                                                // No row came back for the new user: unblock the
                                                                                // screen without a message.
                                                                                restore();
                                                                            }

                                                                        }
                                                                        else {
                                                                            restore();
                                                                        }
                                                                    }
                                                                });

                                                            } else {

                                                                // Signup failed: also drop the Facebook session, so
                                                                // the next tap of the button starts a fresh login.
                                                                LoginManager.getInstance().logOut();

                                                                Log.d("work1", "error");
                                                                restore();
                                                                Toast.makeText(Signup.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });

                                                }

                                            }

                                            else {
                                                // The user lookup failed: unblock the screen without
                                                // a message.
                                                restore();
                                            }
                                        }
                                    });
                                    }
                                    });

                                } catch (JSONException e) {
                                    // Reached when a requested profile field is missing. The
                                    // screen is unblocked and the error text is shown.
                                    e.printStackTrace();
                                    restore();
                                    Toast.makeText(Signup.this,
                                            getString(R.string.errorMessage) + e.getLocalizedMessage().toString(),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                // Names the fields the Graph request returns. The callback above reads them with
                // getString.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "email,id,name,link,birthday,first_name,last_name,gender");
                request.setParameters(parameters);
                // Runs asynchronously. The callback above handles the response when it arrives.
                request.executeAsync();
            }

            @Override
            public void onCancel() {

                // Cancelling the Facebook dialog returns to Main.
                restore();
                Intent intent = new Intent(getApplicationContext(), Main.class);
                startActivity(intent);
            }

            @Override
            public void onError(FacebookException error) {

                // A Facebook error shows its message and also returns to Main.
                restore();

                Toast.makeText(Signup.this,
                        getString(R.string.errorMessage) + error.getLocalizedMessage(),
                        Toast.LENGTH_LONG).show();

                Intent intent = new Intent(getApplicationContext(), Main.class);
                startActivity(intent);
            }
        });
    }


    /**
     * Forwards results to the Facebook CallbackManager. Without this, the LoginButton's onSuccess,
     * onCancel and onError never fire.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FACEBOOK
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the Task row for a user who signed in partway through posting. Task details come
     * from the launching intent, and images come from file1 to file3 made in onCreate. After the
     * save it emails the admin address, notifies nearby workers and opens the confirmation screen.
     */
    public void postTask(){

        Intent intent = getIntent();
        taskType = intent.getStringExtra("Task selected");
        taskTitle = intent.getStringExtra("Task title");
        taskDescription = intent.getStringExtra("Task description");
        taskLocationCity = intent.getStringExtra("Task city");
        taskLocationAddress = intent.getStringExtra("Task address");
        taskLocationProvince = intent.getStringExtra("Task province");
        taskLocationPostal = intent.getStringExtra("Task postal");
        taskAmount = intent.getStringExtra("Task amount");
        taskAmountType = intent.getStringExtra("Task amount type");
        path1 = intent.getStringExtra("image1_path");
        path2 = intent.getStringExtra("image2_path");
        path3 = intent.getStringExtra("image3_path");

        // Missing coordinates become 0.0. These fields feed the distance check in notifyWorkers,
        // while the stored taskLocation is GeopointHelper.taskLocation.
        latitude = intent.getDoubleExtra("lat", 0.00);
        longitude = intent.getDoubleExtra("long", 0.00);

        ParseObject myTask = new ParseObject("Task");

        myTask.put("type", taskType);
        myTask.put("title", taskTitle);
        myTask.put("description", taskDescription);
        myTask.put("amount", taskAmount);
        myTask.put("amountType", taskAmountType);
        // numberOffers is stored as a string and newOff as a number. workerPostToDB parses and
        // increments each of them.
        myTask.put("numberOffers", "0");
        myTask.put("userId", ParseUser.getCurrentUser().getObjectId());
        myTask.put("userEmail", ParseUser.getCurrentUser().getEmail());
        // Status starts as "New task". workerPostToDB later replaces it with an offer count.
        myTask.put("Status", "New task");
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


        myTask.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {

                    // sendNewTask and notifyWorkers both work in the background. restore and the
                    // move to Post_Final do not wait for them.
                    sendNewTask();
                    notifyWorkers();

                    restore();

                    Intent intent = new Intent(getApplicationContext(), Post_Final.class);
                    intent.putExtra("finalMessage", getString(R.string.signup_final));
                    startActivity(intent);

                } else {

                    restore();

                    Toast.makeText(Signup.this, getString(R.string.errorMessage) + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

    }


    /**
     * Stores login details in private preferences under "username" and "sessionToken". Each key is
     * written by its own apply, which commits asynchronously.
     */
    public void saveData(String username, String sessionToken) {

        SharedPreferences sharedPreferences = this.getSharedPreferences("com.Chop.prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("username", username).apply();
        sharedPreferences.edit().putString("sessionToken", sessionToken).apply();

    }

    public boolean onKey(View view, int i, KeyEvent keyEvent) {

        // Acts only on key-down, so one Enter press submits once rather than again on key-up.
        // Returning false still passes the event on to the default handling.
        if (i == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            signup(view);
        }

        return false;
    }

    public void onClick(View view) {

        // Only the background view hides the keyboard, using the window token of whichever view
        // has focus.
        if (view.getId() == R.id.main_profile_BG) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Resumes an offer the worker started before logging in. It copies the offer and task extras
     * into fields, then reloads the current user. A handle still equal to the signup marker sends
     * the user to Worker_Incomplete with the same extras. Otherwise the profile picture is
     * downloaded and workerPostToDB adds the offer.
     */
    public void workerMadeOffer() {

        // INTENT FROM PREVIOUS VIEW

        Intent intent = getIntent();

        taskType = intent.getStringExtra("taskType");
        taskTitle = intent.getStringExtra("taskTitle");
        taskDescription = intent.getStringExtra("taskDescription");
        taskAmount = intent.getStringExtra("taskAmount");
        taskAmountType = intent.getStringExtra("taskAmountType");
        taskId = intent.getStringExtra("taskId");
        offer = intent.getStringExtra("offer");
        offerType = intent.getStringExtra("offerType");
        userId = intent.getStringExtra("userId");
        offerComments = intent.getStringExtra("offerComments");
        offerWhen = intent.getStringExtra("offerWhen");

        ParseQuery <ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId().toString());
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if(e == null){

                    if (objects.size() > 0) {

                        // some user object should exist already as this is a confirmed user
                        for (ParseObject object: objects) {

                            // handle and PaypalEmail go into fields, where workerPostToDB, the
                            // offer email and the payment-info check read them.
                            userHandle = object.getString("handle");
                            userPaypal = object.getString("PaypalEmail");

                            // This marker is the handle that email signup sets, so a match means
                            // the profile was never completed.
                            if (userHandle.equals("new$!")){
                                restore();

                                Intent intent = new Intent(getApplicationContext(), Worker_Incomplete.class);
                                intent.putExtra("taskType", taskType);
                                intent.putExtra("taskTitle", taskTitle);
                                intent.putExtra("taskDescription", taskDescription);
                                intent.putExtra("taskAmount", taskAmount);
                                intent.putExtra("taskAmountType", taskAmountType);
                                intent.putExtra("taskId", taskId);
                                intent.putExtra("offer", offer);
                                intent.putExtra("userId", userId);
                                intent.putExtra("offerComments", offerComments);
                                intent.putExtra("offerWhen", offerWhen);
                                intent.putExtra("offerType", offerType);
                                startActivity(intent);
                            }

                            else {
                                ParseFile file= (ParseFile) object.get("profilePic");
                                // A user without a profile picture stops here, and the offer is
                                // not posted.
                                if (file == null) {
                                    restore();
                                    continue;
                                }
                                file.getDataInBackground(new GetDataCallback() {
                                    @Override
                                    public void done(byte[] imageData, ParseException e) {

                                        if (e == null && imageData != null){
                                            // workerPostToDB compresses this bitmap into the
                                            // offer's picture, so it must be set before that call.
                                            userPicture = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                                            workerPostToDB();
                                        } else {
                                            restore();
                                            Toast.makeText(Signup.this, getString(R.string.errorMessage) + (e != null ? e.getLocalizedMessage() : ""), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }

                        }

                    } else {
                        restore();
                    }
                }
                else {
                    restore();
                }
            }
        });
    }

    /**
     * Adds the offer to the task as a numbered group of fields. numberOffers is parsed from its
     * string and incremented, so "2" becomes 3 and offer3Amount, offer3Handle and the rest are
     * written. parseInt throws NumberFormatException on a non-numeric value.
     */
    public void workerPostToDB() {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
        query.getInBackground(taskId, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null && object != null) {

                    String nbOffers = object.getString("numberOffers");
                    Integer numberOffers = Integer.parseInt(nbOffers) + 1;

                    // Parse's getInt gives 0 when newOff is missing, so the first increment yields
                    // 1.
                    Integer nbOff = object.getInt("newOff");
                    Integer newOff = nbOff + 1;

                    object.put("offer"+numberOffers+"Amount", offer);
                    object.put("offer"+numberOffers+"AmountType", offerType);
                    object.put("offer"+numberOffers+"Handle", userHandle);
                    object.put("offer"+numberOffers+"Email", ParseUser.getCurrentUser().getEmail().toString());
                    object.put("offer"+numberOffers+"UserId", ParseUser.getCurrentUser().getObjectId().toString());
                    object.put("offer"+numberOffers+"Comment", offerComments);
                    object.put("offer"+numberOffers+"When", offerWhen);

                    // Re-encodes the downloaded picture as PNG and stores it with this offer.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    userPicture.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    ParseFile file = new ParseFile("offerPic.png",byteArray);
                    object.put("offer"+numberOffers+"ProfilePic",file);

                    // Status reads "1 offer received" for one offer and, for three, "3 offers
                    // received".
                    if (numberOffers == 1) {
                        object.put("Status", numberOffers + " offer received");
                    } else {
                        object.put("Status", numberOffers + " offers received");
                    }

                    // The count is written back as a string, so the next offer parses it the same
                    // way.
                    object.put("numberOffers", Integer.toString(numberOffers));

                    object.put("newOff",newOff);

                    object.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // Once saved, both branches send the owner email. An empty PaypalEmail
                            // then opens Worker_PaymentInfo, and otherwise Post_Final shows the
                            // offer message.
                            if (e == null) {

                                // if user has not yet added a PayPal address, ask for it

                                if (userPaypal.equals("")){

                                    // Send email

                                    sendEmailOffer();

                                    restore();

                                    Intent intent = new Intent(getApplicationContext(), Worker_PaymentInfo.class);
                                    startActivity(intent);
                                }
                                else {

                                    // Send email

                                    sendEmailOffer();

                                    restore();

                                    Intent intent = new Intent(getApplicationContext(), Post_Final.class);
                                    intent.putExtra("finalMessage", getString(R.string.signup_finalOffer));
                                    startActivity(intent);
                                }

                            } else {
                                restore();
                                Toast.makeText(Signup.this, getString(R.string.errorMessage)+e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    restore();
                    Toast.makeText(Signup.this, getString(R.string.errorMessage)+e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

    }


    /**
     * Resumes the flow named by cameFrom once a user is signed in: posting a task, making an
     * offer, or going back to Main. Any other value unblocks the screen and shows an error toast.
     * Switching on a null String throws NullPointerException, so the launching intent must supply
     * "Came from".
     */
    private void userRedirect(){

        switch (cameFrom){

            case "Post task":

            postTask();

            break;

            case "Worker made offer":

            workerMadeOffer();

            break;

            case "Main":

            restore();
            Intent intent = new Intent(getApplicationContext(), Main.class);
            startActivity(intent);

            break;

            default:

            restore();
            Toast.makeText(this, getString(R.string.errorMessage)+" cameFrom String - But user has signed up", Toast.LENGTH_LONG).show();

            break;
        }
    }

    /**
     * Emails the new task to every address listed in the Admin class.
     */
    public void sendNewTask() {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Admin");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
            // Each Admin row with a non-empty newTaskEmail triggers one email. toEmail is set
            // right before readyToSend reads it, inside the same loop step.
            if (e == null && objects.size() > 0) {

            for (ParseObject object: objects) {

                toEmail = object.getString("newTaskEmail");
                Log.d("emailTest", toEmail);
                if (toEmail.length() > 0){
                    readyToSend();
                }
            }
            }
            }
        });
    }

    /**
     * Builds a GET request carrying the task fields and queues it on the shared SingletonRequest
     * queue.
     */
    public void readyToSend(){

        SingletonRequest request = SingletonRequest.getInstance(this);

        Uri.Builder builder = new Uri.Builder();
        // appendQueryParameter encodes each value, while encodedAuthority inserts URL unchanged.
        builder.scheme("https")
                .encodedAuthority(URL)
                .appendQueryParameter(parameters[0],toEmail)
                .appendQueryParameter(parameters[1],"New task")
                .appendQueryParameter(parameters[2],taskTitle)
                .appendQueryParameter(parameters[3],taskDescription)
                .appendQueryParameter(parameters[4],taskAmount)
                .appendQueryParameter(parameters[5],taskAmountType);

        String myUrl = builder.toString();

        StringRequest resultRequestQuery = new StringRequest
                (com.android.volley.Request.Method.GET,
                        myUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("emailTest","works");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
        // The response is only logged and errors are ignored, so nothing waits on the result.
        request.addToRequestQueue(resultRequestQuery);
    }

    /**
     * Finds who posted the task and emails them about the new offer. The Task row gives the
     * owner's objectId, a second query gives that user's email, and readyToSendOffer sends it.
     */
    public void sendEmailOffer() {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
        query.whereEqualTo("objectId", taskId);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null && objects.size() > 0) {

                    for (ParseObject object: objects) {

                        // Identifier l'id du user qui a posé la tache

                        ownerId = object.getString("userId");

                        // An empty owner id skips the user lookup.
                        if (ownerId.length()>0) {

                            ParseQuery<ParseUser> query = ParseUser.getQuery();
                            query.whereEqualTo("objectId", ownerId);
                            query.findInBackground(new FindCallback<ParseUser>() {
                                @Override
                                public void done(List<ParseUser> objects, ParseException e) {
                                    if (e == null && objects.size() > 0) {

                                        for (ParseObject object : objects) {
                                            toEmail = object.getString("email");

                                            Log.d("emailTest-ownerid", ownerId);
                                            Log.d("emailTest-toemail", String.valueOf(toEmail));

                                            // Users without an email are only logged. Each one
                                            // found sends one offer email.
                                            if (toEmail != null && toEmail.length() > 0) {
                                                readyToSendOffer();
                                            }
                                            else {
                                                Log.d("emailTest", "no email");
                                            }
                                        }
                                    }
                                }
                            });
                        }

                    }
                }
            }
        });

    }

    /**
     * Builds the offer email request from toEmail, taskTitle, offer, userHandle and offerWhen, and
     * queues it.
     */
    public void readyToSendOffer(){

        Log.d("emailTest", "ready to send");

        SingletonRequest request = SingletonRequest.getInstance(this);

        Uri.Builder builder = new Uri.Builder();

        // Changes the shared taskAmount field in place. The offer URL sends offer rather than
        // taskAmount.
        if (taskAmountType.equals("Per hour")){
            taskAmount = taskAmount + "Per hour";
        }

        builder.scheme("https")
                .encodedAuthority(URLoffer)
                .appendQueryParameter(parametersOffer[0],toEmail)
                .appendQueryParameter(parametersOffer[1],"New offer")
                .appendQueryParameter(parametersOffer[2],taskTitle)
                .appendQueryParameter(parametersOffer[3], offer)
                .appendQueryParameter(parametersOffer[4],userHandle)
                .appendQueryParameter(parametersOffer[5],offerWhen);

        String myUrl = builder.toString();

        StringRequest resultRequestQuery = new StringRequest(com.android.volley.Request.Method.GET,
                myUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("emailTest","works");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.d("emailTest", "error");
                    }
                });
        request.addToRequestQueue(resultRequestQuery);

    }

    /**
     * Decodes the file, re-encodes it as JPEG at quality 100 and returns Base64 text.
     * Base64.DEFAULT wraps output lines, so the result contains newlines.
     */
    private String getBase64EncodedImage(String sPath) {
        Bitmap bm = BitmapFactory.decodeFile(sPath);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
        byte[] byteArrayImage = baos.toByteArray();
        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Blocks all touches on the window and shows the spinner while background work runs. restore
     * undoes both.
     */
    public void pause() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner2.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the touch block and hides the spinner. Calling it when nothing is paused has no
     * visible effect.
     */
    public void restore() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner2.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the legal page in whatever app handles ACTION_VIEW for the link.
     */
    public void openLegal(View view){

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.legal-pages.example/legal"));
        startActivity(browserIntent);

    }

    /**
     * Emails each worker who opted into this task type, has a currentLocation, has
     * receiveNotification set to "Yes" and is within their maximumDistance of the task. Distances
     * are measured from the latitude and longitude fields that postTask set.
     */
    public void notifyWorkers() {

        pause();

        Log.d("gpsTest", "start1");

        ParseQuery<ParseUser> query = ParseUser.getQuery();

        // "Task N" maps to the user field "taskN" set to "Yes". For example, "Task 3" queries
        // task3.
        switch (taskType) {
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
            // Any other task type ends the method before the query runs, so no worker is notified.
            default:
                query.whereEqualTo("task1", "default");
                return;
        }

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
                            // Parse's getDouble gives 0 when maximumDistance is missing, so such a
                            // worker passes only at zero distance.
                            Double maxDist = object.getDouble("maximumDistance");
                            toWorker = object.getString("email");

                            float results[] = new float[1];

                            Log.d("gpsLat1", latitude.toString());
                            Log.d("gpsLong1", longitude.toString());

                            Log.d("gpsLat2", Double.toString(workerGPS.getLatitude()));
                            Log.d("gpsLong2", Double.toString(workerGPS.getLongitude()));

                            // distanceBetween writes the distance in metres into results[0].
                            Location.distanceBetween(latitude, longitude, workerGPS.getLatitude(), workerGPS.getLongitude(), results);

                            // Metres to kilometres: 2500 m gives 2.5, and zero stays zero.
                            if (results[0] != 0) {
                                dist = results[0] / 1000;
                            } else {

                                dist = results[0];
                            }
                            // calculation here and compare with max dist

                            Log.d("distmax", maxDist.toString());
                            Log.d("dist", dist.toString());

                            // Notifies when the task is within the worker's limit. maxDist 5 and
                            // dist 2.5 leave 2.5, which passes, and an exactly equal distance also
                            // passes.
                            if ((maxDist - dist) >= 0) {

                            readyToSendNotification(toWorker);

                            }

                        }
                    }

                    Log.d("gpsTest", "start5");

                // Unblocks the screen after the query result is handled.
                restore();

            }

            }
        });

    }


    /**
     * Builds a notification GET request for one worker address and queues it. Task fields come
     * from the shared fields that postTask set.
     */
    public void readyToSendNotification(String toWorker){

        SingletonRequest request = SingletonRequest.getInstance(this);

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .encodedAuthority(URLNotification)
                .appendQueryParameter(parametersNotification[0],toWorker)
                .appendQueryParameter(parametersNotification[1],"New available task")
                .appendQueryParameter(parametersNotification[2],taskTitle)
                .appendQueryParameter(parametersNotification[3],taskDescription)
                .appendQueryParameter(parametersNotification[4],taskAmount)
                .appendQueryParameter(parametersNotification[5],taskAmountType);

        String myUrl = builder.toString();

        StringRequest resultRequestQuery = new StringRequest
                (com.android.volley.Request.Method.GET,
                        myUrl,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("emailTest","works");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                                Log.d("emailTest","erreur");
                            }
                        });
        request.addToRequestQueue(resultRequestQuery);
    }


    /**
     * Records whether the terms checkbox is ticked. The Facebook onSuccess callback reads
     * okToProceed, so this must run before that callback.
     */
    public void fbLogin(View view) {

        Iagree = (CheckBox)findViewById(R.id.signup_IagreeTerms);

        if (Iagree.isChecked()){
            okToProceed = "Yes";
        }
        else {
            okToProceed = "No";
            restore();
            Toast.makeText(this, getString(R.string.signup_mustAgree2), Toast.LENGTH_LONG).show();
        }
    }
}
