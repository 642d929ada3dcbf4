package com.velrelin.yuwei.activity;

import android.os.Bundle;
import android.view.View;

import com.velrelin.yuwei.R;

/**
 * A plain info screen showing what this version of the app does, opened from the More screens.
 */
public class ChangeLogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_log);
    }

    public void onBack(View v) {
        finish();
    }
}
