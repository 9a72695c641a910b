package com.norvevia.jf.chop;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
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
import java.util.Arrays;
import java.util.List;

// Shows the list of tasks posted

public class MyTask_List extends AppCompatActivity {

    // Declare the different arrays used to populate the listview
    ArrayList<String> taskType;
    ArrayList<String> taskTitle;
    ArrayList<String> taskDescription;
    ArrayList<String> taskAmount;
    ArrayList<String> taskAmountType;
    ArrayList<String> taskId;
    ArrayList<String> taskLocationCity;
    ArrayList<String> taskNumberOffers;
    ArrayList<String> paidAmountUpFront;
    ArrayList<Integer> taskNewOffers;

    String[] typeStatus;

    // Used to see how many item re currently on the list vs item on Parse (more)
    Integer limit;

    // Declare the listView
    ListView myTaskListView;

    // Declare the customAdapter
    CustomAdapter customAdapter;

    // Declare the spinner carriable
    private ProgressBar progressSpinner = null;

    // Declare the last item of the list
    Integer lastRow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Linked it to the screen layout
        setContentView(R.layout.my_task_list);

        // Linked the listview to the screen layout
        myTaskListView = findViewById(R.id.myTaskListView);

        // Instantiate the customAdapter
        customAdapter = new CustomAdapter();

        // Linked the spinner carriable to the screen layout and stop it
        progressSpinner = findViewById(R.id.myTask_list_progress);
        progressSpinner.setVisibility(View.INVISIBLE);

        // Call the function pause to stop the screen during process
        pause();

        // Instantiate the different arrays
        taskType = new ArrayList<String>();
        taskTitle = new ArrayList<String>();
        taskDescription = new ArrayList<String>();
        taskAmount = new ArrayList<String>();
        taskAmountType = new ArrayList<String>();
        taskId = new ArrayList<String>();
        taskLocationCity = new ArrayList<String>();
        paidAmountUpFront = new ArrayList<String>();
        taskNumberOffers = new ArrayList<String>();
        taskNewOffers = new ArrayList<Integer>();

        // Declare the number of item currently in the list and the last row item
        limit = 0;
        lastRow = 0;

        // Set the title of the screen
        setTitle(getString(R.string.my_task_list_title));

        // Set the listener when someone open a task
        myTaskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                if (i != lastRow)

                {

                    // Land the user to the Task page detailed
                    Intent intent = new Intent(getApplicationContext(), MyTask_Actions.class);
                    intent.putExtra("taskType", taskType.get(i));
                    intent.putExtra("taskTitle", taskTitle.get(i));
                    intent.putExtra("taskDescription", taskDescription.get(i));
                    intent.putExtra("taskAmount", taskAmount.get(i));
                    intent.putExtra("taskAmountType", taskAmountType.get(i));
                    intent.putExtra("taskId", taskId.get(i));
                    intent.putExtra("taskLocationCity", taskLocationCity.get(i));
                    intent.putExtra("paidAmountUpFront", paidAmountUpFront.get(i));
                    intent.putExtra("taskNumberOffers", taskNumberOffers.get(i));
                    intent.putExtra("taskNewOffers", taskNewOffers.get(i));

                    startActivity(intent);

                }

            }
        });

        // Here we test the internet connction
        ParseQuery<ParseObject> internetQuery = ParseQuery.getQuery("TestInternet");
        internetQuery.whereEqualTo("IsConnected", "Yes");

        internetQuery.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                if (e == null) {

                    if (objects.size() > 0) {

                        // Populate the listview
                        populate();

                    }

                } else {

                    // Restore the screen
                    restore();

                    Toast.makeText(MyTask_List.this, getString(R.string.noInternet), Toast.LENGTH_LONG).show();

                }
            }
        });

    }

    // this function populate the listview
    private void populate () {

        // Check if a user is connected
        if (ParseUser.getCurrentUser() != null) {

            // Here we remove what is already in the different arrays to refresh the list
            taskType.removeAll(taskType);
            taskTitle.removeAll(taskTitle);
            taskAmount.removeAll(taskAmount);
            taskDescription.removeAll(taskDescription);
            taskAmountType.removeAll(taskAmountType);
            taskId.removeAll(taskId);
            taskLocationCity.removeAll(taskLocationCity);
            paidAmountUpFront.removeAll(paidAmountUpFront);
            taskNumberOffers.removeAll(taskNumberOffers);
            taskNewOffers.removeAll(taskNewOffers);
            customAdapter.notifyDataSetChanged();

            // The list is rebuilt from scratch, so the last row index starts again
            lastRow = 0;


            // Here we call all the Task he posted and who are not in one of the excluded statuses
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");

            query.whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
            List<String> notIncluded = Arrays.asList(new String[] {"Cancel & refund", "Deleted", "Paid"});
            query.whereNotContainedIn("Status", notIncluded);
            query.addDescendingOrder("createdAt");
            limit = limit + 20;
            query.setLimit(limit);

            query.findInBackground(new FindCallback<ParseObject>() {

                @Override

                public void done(List<ParseObject> objects, ParseException e) {

                    if (e == null) {

                        if (objects.size() > 0) {

                            for (ParseObject object : objects) {

                                // Here we populate the array that will fill the listview using the info available in Parse
                                taskType.add(object.getString("type"));
                                taskAmount.add(object.getString("amount"));
                                taskTitle.add(object.getString("title"));
                                taskDescription.add(object.getString("description"));
                                taskAmountType.add(object.getString("amountType"));
                                taskId.add(object.getObjectId());
                                taskLocationCity.add(object.getString("taskLocationCity"));
                                paidAmountUpFront.add(object.getString("paidAmountUpFront"));
                                taskNumberOffers.add(object.getString("numberOffers"));
                                taskNewOffers.add(object.getInt("newOff"));

                                lastRow = lastRow + 1;

                                object.put("newOff", 0);
                                object.saveInBackground();

                            }

                            // Here we populate the last line of the arrays
                            taskType.add("Task 8");
                            taskAmount.add("last");
                            taskTitle.add("last");;
                            taskDescription.add("last");
                            taskAmountType.add("last");
                            taskId.add("last");
                            taskLocationCity.add("last");
                            paidAmountUpFront.add("last");
                            taskNumberOffers.add("last");
                            taskNewOffers.add(1);

                            // Here we set the adapter
                            myTaskListView.setAdapter(customAdapter);

                            // Call the function restore to restore the screen after action
                            restore();

                        } else {

                            // Call the function restore to restore the screen after action
                            restore();

                            Toast.makeText(MyTask_List.this, getString(R.string.my_task_list_noTask), Toast.LENGTH_LONG).show();

                            // Here we land the user to the main screen.
                            Intent intent = new Intent(getApplicationContext(), Main.class);
                            startActivity(intent);

                        }

                    } else {

                        // Call the function restore to restore the screen after action
                        restore();
                        Toast.makeText(MyTask_List.this, getString(R.string.errorMessage) + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

                    }

                }
            });

        } else {

            // Here we alert the user that he/she needs to login
            new AlertDialog.Builder(MyTask_List.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.messageTitle))
                    .setMessage(getString(R.string.alertMessage))
                    .setPositiveButton(getString(R.string.yeah), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Go to the signup screen
                            Intent intent = new Intent(getApplicationContext(), Signup.class);
                            intent.putExtra("Came from", "Main");
                            startActivity(intent);
                        }
                    })

                    .setNegativeButton(getString(R.string.alertNo), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Here we land the user to the main screen.
                            Intent intent = new Intent(getApplicationContext(), Main.class);
                            startActivity(intent);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            restore();
                        }
                    }).show();

        }

    }

    // Displays more task on the listview
    public void more(View view) {

        populate();

    }

    // CustumAdapter class define the properties of the listview
    class CustomAdapter extends BaseAdapter {

        @Override
        public int getCount() {

            return taskAmount.size();

        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Inflate the Screen Layout
            view = getLayoutInflater().inflate(R.layout.custom_layout,null);

            // Linked the object in the screen custom_layout to the one in Java
            ImageView taskLogo = view.findViewById(R.id.taskLogo);
            TextView text_taskTitle = view.findViewById(R.id.Worker_List_taskTitle);
            TextView text_taskAmount = view.findViewById(R.id.Worker_List_taskAmount);
            ImageView taskListBG = view.findViewById(R.id.Worker_List_BG);
            Button moreBtn = view.findViewById(R.id.Task_moreButton);
            TextView text_taskAmountType = view.findViewById(R.id.Worker_List_taskAmountType);
            TextView text_nbOffers = view.findViewById(R.id.Worker_List_location);
            TextView text_newOffers = view.findViewById(R.id.Task_Messages);


            // Here we display the right logo according to the type of task
            switch (taskType.get(i)) {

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
                default:
                    taskLogo.setImageResource(R.drawable.task8t);
                    break;
            }

            // Here we set the element in the task card
            text_taskTitle.setText(taskTitle.get(i));
            text_taskAmount.setText(getString(R.string.currency) + " " + taskAmount.get(i));

            if (taskAmountType.get(i).equals("Per hour")) {

                text_taskAmountType.setText(getString(R.string.perHour));

            }

            if (taskNumberOffers.get(i).equals("0")) {

                text_nbOffers.setText("");

            } else {

                text_nbOffers.setText(taskNumberOffers.get(i) + " " + getString(R.string.my_task_list_offer));

            }

            if (taskNewOffers.get(i) == 0) {

                text_newOffers.setText("");

            } else {

                text_newOffers.setText(String.valueOf(taskNewOffers.get(i)) + " " + getString(R.string.my_task_list_newOffers));

            }

            // Set the ID for the More Button
            moreBtn.setId(i);

            // The last row only holds the More button
            if (i == taskAmount.size() - 1) {

                text_taskTitle.setText("");
                text_taskAmount.setText("");
                taskLogo.setImageResource(R.drawable.task8t);
                taskLogo.setVisibility(View.INVISIBLE);
                taskListBG.setVisibility(View.INVISIBLE);
                text_nbOffers.setText("");
                text_newOffers.setText("");

            }

            // Check if we are at the end of the query to display the More button
            if (limit < taskAmount.size() && moreBtn.getId() == taskAmount.size() - 1) {

                moreBtn.setVisibility(View.VISIBLE);

            }

            return view;

        }
    }

    public void pause() {

        // Set the spinner
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);

    }

    public void restore(){

        // Stop the spinner
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);

    }
}
