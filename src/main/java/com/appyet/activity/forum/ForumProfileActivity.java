/*
 * Shows one forum user's profile. onCreate reads the user id and name from the intent, finds the
 * four views and starts LoadProfileTask. The task's doInBackground asks forumManager for that
 * user's profile in this module. onPostExecute receives that response and either fills the views
 * or passes a failed response to showRefusal.
 */
package com.appyet.activity.forum;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.powerful.magic.spell.casting.R;

import java.util.TimeZone;

import app.api.response.ServiceResponse;
import app.data.forum.ForumUserInfo;
import app.task.BackgroundTask;
import app.util.DateFormatter;

/**
 * A forum user's profile ("ARG_USER_ID", titled "ARG_USER_NAME") as the server gives it: name,
 * avatar, post count and the date they joined.
 */
public class ForumProfileActivity extends ForumActivity {
    public String userName;
    public String userId;
    public SimpleDraweeView avatarView;
    public TextView nameView;
    public TextView postsView;
    public TextView joinedView;
    public LoadProfileTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_profile);
        userName = getIntent().getStringExtra("ARG_USER_NAME");
        userId = getIntent().getStringExtra("ARG_USER_ID");
        setTitle(userName);
        avatarView = (SimpleDraweeView) findViewById(R.id.profile_avatar);
        nameView = (TextView) findViewById(R.id.profile_name);
        postsView = (TextView) findViewById(R.id.profile_posts);
        joinedView = (TextView) findViewById(R.id.profile_joined);
        // Started last, once every view is found, because onPostExecute writes to those views.
        loadTask = new LoadProfileTask();
        loadTask.execute();
    }

    public class LoadProfileTask extends BackgroundTask<Void, Void, ServiceResponse<ForumUserInfo>> {
        @Override
        public ServiceResponse<ForumUserInfo> doInBackground(Void... params) {
            return appContext.forumManager.getUserProfile(moduleId, userId);
        }

        @Override
        public void onPostExecute(ServiceResponse<ForumUserInfo> response) {
            // The user may have left the screen while the request ran; in that case no view is
            // touched.
            if (isFinishing()) {
                return;
            }
            // A failed response carries no usable data, so it goes to showRefusal and the views
            // are left as the layout set them.
            if (!response.success) {
                showRefusal(response);
                return;
            }
            ForumUserInfo user = response.data;
            // A user without an avatar gets the default one.
            if (TextUtils.isEmpty(user.avatarUrl)) {
                avatarView.setImageResource(R.drawable.default_avatar_light);
            } else {
                avatarView.setImageURI(Uri.parse(user.avatarUrl));
            }
            nameView.setText(user.userName);
            postsView.setText(getString(R.string.forum_post_count, user.postCount));
            // The joined date is formatted in the device's current default time zone.
            joinedView.setText(getString(R.string.forum_joined,
                    DateFormatter.formatDate(ForumProfileActivity.this, user.joined, TimeZone.getDefault())));
        }
    }
}
