package com.velrelin.yuwei.activity;

import android.os.Bundle;
import android.view.View;

import com.velrelin.yuwei.R;

/**
 * A plain info screen showing the answers to common problems (FAQ), opened from the settings tab and OtherMoreActivity.
 */
public class CommonProblemActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_problem);
    }

    public void onBack(View v) {
        finish();
    }
}
