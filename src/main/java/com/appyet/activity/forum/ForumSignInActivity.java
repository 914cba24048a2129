package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Signing in to a forum module; its caller expects a result.
 */
public class ForumSignInActivity extends AppCompatActivity {
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    }
}
