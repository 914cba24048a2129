package com.appyet.activity.forum;

import android.os.Bundle;

import com.powerful.magic.spell.casting.R;

import app.api.response.ServiceResponse;

/**
 * Starting a conversation in a forum module: recipients (user names, separated by commas), title
 * and text. Stored by the server, it gives result 1, on which the conversation list reloads.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setForm(R.layout.forum_new_conversation, R.string.forum_new_conversation, R.id.recipients,
                R.id.conversation_title, R.id.conversation_text);
        successResult = 1;
    }

    @Override
    public ServiceResponse<Void> send(String[] values) {
        return appContext.forumManager.newConversation(moduleId, values[0].split("\\s*,\\s*"), values[1], values[2]);
    }
}
