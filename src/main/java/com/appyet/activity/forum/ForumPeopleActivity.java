package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The people of a forum module.
 */
public class ForumPeopleActivity extends AppCompatActivity {
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    }
}
