package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A forum module's statistics.
 */
public class ForumStatisticsActivity extends AppCompatActivity {
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    }
}
