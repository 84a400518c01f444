/*
 * Lists the Android-platform permissions that one installed package requests, with the package
 * name read from the "packageName" intent extra that start() sets. onCreate loads the package data
 * first and closes the screen when it cannot. Otherwise showPermissions keeps only the
 * android.permission. names, records each one's granted flag, sorts them and hands them to
 * PermissionAdapter. The toolbar then shows the app label, the icon and a subtitle whose form
 * depends on whether the target SDK is below 23. PermissionAdapter styles each row from that same
 * target SDK and from the item's granted flag and label.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chaoji.useing.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shows the permissions requested by the package named in the "packageName" extra. The target SDK
 * drives the row styling and is shown.
 */
public class AppPermissionActivity extends BannerAdActivity {
    private Toolbar toolbar;
    private Context context = AppPermissionActivity.this;
    private String packageName = "";
    private AppInfo appInfo;
    private PackageInfoHolder packageDetails;
    /**
     * Replaced with a new list on each showPermissions run, and the adapter is built around
     * whichever list was current at that time.
     */
    private ArrayList<PermissionItem> permissions = new ArrayList<PermissionItem>();
    private ListView listView;
    private TextView emptyView;
    private PermissionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setupActivity(context, this);

        showPrivacyPolicy();

        // loadPackageData fills packageName, appInfo and packageDetails. It must run before
        // setupLayout, whose list building reads packageDetails. When it returns false the activity
        // closes without inflating a layout.
        if (loadPackageData() == true) {
            setupActionBar();

            setupLayout();

            showAds(this);
        } else {
            finish();
        }

    }

    private void showPrivacyPolicy() {
    }

    /**
     * Up navigation and the title are set only when the theme provides a support action bar. The
     * Up press itself is handled in onOptionsItemSelected.
     */
    private void setupActionBar() {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.permissions));
        }
    }

    private void setupLayout() {
        // The content view has to be set before showPermissions runs, because every findViewById
        // there would return null without it.
        setContentView(R.layout.activity_single_app_permission_group);

        showPermissions();
    }

    private void showPermissions() {
        listView = (ListView) findViewById(R.id.lvPermission);

        emptyView = (TextView) findViewById(R.id.emptyView);
        emptyView.setText(context.getString(R.string.no_permission));
        // The list shows emptyView whenever the adapter has no rows. This includes a package whose
        // requested permissions all lie outside the android.permission. namespace.
        listView.setEmptyView(emptyView);

        // When either value is null, nothing below runs and the toolbar texts stay as the layout
        // defines them.
        if (packageDetails != null && appInfo != null) {
            int permissionGrantedCount = 0;
            permissions = new ArrayList<PermissionItem>();
            // permissionFlags is read at the same index, so it must hold at least as many entries as
            // permissions.
            for (int i = 0; i != packageDetails.permissions.length; i++) {
                PermissionItem s = new PermissionItem();
                s.label = packageDetails.permissions[i];
                // permissionFlags holds one bit field per permission. Flags 3 (required plus
                // granted) give 3 & 2 = 2, so granted is true. Flags 1 give 0, so granted is
                // false.
                s.granted = (0 != ((packageDetails.permissionFlags[i]) & PackageInfo.REQUESTED_PERMISSION_GRANTED));

                // Only names in the android.permission. namespace are kept and counted, so the
                // granted count and permissions.size() in the subtitle cover the same set. A
                // vendor-defined permission name is dropped entirely.
                if (s.label.startsWith("android.permission.")) {

                    if (s.granted) {
                        permissionGrantedCount++;
                    }

                    // From here on, label holds whatever stripPermissionPrefix returns. The sort,
                    // the dangerous check and the adapter's "PACKAGE_USAGE_STATS" comparison all
                    // use this value.
                    s.label = AppUtils.stripPermissionPrefix(context, s.label);
                    s.dangerous = AppUtils.isDangerousPermission(s.label);
                    permissions.add(s);
                }
            }

            // Sort order is dangerous first, then granted before not granted, then label
            // alphabetically. A granted dangerous entry comes before a denied dangerous one, which
            // comes before any non-dangerous entry.
            Collections.sort(permissions, new Comparator() {

                @Override
                public int compare(Object arg0, Object arg1) {
                    return compareItems((PermissionItem) arg0, (PermissionItem) arg1);
                }

                // Ties on both flags fall to String.compareTo, which orders by UTF-16 code unit,
                // so uppercase sorts before lowercase. Two denied non-dangerous labels "B" and "A"
                // end up in the order "A", "B".
                public int compareItems(PermissionItem arg0, PermissionItem arg1) {
                    if (arg0.dangerous == true && arg1.dangerous == false)
                        return -1;
                    else if (arg0.dangerous == false && arg1.dangerous == true)
                        return 1;

                    if (arg0.granted == true && arg1.granted == false)
                        return -1;
                    else if (arg0.granted == false && arg1.granted == true)
                        return 1;

                    return arg0.label.compareTo(arg1.label);
                }
            });

            // packageDetails is passed in so each row can read targetSdkVersion for its styling.
            adapter = new PermissionAdapter(context, R.layout.dialog_permission_list_row, permissions, packageDetails);
            listView.setAdapter(adapter);

            toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(context.getString(R.string.permissions));
            TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
            TextView tvSubtitle = (TextView) toolbar.findViewById(R.id.tvSubtitle);

            ImageView logo = (ImageView) toolbar.findViewById(R.id.logo);
            if (tvTitle != null) {
                tvTitle.setText(appInfo.label);
            }
            // Below 23 the granted count is left out, giving a subtitle like
            // "<old_permission_model>,  <target_sdk>: 22". From 23 up it reads like
            // "<permissions>: 3 / 5,  <target_sdk>: 26" for 3 granted of 5 listed permissions.
            if (packageDetails.targetSdkVersion < Build.VERSION_CODES.M) {
                tvSubtitle.setText(context.getString(R.string.old_permission_model)
                        + ",  " + context.getString(R.string.target_sdk) + ": " + packageDetails.targetSdkVersion);
            } else {
                tvSubtitle.setText(context.getString(R.string.permissions) + ": " + permissionGrantedCount + " / " + permissions.size()
                        + ",  " + context.getString(R.string.target_sdk) + ": " + packageDetails.targetSdkVersion);
            }
            if (logo != null) {
                // The icon is looked up by the packageName field, which loadPackageData filled
                // from the intent extra.
                logo.setImageDrawable(AppUtils.getAppIcon(context, packageName));
            }
            toolbar.setTitleTextColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * Does nothing when the context is null or the name is null or empty, so callers get no error
     * for a missing package. Otherwise the name travels in the "packageName" extra that
     * loadPackageData reads.
     */
    public static void start(Context context, String pn) {
        if (context != null && pn != null && pn.equals("") == false) {
            Intent intent = new Intent();
            intent.putExtra("packageName", pn);
            intent.setClass(context, AppPermissionActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Returns true only when the extra is present, the package is installed, and both appInfo and
     * packageDetails loaded. Any missing step or any thrown exception ends in false, which makes
     * onCreate finish the activity.
     */
    private boolean loadPackageData() {
        try {
            Intent i = this.getIntent();
            if (i != null) {
                Bundle b = i.getExtras();
                if (b != null) {
                    // Bundle.getString returns null when the extra is absent, and that null goes
                    // straight into isPackageInstalled.
                    packageName = b.getString("packageName");
                    if (AppUtils.isPackageInstalled(packageName, context)) {
                        appInfo = AppUtils.getAppInfoWithIcon(context, packageName);
                        packageDetails = AppUtils.getPackagePermissionDetails(context, packageName);

                        if (appInfo != null && packageDetails != null) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up/Home closes this screen. Every other item goes to the superclass handler.
        switch (menuItem.getItemId()) {
            //	Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Renders one PermissionItem per row. details.targetSdkVersion picks between granted/denied
     * styling (23 and up) and the old-model styling.
     */
    public static class PermissionAdapter extends ArrayAdapter<PermissionItem> {
        Context context;
        int layoutRes;
        /**
         * This is the same list given to the ArrayAdapter superclass, and getView reads rows from
         * it directly by position.
         */
        private final ArrayList<PermissionItem> items;
        private final PackageInfoHolder details;

        public PermissionAdapter(Context context, int layoutRes, ArrayList<PermissionItem> items, PackageInfoHolder details) {
            super(context, layoutRes, items);
            this.context = context;
            this.layoutRes = layoutRes;
            this.items = items;
            this.details = details;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A new view is inflated, and its holder stored as the tag, only
            // when convertView is null; otherwise the holder comes back from the tag. That is why
            // every icon, background and text colour below is set on each call: it must overwrite
            // the previous row's styling.
            StorageFragment.AppViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);
                holder = new StorageFragment.AppViewHolder(convertView);
                convertView.setTag(holder);
            } else
                holder = (StorageFragment.AppViewHolder) convertView.getTag();

            PermissionItem app = items.get(position);

            String permKey = app.label;

            boolean isUsageStatsPermission = permKey.equals("PACKAGE_USAGE_STATS");

            holder.nameView.setText(AppUtils.getPermissionLabel(context, permKey));

            boolean isDangerousPermission = AppUtils.isDangerousPermission(permKey);

            // For target SDK 23 or higher, granted rows get the granted icon on white and other
            // rows the not-granted icon on light grey. Below 23, every row gets the old-model icon
            // on white, whatever its granted flag. The dangerous status is recomputed here from
            // the label, not read from app.dangerous.
            if (details.targetSdkVersion >= Build.VERSION_CODES.M) {
                if (app.granted) {
                    holder.iconView.setImageResource(R.drawable.ic_permission_granted);
                    holder.holderLayout.setBackgroundColor(Color.WHITE);

                    if (isDangerousPermission) {
                        holder.nameView.setTextColor(Color.parseColor("#F44336")); // red
                    } else {
                        holder.nameView.setTextColor(Color.GRAY);
                    }
                } else {
                    holder.iconView.setImageResource(R.drawable.ic_permission_not_granted);
                    holder.holderLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));

                    if (isDangerousPermission) {
                        holder.nameView.setTextColor(Color.parseColor("#BF360C")); // deep orange
                    } else {
                        holder.nameView.setTextColor(Color.LTGRAY);
                    }

                }
            } else {
                holder.iconView.setImageResource(R.drawable.ic_permission_old_model);
                holder.holderLayout.setBackgroundColor(Color.WHITE);

                if (isDangerousPermission) {
                    holder.nameView.setTextColor(Color.parseColor("#BF360C")); // deep orange
                } else {
                    holder.nameView.setTextColor(Color.LTGRAY);
                }
            }

            // Runs after the styling branch so that PACKAGE_USAGE_STATS always ends with the
            // old-model icon, replacing whichever icon was set above. The background and text
            // colour stay as the branch left them.
            if (isUsageStatsPermission) {
                holder.iconView.setImageResource(R.drawable.ic_permission_old_model);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // items is final and set in the constructor, so this returns 0 only for an adapter
            // built with a null list.
            if (items == null) {
                return 0;
            }
            return items.size();
        }
    }
}
