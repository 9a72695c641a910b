/*
 * Runs a two-tab help screen that explains the app to task owners and to workers. onCreate only
 * binds the five step texts, the bottom message, two underline images and three buttons. The
 * View-argument handlers then rewrite those views. viewOwner and viewWorker each fill all six
 * texts from one set of string resources, show one underline and hide the other, and colour the
 * chosen button blue and the other gray. The extra-info button is shown only in the worker view,
 * and more() opens an information dialog built from four more strings. The handlers rely on
 * onCreate having bound every field first.
 */
package com.norvevia.jf.chop;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class How_Owner extends AppCompatActivity {

    TextView text1;
    TextView text2;
    TextView text3;
    TextView text4;
    TextView text5;
    TextView textBottomMessage;
    ImageView lineOwner;
    ImageView lineWorker;
    Button moreButton;
    Button ownerButton;
    Button workerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_owner);

        text1 = (TextView) findViewById(R.id.how_text1);
        text2 = (TextView) findViewById(R.id.how_text2);
        text3 = (TextView) findViewById(R.id.how_text3);
        text4 = (TextView) findViewById(R.id.how_text4);
        text5 = (TextView) findViewById(R.id.how_text5);
        textBottomMessage = (TextView) findViewById(R.id.how_bottomMessage);
        lineOwner = (ImageView) findViewById(R.id.how_lineTaskOwner);
        lineWorker = (ImageView) findViewById(R.id.how_lineWorker);
        moreButton = (Button) findViewById(R.id.how_moreButton);
        ownerButton = (Button) findViewById(R.id.how_ownerButton);
        workerButton = (Button) findViewById(R.id.how_WorkerButton);


    }

    /**
     * Owner tab: besides swapping the texts and underline, it hides moreButton, which only the
     * worker tab shows.
     */
    public void viewOwner(View view){

        text1.setText(getString(R.string.how_ownerStep1));
        text2.setText(getString(R.string.how_ownerStep2));
        text3.setText(getString(R.string.how_ownerStep3));
        text4.setText(getString(R.string.how_ownerStep4));
        text5.setText(getString(R.string.how_ownerStep5));
        textBottomMessage.setText(getString(R.string.how_ownerButtom));
        lineOwner.setVisibility(View.VISIBLE);
        lineWorker.setVisibility(View.INVISIBLE);
        moreButton.setVisibility(View.INVISIBLE);
        ownerButton.setTextColor(Color.parseColor("#0099cc"));
        workerButton.setTextColor(Color.GRAY);
    }

    /**
     * Worker tab: the mirror of viewOwner, using the resources with the w suffix and showing
     * moreButton.
     */
    public void viewWorker(View view) {
        text1.setText(getString(R.string.how_ownerStep1w));
        text2.setText(getString(R.string.how_ownerStep2w));
        text3.setText(getString(R.string.how_ownerStep3w));
        text4.setText(getString(R.string.how_ownerStep4w));
        text5.setText(getString(R.string.how_ownerStep5w));
        textBottomMessage.setText(getString(R.string.how_ownerButtomw));
        lineOwner.setVisibility(View.INVISIBLE);
        lineWorker.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);
        ownerButton.setTextColor(Color.GRAY);
        workerButton.setTextColor(Color.parseColor("#0099cc"));
    }

    public void more(View view){
        String m1 = getString(R.string.how_ownerMessage1);
        String m2 = getString(R.string.how_ownerMessage2);
        String m3 = getString(R.string.how_ownerMessage3);
        String m4 = getString(R.string.how_ownerMessage4);

        // Puts one line break inside each pair and a blank line between the pairs, giving m1, m2,
        // an empty line, then m3 and m4.
        String message = m1 + "\n" + m2 + "\n\n" + m3 + "\n" + m4;

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    // The listener is empty, so the OK button only closes the dialog, which
                    // AlertDialog does by default.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();


    }
}
