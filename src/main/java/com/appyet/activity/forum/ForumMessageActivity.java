package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A forum module's messages, or one conversation's ("ARG_CONVERSATION_ID").
 */
public class ForumMessageActivity extends AppCompatActivity {
    public long moduleId;
    public String conversationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");
    }
}
