/*
 * Declares an activity subclass with no members or behaviour of its own.
 */
package com.norvevia.jf.chop;

import android.support.v7.app.AppCompatActivity;

public class Parse_Notes extends AppCompatActivity {
}
