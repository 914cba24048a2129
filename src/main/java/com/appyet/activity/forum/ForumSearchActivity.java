/*
 * Lists a forum search's results. onCreate sets the title and the no-results text and keeps the
 * query from the intent. load asks forumManager to search the module with that query, and lines
 * gives each topic's two shown lines.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.powerful.magic.spell.casting.R;

import java.util.List;

import app.api.response.ServiceResponse;
import app.data.forum.ForumPost;

/**
 * Search results of a forum module for a query ("ARG_SEARCH_QUERY"): the forum's public topics
 * the server matches, each its title over its author.
 */
public class ForumSearchActivity extends ForumListActivity<ForumPost> {
    public String searchQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.forum_search_title);
        emptyView.setText(R.string.forum_no_results);
        searchQuery = getIntent().getStringExtra("ARG_SEARCH_QUERY");
    }

    @Override
    public ServiceResponse<List<ForumPost>> load() {
        // A missing ARG_SEARCH_QUERY extra is passed on as null.
        return appContext.forumManager.searchTopics(moduleId, searchQuery);
    }

    @Override
    public String[] lines(ForumPost topic) {
        return new String[] { topic.title, topic.author };
    }
}
