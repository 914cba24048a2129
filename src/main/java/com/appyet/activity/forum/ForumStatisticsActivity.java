/*
 * Turns a module's statistics into list rows. load fetches the totals from forumManager and maps
 * each one to a pair of label and number. lines shows each pair as it is.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.powerful.magic.spell.casting.R;

import java.util.Arrays;
import java.util.List;

import app.api.response.ServiceResponse;
import app.data.forum.ForumStatistics;

/**
 * A forum module's statistics: the totals the server counts, one row each (name over number).
 */
public class ForumStatisticsActivity extends ForumListActivity<String[]> {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.statistics);
    }

    @Override
    public ServiceResponse<List<String[]>> load() {
        ServiceResponse<ForumStatistics> response = appContext.forumManager.getStatistics(moduleId);
        // A failure keeps its message and carries no rows, so the list base gets the same response
        // type either way.
        if (!response.success) {
            return new ServiceResponse<List<String[]>>(false, response.message, null);
        }
        ForumStatistics totals = response.data;
        // The row order is fixed: members, topics, posts, online. For example, 1200 members gives
        // the row {members label, "1200"}.
        return new ServiceResponse<List<String[]>>(true, null, Arrays.asList(
                new String[] { getString(R.string.forum_members), String.valueOf(totals.members) },
                new String[] { getString(R.string.forum_topics), String.valueOf(totals.topics) },
                new String[] { getString(R.string.forum_posts), String.valueOf(totals.posts) },
                new String[] { getString(R.string.forum_online), String.valueOf(totals.online) }));
    }

    @Override
    public String[] lines(String[] row) {
        return row;
    }
}
