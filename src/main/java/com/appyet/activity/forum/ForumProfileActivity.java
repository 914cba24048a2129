package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A forum user's profile.
 */
public class ForumProfileActivity extends AppCompatActivity {
    public long moduleId;
    public String userName;
    public String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        userName = getIntent().getStringExtra("ARG_USER_NAME");
        userId = getIntent().getStringExtra("ARG_USER_ID");
    }
}
