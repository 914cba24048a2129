package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.powerful.magic.spell.casting.R;

import java.util.List;

import app.api.response.ServiceResponse;
import app.task.BackgroundTask;

/**
 * A forum screen showing a list from the server, two lines a row, or its empty text when the list
 * is empty. The list loads off the main thread; a refusal shows the server's message.
 */
public abstract class ForumListActivity<T> extends ForumActivity {
    public ListView listView;
    public TextView emptyView;
    public LoadTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_list);
        listView = (ListView) findViewById(R.id.list);
        emptyView = (TextView) findViewById(R.id.empty);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Started here, once the subclass's onCreate has read what load needs.
        loadTask = new LoadTask();
        loadTask.execute();
    }

    /**
     * Asks the server for the list. Runs off the main thread.
     */
    public abstract ServiceResponse<List<T>> load();

    /**
     * The two lines of an item's row.
     */
    public abstract String[] lines(T item);

    public class LoadTask extends BackgroundTask<Void, Void, ServiceResponse<List<T>>> {
        @Override
        public ServiceResponse<List<T>> doInBackground(Void... params) {
            return load();
        }

        @Override
        public void onPostExecute(ServiceResponse<List<T>> response) {
            if (isFinishing()) {
                return;
            }
            if (!response.success) {
                showRefusal(response);
                return;
            }
            listView.setAdapter(new ArrayAdapter<T>(ForumListActivity.this, android.R.layout.simple_list_item_2,
                    android.R.id.text1, response.data) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = super.getView(position, convertView, parent);
                    String[] lines = lines(getItem(position));
                    ((TextView) row.findViewById(android.R.id.text1)).setText(lines[0]);
                    ((TextView) row.findViewById(android.R.id.text2)).setText(lines[1]);
                    return row;
                }
            });
            // Set only now, so the empty text does not show while the list loads.
            listView.setEmptyView(emptyView);
        }
    }
}
