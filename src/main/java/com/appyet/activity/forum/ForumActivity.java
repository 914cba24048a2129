package com.appyet.activity.forum;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.powerful.magic.spell.casting.R;

import app.api.response.ServiceResponse;

/**
 * A forum screen of a module ("ARG_MODULE_ID") that calls its server.
 */
public abstract class ForumActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
    }

    /**
     * Shows the server's message for a call it refused; a call that failed without one shows the
     * standard error text.
     */
    public final void showRefusal(ServiceResponse<?> response) {
        Toast.makeText(this, response.message != null ? response.message : getString(R.string.standard_error_message),
                Toast.LENGTH_LONG).show();
    }
}
