/*
 * Shows the payment layout; onCreate keeps a reference to its amount input, the view with id
 * etPrice, in the etAmount field.
 */
package com.norvevia.jf.chop;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;

public class aaaaa_Payment extends AppCompatActivity {

    final int REQUEST_CODE  = 1;
    final String get_token = "http://www.tasks.example/cgi-bin/public_html/api.php?get_token=yes";
    String token;
    String send_payment_details;
    String amount;

    Button btnPay;
    EditText etAmount;

    HashMap<String, String> paramHash;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aaaaa__payment);

        etAmount = (EditText) findViewById(R.id.etPrice);
    }
}
