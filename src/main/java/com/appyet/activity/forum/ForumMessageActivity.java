package com.appyet.activity.forum;

import android.os.Bundle;

import com.powerful.magic.spell.casting.R;

import java.util.List;
import java.util.TimeZone;

import app.api.response.ServiceResponse;
import app.data.forum.ForumPost;
import app.util.DateFormatter;

/**
 * A forum module's messages: one conversation's ("ARG_CONVERSATION_ID") in order, each its author
 * and date over its text; without a conversation, the signed-in user's private messages, each its
 * title over its sender and date.
 */
public class ForumMessageActivity extends ForumListActivity<ForumPost> {
    public String conversationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.messages);
        emptyView.setText(R.string.forum_no_messages);
        conversationId = getIntent().getStringExtra("ARG_CONVERSATION_ID");
    }

    @Override
    public ServiceResponse<List<ForumPost>> load() {
        if (conversationId == null) {
            return appContext.forumManager.getInbox(moduleId);
        }
        return appContext.forumManager.getMessages(moduleId, conversationId);
    }

    @Override
    public String[] lines(ForumPost post) {
        String byline = getString(R.string.forum_author_date, post.author,
                DateFormatter.format(this, post.date, TimeZone.getDefault()));
        if (conversationId == null) {
            return new String[] { post.title, byline };
        }
        return new String[] { byline, post.text };
    }
}
