package com.appyet.activity.forum;

import android.os.Bundle;

import com.powerful.magic.spell.casting.R;

import java.util.List;

import app.api.response.ServiceResponse;
import app.data.forum.ForumUserInfo;

/**
 * The people of a forum module: its members, each with whether they are online.
 */
public class ForumPeopleActivity extends ForumListActivity<ForumUserInfo> {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.people);
    }

    @Override
    public ServiceResponse<List<ForumUserInfo>> load() {
        return appContext.forumManager.getMembers(moduleId);
    }

    @Override
    public String[] lines(ForumUserInfo user) {
        return new String[] { user.userName, getString(user.online ? R.string.forum_online : R.string.forum_offline) };
    }
}
