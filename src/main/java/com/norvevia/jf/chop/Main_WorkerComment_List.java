/*
 * Lists the rating comments passed in the commentArray intent extra, one plain text row per
 * comment, using the platform's simple_list_item_1 row layout.
 */
package com.norvevia.jf.chop;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class Main_WorkerComment_List extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_worker_comment_list);

        ListView commentList = (ListView) findViewById(R.id.main_worker_commentList);

        // Main_WorkerProfle.viewComments fills this extra with the non-empty comments, newest
        // first.
        ArrayList<String> commentArray = getIntent().getStringArrayListExtra("commentArray");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, commentArray);
        commentList.setAdapter(adapter);
    }
}
