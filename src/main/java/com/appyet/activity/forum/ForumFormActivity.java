package com.appyet.activity.forum;

import android.view.View;
import android.widget.EditText;

import com.powerful.magic.spell.casting.R;

import app.api.response.ServiceResponse;
import app.task.BackgroundTask;

/**
 * A forum form: fields that must all be filled in and a button (forum_submit) that sends them to
 * the server off the main thread. Taken, the screen gives successResult and closes; refused, it
 * shows the server's message and stays.
 */
public abstract class ForumFormActivity extends ForumActivity {
    public EditText[] fields;
    public int successResult = RESULT_OK;

    /**
     * Shows the form's layout and title; its fields are handed to send in the order given here.
     */
    public final void setForm(int layout, int title, int... fieldIds) {
        setContentView(layout);
        setTitle(title);
        fields = new EditText[fieldIds.length];
        for (int i = 0; i < fieldIds.length; i++) {
            fields[i] = (EditText) findViewById(fieldIds[i]);
        }
        findViewById(R.id.forum_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    /**
     * Sends the fields' texts to the server. Runs off the main thread.
     */
    public abstract ServiceResponse<Void> send(String[] values);

    public final void submit() {
        String[] values = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            values[i] = fields[i].getText().toString();
            // An empty field is asked for without a call.
            if (values[i].isEmpty()) {
                fields[i].setError(getString(R.string.forum_field_required));
                return;
            }
        }
        new SendTask().execute(values);
    }

    public class SendTask extends BackgroundTask<String, Void, ServiceResponse<Void>> {
        @Override
        public ServiceResponse<Void> doInBackground(String... values) {
            return send(values);
        }

        @Override
        public void onPostExecute(ServiceResponse<Void> response) {
            if (isFinishing()) {
                return;
            }
            if (response.success) {
                setResult(successResult);
                finish();
            } else {
                showRefusal(response);
            }
        }
    }
}
