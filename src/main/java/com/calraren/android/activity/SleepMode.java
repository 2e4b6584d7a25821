/*
 * Closes itself three seconds after it is created; it sets no layout of its own.
 */
package com.calraren.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

public class SleepMode extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new Handler().postDelayed(this::finish, 3000);
    }
}
