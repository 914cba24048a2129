/*
 * Sets up the form base with the sign-in layout, the sign_in string and two field ids. The fields'
 * values reach send in that order: values[0] is the user name and values[1] the password, and both
 * go to forumManager.signIn.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.powerful.magic.spell.casting.R;

import app.api.response.ServiceResponse;

/**
 * Signing in to a forum module: user name and password. ForumManager keeps and stores the new
 * session; the caller gets RESULT_OK.
 */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setForm(R.layout.forum_sign_in, R.string.sign_in, R.id.user_name, R.id.password);
    }

    @Override
    public ServiceResponse<Void> send(String[] values) {
        return appContext.forumManager.signIn(moduleId, values[0], values[1]);
    }
}
