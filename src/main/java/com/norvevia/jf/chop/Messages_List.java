/*
 * Lists the signed-in user's incoming Parse messages that are not marked Deleted, newest first,
 * and opens a detail screen for the tapped one. onCreate blocks touch with pause(), checks
 * connectivity by querying a TestInternet class, and calls populate() if that check returns rows.
 * Each populate() refetches from the newest message with a limit 20 larger than before and fills
 * seven parallel lists that CustomAdapter reads by position. Each successful fetch appends one
 * blank trailing row that hosts the more button, and lastRow counts the real messages so taps on
 * that row are ignored. restore() re-enables touch when a fetch ends.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class Messages_List extends AppCompatActivity {

    ListView messageListView;
    CustomAdapter customAdapter;

    /**
     * Parallel lists: index i of each holds one field of the same message, so every add and clear
     * must touch all seven together or rows would mix fields from different messages.
     */
    ArrayList<String> messageFromId;
    ArrayList<String> messageFrom;
    ArrayList<String> taskTitle;
    ArrayList<String> message;
    ArrayList<String> taskId;
    ArrayList<String> messageId;
    ArrayList<String> messageType;
    /**
     * Overwritten by getView for each row it draws, so it only holds the type of the row drawn
     * last.
     */
    String type = "";

    /**
     * Total rows requested so far; each populate() adds 20, so successive fetches ask for 20, 40,
     * 60 messages.
     */
    Integer limit;
    /**
     * Number of real messages in the lists, which is also the index of the blank trailing row.
     */
    Integer lastRow;

    private ProgressBar progressSpinner = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.messages_list);
        messageListView = (ListView)findViewById(R.id.Message_List);
        customAdapter = new CustomAdapter();

        progressSpinner = (ProgressBar)findViewById(R.id.message_list_progress);
        progressSpinner.setVisibility(View.INVISIBLE);

        // Blocks touches and shows the spinner until the connectivity check or a fetch ends and
        // calls restore().
        pause();

        messageFromId = new ArrayList<String>();
        messageFrom = new ArrayList<String>();
        taskTitle = new ArrayList<String>();
        message = new ArrayList<String>();
        taskId = new ArrayList<String>();
        messageId = new ArrayList<String>();
        messageType = new ArrayList<String>();
        // The limit starts at 0 so that the first populate() asks for 20 messages.
        limit = 0;
        lastRow = 0;

        setTitle(getString(R.string.message_list_title));

        ///////// opens the selected message in the screen for the action to take
        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Index lastRow is the blank trailing row: with 20 messages, rows 0 to 19 open a
                // screen and row 20 does nothing.
                if (position != lastRow) {

                    // Accepted offers go to a screen given only the taskId; every other type gets
                    // the full message details.
                    if (messageType.get(position).equals("acceptedOffer")) {

                        Intent intent = new Intent(getApplicationContext(), Message_ContactTaskerInfo.class);

                        intent.putExtra("taskId", taskId.get(position));
                        startActivity(intent);

                    } else {

                        Intent intent = new Intent(getApplicationContext(), Message_Action.class);

                        intent.putExtra("taskTitle", taskTitle.get(position));
                        intent.putExtra("messageFrom", messageFrom.get(position));
                        intent.putExtra("message", message.get(position));
                        intent.putExtra("messageFromId", messageFromId.get(position));
                        intent.putExtra("taskId", taskId.get(position));
                        intent.putExtra("messageId", messageId.get(position));

                        startActivity(intent);
                    }
                }
            }
        });

        // Serves as a connectivity check: a successful reply with at least one row leads to
        // populate(), while an error restores touch and shows a warning.
        ParseQuery<ParseObject> internetQuery = ParseQuery.getQuery("TestInternet");
        internetQuery.whereEqualTo("IsConnected", "Yes");
        internetQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        populate();
                    }
                } else {
                    restore();
                    Toast.makeText(Messages_List.this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void populate(){

        if (ParseUser.getCurrentUser() != null) {

            // Each list is emptied with removeAll of itself because every fetch reloads from the
            // newest message rather than appending to what is shown.
            messageFromId.removeAll(messageFromId);
            messageFrom.removeAll(messageFrom);
            taskTitle.removeAll(taskTitle);
            message.removeAll(message);
            taskId.removeAll(taskId);
            messageId.removeAll(messageId);
            messageType.removeAll(messageType);
            // Tells the list its data is gone before the background query refills the lists.
            customAdapter.notifyDataSetChanged();
            lastRow = 0;

            /////// code to query parse and populate the arraylist for the content of the list area
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Message");
            query.whereEqualTo("messageTo", ParseUser.getCurrentUser().getObjectId());
            query.whereNotEqualTo("Status", "Deleted");
            query.addDescendingOrder("createdAt");
            limit = limit + 20;
            // A larger limit returns the rows already shown plus up to 20 older ones.
            query.setLimit(limit);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        if (objects.size() > 0) {
                            for (ParseObject object : objects) {
                                messageFromId.add(object.getString("messageFrom"));
                                messageFrom.add(object.getString("handleFrom"));
                                taskTitle.add(object.getString("taskTitle"));
                                message.add(object.getString("message"));
                                taskId.add(object.getString("taskId"));
                                messageId.add(object.getObjectId());
                                messageType.add(object.getString("messageType"));

                                // updates the status to not new
                                object.put("messageNew", "No");
                                object.saveInBackground();

                                lastRow = lastRow + 1;
                            }
                            // add custom row to the end of the list
                            messageFromId.add("Task 8");
                            messageFrom.add("last");
                            taskTitle.add("last");
                            message.add("last");
                            taskId.add("last");
                            messageId.add("last");
                            messageType.add("last");

                            // Setting the adapter again after each fetch rebinds the list to the
                            // refilled lists.
                            messageListView.setAdapter(customAdapter);
                            restore();

                        } else {
                            restore();
                            Toast.makeText(Messages_List.this, getString(R.string.message_list_noMessages), Toast.LENGTH_LONG).show();
                            // With no messages the user is sent to Main instead of being left on
                            // an empty list.
                            Intent intent = new Intent(getApplicationContext(), Main.class);

                            startActivity(intent);
                        }
                    } else {
                        restore();
                        Toast.makeText(Messages_List.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });


        } else {
            // Without a signed-in user there is no recipient id to query on, so this is handled
            // like an empty inbox.
            restore();
            Toast.makeText(this, getString(R.string.message_list_noMessages), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getApplicationContext(), Main.class);
            startActivity(intent);
        }
    }

    ///////////// sets up the custom list -- a row with the sender and message for each
    class CustomAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            // The count includes the blank trailing row.
            return messageFromId.size();

        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh row is inflated on every call, so visibility and id changes made below never
            // carry over to another position.
            convertView = getLayoutInflater().inflate(R.layout.custom_layout_messages, null);

            TextView text_handleFrom = (TextView)convertView.findViewById(R.id.Message_List_handleFrom);
            TextView text_taskTitle = (TextView)convertView.findViewById(R.id.Message_List_taskTitle);
            TextView text_message = (TextView)convertView.findViewById(R.id.Message_List_Message);
            Button moreBtn = (Button)convertView.findViewById(R.id.Worker_List_moreBtn);
            TextView actionBtn = (TextView) convertView.findViewById(R.id.Message_list_viewMessage);

            text_handleFrom.setText(messageFrom.get(position));
            text_message.setText(message.get(position));

            type = messageType.get(position);
            if(type.equals("acceptedOffer")){
                actionBtn.setText(getString(R.string.message_list_start));
            } else {
                actionBtn.setText(getString(R.string.message_list_view));
            }

            // The button's id is set to its row index so the check below can recognise the last
            // row.
            moreBtn.setId(position);

            // this makes sure the last row in the textview is blank
            if(position == ((messageFromId.size())-1)){
                text_handleFrom.setText("");
                text_taskTitle.setText("");
                text_message.setText("");
                actionBtn.setVisibility(View.INVISIBLE);
            }

            // this makes sure that button is only visible when there are more items to display
            if(limit < messageFromId.size()){

                if(moreBtn.getId() == (messageFromId.size()-1)){
                    moreBtn.setVisibility(View.VISIBLE);
                }
            }



            return convertView;



        }

    }

    /**
     * The view argument is not used; this refetches with the limit raised by 20.
     */
    public void more(View view){
        populate();
    }

    public void pause(){
        // FLAG_NOT_TOUCHABLE stops the window from receiving touches while a query runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }

    public void restore(){
        // Undoes pause(); populate() calls it on each of its outcomes.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }


}
