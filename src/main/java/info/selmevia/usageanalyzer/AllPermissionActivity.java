/*
 * Finds the permission group whose code matches the intent's "code" extra, then scans every
 * installed package on a pool thread and keeps those that request one of the group's permissions.
 * Each kept row records whether the group counts as granted and whether the app targets the
 * install-time permission model. Rows are sorted granted first, then by label ignoring case. When
 * the load finishes, rows is replaced, the subtitle shows granted over total (only the total
 * before M), and the adapter draws a status icon per row. Tapping a row opens
 * AppPermissionActivity for that package.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chaoji.useing.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the apps that request a permission of the group named by the "code" extra (a code from
 * PermissionFragment.buildPermissionList), counted as the permissions tab counts them.
 */
public class AllPermissionActivity extends BannerAdActivity {
    /**
     * The activity itself, passed as the Context to the background scan, the string lookups and
     * the adapter.
     */
    private Context context = AllPermissionActivity.this;
    private RecordInfo group;
    /**
     * Starts empty and is replaced in one assignment on the main thread when loading ends; the
     * click listener indexes it, so it must stay the same list the adapter was given.
     */
    private ArrayList<AppRow> rows = new ArrayList<AppRow>();
    private ListView listView;
    private TextView emptyView;

    /**
     * One app of the group: label, package, and whether the group is granted to it.
     */
    static class AppRow {
        String label = "";
        String packageName = "";
        boolean granted = false;
        /**
         * Set when the app targets an SDK below M; on M and later such rows get their own status
         * icon instead of granted or not granted.
         */
        boolean oldModel = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setupActivity(context, this);

        String code = getIntent().getStringExtra("code");
        // Every group is compared without stopping, so if two groups shared a code the last one
        // would win.
        for (RecordInfo info : PermissionFragment.buildPermissionList(context)) {
            if (info.code.equals(code)) {
                group = info;
            }
        }
        // A missing or unknown code leaves group null, and the screen closes before any layout is
        // set.
        if (group == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_all_permission);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(group.title);
        ((ImageView) findViewById(R.id.ivGroupIcon)).setImageResource(group.iconRes);
        ((TextView) findViewById(R.id.tvDescription)).setText(group.summary);

        listView = (ListView) findViewById(R.id.lvApps);
        emptyView = (TextView) findViewById(R.id.emptyView);
        // Shows loading text until onPostExecute switches it to the no-info text, so an empty list
        // first reads as loading and then as nothing found.
        emptyView.setText(context.getString(R.string.loading));
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes rows directly because the adapter was built from that same
                // list.
                AppPermissionActivity.start(context, rows.get(position).packageName);
            }
        });

        // Runs after listView and emptyView are found, since onPostExecute writes to both.
        loadApps();

        showAds(this);
    }

    private void loadApps() {
        new AsyncTask<Void, Void, ArrayList<AppRow>>() {
            @Override
            protected ArrayList<AppRow> doInBackground(Void... params) {
                ArrayList<AppRow> found = new ArrayList<AppRow>();
                try {
                    // Any failure during the scan is printed, and the rows found up to that point
                    // are still sorted and shown.
                    List<AppPackageInfo> packages = AppUtils.listPackagePermissions(context);
                    for (AppPackageInfo packageInfo : packages) {
                        AppRow row = findGroupPermission(packageInfo);
                        if (row != null) {
                            // The package name is filled here; findGroupPermission only decides
                            // the grant state.
                            row.packageName = packageInfo.applicationInfo.packageName;
                            AppInfo appInfo = AppUtils.getAppInfoWithIcon(context, row.packageName);
                            // An app whose info cannot be read keeps its package name as label.
                            row.label = appInfo != null ? appInfo.label : row.packageName;
                            found.add(row);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Granted first, then by name.
                Collections.sort(found, new Comparator<AppRow>() {
                    @Override
                    public int compare(AppRow a, AppRow b) {
                        // Example: a granted "Maps" row sorts before an ungranted "Camera" row;
                        // two granted rows fall back to case-insensitive label order.
                        if (a.granted != b.granted) return a.granted ? -1 : 1;
                        return a.label.compareToIgnoreCase(b.label);
                    }
                });
                return found;
            }

            @Override
            protected void onPostExecute(ArrayList<AppRow> found) {
                rows = found;
                int granted = 0;
                for (AppRow row : rows) {
                    if (row.granted) granted++;
                }
                ActionBar actionbar = getSupportActionBar();
                if (actionbar != null) {
                    // On M and later, 3 granted of 5 rows reads "3 / 5"; before M every row is
                    // granted, so only "5" is shown.
                    actionbar.setSubtitle(AppUtils.isMarshmallowOrLater() ? granted + " / " + rows.size() : "" + rows.size());
                }
                emptyView.setText(context.getString(R.string.no_info));
                listView.setAdapter(new AppRowAdapter(context, R.layout.all_permission_list_row, rows));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The same matching as PermissionFragment's count: the first requested permission of the
     * group decides, and it is granted for apps targeting an older SDK (granted at install) or with
     * the grant bit set (always before M). Returns null when the app requests none of the group.
     */
    private AppRow findGroupPermission(AppPackageInfo packageInfo) {
        for (String requestedPermission : group.permissions) {
            // r indexes requestedPermissions and permissionFlags together; AppUtils builds a flag
            // array of the same length when the platform gives none, which reads every permission
            // as not granted.
            for (int r = 0; r != packageInfo.requestedPermissions.length; r++) {
                if (packageInfo.requestedPermissions[r].equals(requestedPermission)) {
                    AppRow row = new AppRow();
                    row.oldModel = packageInfo.applicationInfo.targetSdkVersion < Build.VERSION_CODES.M;
                    // Example: on an M device, target SDK 22 gives oldModel true and granted true
                    // whatever the flag; target 26 uses only the REQUESTED_PERMISSION_GRANTED bit
                    // of flag r.
                    row.granted = row.oldModel
                            || (packageInfo.permissionFlags[r] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                    // Before M the grant bit is not consulted and every matching app counts as
                    // granted.
                    if (!AppUtils.isMarshmallowOrLater()) {
                        row.granted = true;
                    }
                    return row;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * A recycled row view is reused when given; every view in it is set on each call, so no text
     * or icon from a previous row remains.
     */
    static class AppRowAdapter extends ArrayAdapter<AppRow> {
        private final int layoutRes;

        AppRowAdapter(Context context, int layoutRes, List<AppRow> rows) {
            super(context, layoutRes, rows);
            this.layoutRes = layoutRes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);
            }
            AppRow row = getItem(position);
            ((TextView) convertView.findViewById(R.id.tvName)).setText(row.label);
            ((TextView) convertView.findViewById(R.id.tvPackage)).setText(row.packageName);
            ((ImageView) convertView.findViewById(R.id.image)).setImageDrawable(AppUtils.getAppIcon(getContext(), row.packageName));

            ImageView status = (ImageView) convertView.findViewById(R.id.ivStatus);
            // The old-model case is checked first, so on M and later such rows never show granted
            // or not granted.
            if (row.oldModel && AppUtils.isMarshmallowOrLater()) {
                status.setImageResource(R.drawable.ic_permission_old_model);
            } else if (row.granted) {
                status.setImageResource(R.drawable.ic_permission_granted);
            } else {
                status.setImageResource(R.drawable.ic_permission_not_granted);
            }
            return convertView;
        }
    }
}
