/*
 * Activity that closes itself as soon as it is created, showing nothing.
 */
package com.seldelio.easyBlue;

import android.app.Activity;
import android.os.Bundle;

public class FinishActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
