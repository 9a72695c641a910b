/*
 * Takes a task and its accepted offer from the launching intent, shows the title and amount, and
 * charges the offer through SingletonRequest when the pay button calls pay. A successful charge
 * leads to savePaid, which writes the amount on the Task record and forwards all five extras to
 * Payment_Contact. A declined or failed charge leads to notPaid. pause blocks touch at the start
 * of pay, and the ending paths call restore.
 */
package com.norvevia.jf.chop;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

// The task owner pays the accepted offer up front, then gives contact details (Payment_Contact).
public class Payment_Initial extends AppCompatActivity {

    /**
     * These five values come from the launching intent and are passed unchanged to Payment_Contact
     * after payment.
     */
    String taskTitle;
    String taskId;
    String offerAmount;
    String offerAmountType;
    String offerUserId;
    private ProgressBar progressSpinner = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_initial);

        Intent intent = getIntent();
        taskTitle = intent.getStringExtra("taskTitle");
        taskId = intent.getStringExtra("taskId");
        offerAmount = intent.getStringExtra("offerAmount");
        offerAmountType = intent.getStringExtra("offerAmountType");
        offerUserId = intent.getStringExtra("offerUserId");

        TextView text_taskTitle = (TextView) findViewById(R.id.payment_initial_taskTitle);
        TextView text_amount = (TextView) findViewById(R.id.payment_initial_amount);
        progressSpinner = (ProgressBar) findViewById(R.id.payment_initial_progress);
        progressSpinner.setVisibility(View.INVISIBLE);

        text_taskTitle.setText(taskTitle);
        // Only the exact type "Per hour" gets the suffix. For example, "25" with "Per hour" shows
        // "25 " followed by the per-hour string, and any other type shows the bare amount.
        if ("Per hour".equals(offerAmountType)) {
            text_amount.setText(offerAmount + " " + getString(R.string.perHour));
        } else {
            text_amount.setText(offerAmount);
        }
    }

    // Pays the offer (in cents) through the payment API
    public void pay(View view) {
        pause();
        // offerAmount must be a decimal string. Math.round absorbs float error, so "19.99" gives
        // 1998.999… and then "1999", and "12.5" gives "1250".
        String amount = Long.toString(Math.round(Double.parseDouble(offerAmount) * 100));
        SingletonRequest.getInstance(this).pay(amount, taskId, new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean paid) {
                // paid is false both when the server answers anything but "paid" and when either
                // request fails.
                if (paid) {
                    savePaid();
                } else {
                    notPaid();
                }
            }
        });
    }

    public void savePaid() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Task");
        query.getInBackground(taskId, new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject task, ParseException e) {
                if (e == null && task != null) {
                    // Stores the offer string as received, for example "12.5", not the cent value
                    // that was charged.
                    task.put("paidAmountUpFront", offerAmount);
                    task.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // Touch is restored before Payment_Contact opens, so this screen is
                            // usable again if the user comes back.
                            restore();
                            if (e == null) {
                                Intent intent = new Intent(getApplicationContext(), Payment_Contact.class);
                                intent.putExtra("taskTitle", taskTitle);
                                intent.putExtra("taskId", taskId);
                                intent.putExtra("offerAmount", offerAmount);
                                intent.putExtra("offerAmountType", offerAmountType);
                                intent.putExtra("offerUserId", offerUserId);
                                startActivity(intent);
                            } else {
                                Toast.makeText(Payment_Initial.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    restore();
                    Toast.makeText(Payment_Initial.this, getString(R.string.errorMessage) + e.getLocalizedMessage().toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void notPaid() {
        restore();
        // Uses the activity directly as context because this runs from the payment listener, not
        // from an inner Parse callback.
        Toast.makeText(this, getString(R.string.payment_notMade), Toast.LENGTH_LONG).show();
    }

    public void pause() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.VISIBLE);
    }

    public void restore() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressSpinner.setVisibility(View.INVISIBLE);
    }
}
