package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Search results of a forum module for a query.
 */
public class ForumSearchActivity extends AppCompatActivity {
    public long moduleId;
    public String searchQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        searchQuery = getIntent().getStringExtra("ARG_SEARCH_QUERY");
    }
}
