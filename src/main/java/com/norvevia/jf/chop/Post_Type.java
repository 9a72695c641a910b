/*
 * Lets the user choose one of eight task types; each button opens Post_Description with "Task 1"
 * to "Task 8" under the "Task selected" extra. On creation it also runs a background Parse query
 * as a connectivity check and sends the user to Main if that query fails.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

public class Post_Type extends AppCompatActivity {

    //Task 1 selected
    public void task1Selected(View view){
        // The label travels unchanged through Post_Description to Post_location; the seven methods
        // below differ only in the number.
        Intent myIntent = new Intent(getApplicationContext(), Post_Description.class);
        myIntent.putExtra("Task selected","Task 1");
        startActivity(myIntent);
    }

    //Task 2 selected
    public void task2Selected(View view){
        Intent myIntent = new Intent(getApplicationContext(), Post_Description.class);
        myIntent.putExtra("Task selected","Task 2");
        startActivity(myIntent);
    }

    //Task 3 selected
    public void task3Selected(View view){
        Intent myIntent = new Intent(getApplicationContext(), Post_Description.class);
        myIntent.putExtra("Task selected","Task 3");
        startActivity(myIntent);
    }

    //Task 4 selected
    public void task4Selected(View view){
        Intent myIntent = new Intent(getApplicationContext(), Post_Description.class);
        myIntent.putExtra("Task selected","Task 4");
        startActivity(myIntent);

    }

    //Task 5 selected
    public void task5Selected(View view){
        Intent myIntent = new Intent(getApplicationContext(), Post_Description.class);
        myIntent.putExtra("Task selected","Task 5");
        startActivity(myIntent);

    }

    //Task 6 selected
    public void task6Selected(View view){
        Intent myIntent = new Intent(getApplicationContext(), Post_Description.class);
        myIntent.putExtra("Task selected","Task 6");
        startActivity(myIntent);

    }

    //Task 7 selected
    public void task7Selected(View view){
        Intent myIntent = new Intent(getApplicationContext(), Post_Description.class);
        myIntent.putExtra("Task selected","Task 7");
        startActivity(myIntent);

    }

    //Task 8 selected
    public void task8Selected(View view){
        Intent myIntent = new Intent(getApplicationContext(), Post_Description.class);
        myIntent.putExtra("Task selected","Task 8");
        startActivity(myIntent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_type);

        //check internet connection
        ParseQuery<ParseObject> query = ParseQuery.getQuery("TestInternet");
        // Asks the "TestInternet" class for rows whose IsConnected is "Yes"; only whether the
        // query throws matters, not what it finds.
        query.whereEqualTo("IsConnected", "Yes");
        // findInBackground does not block, so the task buttons stay usable while the check runs,
        // and the callback may fire after a task was already chosen.
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                // Success with any number of rows, including none, leaves the user here.
                if (e == null) {
                    if (objects.size() > 0) {
                        //continue process  ->
                    }
                } else {
                    //connection issue
                    Intent myIntent = new Intent(getApplicationContext(), Main.class);
                    // Any ParseException, whether from the network or the server, leads to Main,
                    // and this activity stays on the back stack.
                    startActivity(myIntent);

                    // Post_Type.this is needed because plain this here is the callback object.
                    Toast toast = Toast.makeText(Post_Type.this, getString(R.string.noInternet), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });
    }
}
