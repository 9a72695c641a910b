/*
 * Final screen of the posting flow: shows the "finalMessage" extra as a long toast, and its menu
 * button goes back to Main.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

public class Post_Final extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_final);

        //retrieve final message
        Intent myIntent = getIntent();
        String toastMessage = myIntent.getStringExtra("finalMessage");

        Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_LONG);
        toast.show();

    }

    /**
     * Starts Main on top of this screen, which is not finished.
     */
    public void menu(View view){

        Intent myIntent = new Intent(getApplicationContext(), Main.class);
        startActivity(myIntent);
    }
}
