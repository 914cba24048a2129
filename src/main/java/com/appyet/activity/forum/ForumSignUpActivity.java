/*
 * Sets up the form base with the sign-up layout, the sign_up string and three field ids. The
 * fields' values reach send in that order: values[0] is the user name, values[1] the email and
 * values[2] the password, all passed to forumManager.signUp.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.powerful.magic.spell.casting.R;

import app.api.response.ServiceResponse;

/**
 * Signing up to a forum module: user name, email and password. The server registers the user and
 * signs them in, and the session is kept as by signing in; the caller gets RESULT_OK.
 */
public class ForumSignUpActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setForm(R.layout.forum_sign_up, R.string.sign_up, R.id.user_name, R.id.email, R.id.password);
    }

    @Override
    public ServiceResponse<Void> send(String[] values) {
        return appContext.forumManager.signUp(moduleId, values[0], values[1], values[2]);
    }
}
