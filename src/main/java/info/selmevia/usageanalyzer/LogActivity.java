/*
 * Lists log rows from LogDatabaseHelper, coloured by message text, with menu actions to clear or
 * reload and swipe-to-refresh. refreshLog is the only reload path: it reads all rows into
 * logEntries, looks up the views again and installs a new LogAdapter. The adapter reads the
 * activity's logEntries field for its count and rows, not the list handed to its superclass. So
 * whichever list the field holds at draw time is what appears.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.chaoji.useing.R;

import java.util.ArrayList;
import java.util.List;

public class LogActivity extends AppCompatActivity {
    private Context context = this;

    private LogAdapter adapter;
    private TextView emptyView;
    private ListView listView;
    /**
     * Replaced rather than changed in place by loadEntries; the adapter reads this field on each
     * call.
     */
    private List<LogEntry> logEntries = new ArrayList<>();

    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupView();
    }

    private void setupView() {
        setContentView(R.layout.activity_log);
        refreshLog();
    }

    private void refreshLog() {
        // Entries are loaded first so the adapter created below sees the fresh list.
        loadEntries();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        emptyView = (TextView) findViewById(R.id.emptyView);
        listView = (ListView) findViewById(R.id.lvLog);
        // The ListView shows emptyView whenever getCount returns 0, which covers the case of no
        // stored rows.
        listView.setEmptyView(emptyView);
        adapter = new LogAdapter(context, R.layout.log_list_row);
        listView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe reruns the whole setup, replacing adapter and listener, then stops the
                // spinner.
                refreshLog();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_clear:
                clearLogs();
                break;
            case R.id.action_refresh:
                refreshLog();
                break;
        }

        // Returns the superclass result even for the two items handled above.
        return super.onOptionsItemSelected(item);
    }

    private void clearLogs() {
        // A helper is opened and closed around each database call; after clearing, refreshLog
        // reloads the now empty list.
        LogDatabaseHelper logDatabaseHelper = new LogDatabaseHelper(context);
        logDatabaseHelper.clearLogs();
        logDatabaseHelper.close();

        refreshLog();
    }

    private void loadEntries() {
        LogDatabaseHelper logDatabaseHelper = new LogDatabaseHelper(context);
        logEntries = logDatabaseHelper.getAllLogs();

        logDatabaseHelper.close();


        // The adapter is still null on the first load; on later loads the old adapter is notified,
        // and refreshLog then replaces it anyway.
        if (adapter != null) {

            adapter.notifyDataSetChanged();
        }
    }


    class LogAdapter extends ArrayAdapter<LogEntry> {
        Context context;
        int layoutId;

        public LogAdapter(Context context, int layoutId) {
            // ArrayAdapter receives the list logEntries held at construction, but getCount and
            // getView below read the field itself.
            super(context, layoutId, logEntries);
            this.context = context;
            this.layoutId = layoutId;
        }

        @Override
        public int getCount() {
            if (logEntries == null) {
                return 0;
            }
            else {
                return logEntries.size();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View row = convertView;

            // A new row is inflated and its child views are found once; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                row = View.inflate(getContext(), layoutId, null);
                holder = new ViewHolder(row);
                row.setTag(holder);
            }
            else {
                holder = (ViewHolder) row.getTag();
            }

            LogEntry e = logEntries.get(position);

            // createDate must contain a space; the text between the first and any second space is
            // shown, so "a b" displays "b".
            String createDate = e.getCreateDate();
            String tag = e.getTag();
            String message = e.getMessage();

            // show only the time part of the date
            holder.dateView.setText(createDate.split(" ")[1]);
            holder.tagView.setText(tag);
            holder.messageView.setText(message);

            // The first matching test wins, so a message holding both "RESTARTED BY SYSTEM" and
            // "### FATAL EXCEPTION:" is black; every path sets a colour, so recycled rows never
            // keep an earlier row's colour.
            if (message.contains("RESTARTED BY SYSTEM")) {
                holder.messageView.setTextColor(Color.BLACK);
            }
            else if (message.equals("*** BGService:updateWidget()")) {
                holder.messageView.setTextColor(Color.GREEN);
            }
            else if (message.contains("onHandleIntent")) {
                holder.messageView.setTextColor(Color.BLUE);
            }
            else if (message.contains("### FATAL EXCEPTION:")) {
                holder.messageView.setTextColor(Color.RED);
            }
            else {
                holder.messageView.setTextColor(Color.DKGRAY);
            }

            return row;
        }
    }

    /**
     * Static, so it holds no reference to the activity; one is built per inflated row.
     */
    static class ViewHolder {
        public TextView dateView;
        public TextView tagView;
        public TextView messageView;

        public ViewHolder(View v) {
            dateView = (TextView) v.findViewById(R.id.tvDate);
            tagView = (TextView) v.findViewById(R.id.tvTag);
            messageView = (TextView) v.findViewById(R.id.tvMessage);
        }
    }
}
