/*
 * Shows install time, last update time, APK size, activity, service and permission counts, and
 * target SDK for one installed package named by the intent's "packageName" extra. onCreate checks
 * that extra, loads three lookups for the package into fields, then inflates the layout, fills the
 * toolbar and menu, and fills the table rows. Each lookup can come back null, and each row or
 * toolbar part that depends on a null result is left unset or hidden.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.chaoji.useing.R;

import java.io.File;

public class AppSummaryStorageActivity extends RectangleAdActivity {
    private Context context = this;

    /**
     * Starts empty and is replaced by the intent extra in readPackageNameOrFinish; loadPackageData
     * treats null or empty as "nothing to load".
     */
    private String packageName = "";

    private AppInfo appInfo;

    private TextView installText;
    private TextView updateText;
    private TextView storageText;
    private TextView activityText;
    private TextView serviceText;
    private TextView targetSdkText;
    private TextView permissionText;

    /**
     * Nullable result of getPackagePermissionDetails; when null, the target SDK and permission
     * rows are hidden.
     */
    private PackageInfoHolder summary;

    private TableRow installRow;
    private TableRow updateRow;
    private TableRow storageRow;
    private TableRow activityRow;
    private TableRow serviceRow;
    private TableRow targetSdkRow;
    private TableRow permissionRow;

    private ApplicationInfo applicationInfo;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity UI setup
        AppUtils.setupActivity(context, this);

        // The steps run in a fixed order: readPackageNameOrFinish validates the intent and sets
        // packageName, then loadPackageData loads data for it, and setupLayout inflates the layout
        // and fills it.
        loadAdIfAllowed();

        // On false the activity has already called finish(), but finish() does not stop onCreate,
        // so this branch is what keeps the rest of setup from running.
        if (readPackageNameOrFinish()) {

            loadPackageData();

            setupActionBar();

            // setupLayout calls setContentView first, because the toolbar and rows are only found
            // after the layout is set.
            setupLayout();
            showAds(this);
        }
    }

    private void loadPackageData() {
        // Normally unreachable, because readPackageNameOrFinish has already rejected null or empty
        // names; the guard leaves all three fields null.
        if(packageName == null || packageName.equals("")){
            return;
        }

        // The three lookups are independent and any of them may return null; fillRows and
        // setupToolbar check each one before use.
        summary = AppUtils.getPackagePermissionDetails(context, packageName);

        appInfo = AppUtils.getAppInfoWithIcon(context, packageName);

        applicationInfo = AppUtils.findApplicationInfo(context, packageName);
    }

    /**
     * The content view must be set before setupToolbar and fillRows look up their views.
     */
    private void setupLayout() {
        setContentView(R.layout.activity_app_summary_storage_full_page);

        setupToolbar();

        fillRows();

    }

    /**
     * Looks up every text view and row first, then sets each row's value and visibility; if
     * appInfo is null, nothing is set, and all rows keep whatever visibility the layout gives
     * them.
     */
    private void fillRows() {
        installText = (TextView)findViewById(R.id.tvInstall);
        updateText = (TextView)findViewById(R.id.tvUpdate);
        storageText = (TextView)findViewById(R.id.tvStorage);
        activityText = (TextView)findViewById(R.id.tvActivity);
        serviceText = (TextView)findViewById(R.id.tvService);
        permissionText = (TextView)findViewById(R.id.tvPermission);
        targetSdkText = (TextView)findViewById(R.id.tvTargetSdk);
        installRow = (TableRow) findViewById(R.id.installRow);
        updateRow = (TableRow) findViewById(R.id.updateRow);
        storageRow = (TableRow) findViewById(R.id.storageRow);
        activityRow = (TableRow) findViewById(R.id.activityRow);
        serviceRow = (TableRow) findViewById(R.id.serviceRow);
        permissionRow = (TableRow) findViewById(R.id.permissionRow);
        targetSdkRow = (TableRow) findViewById(R.id.targetSdkRow);

        if(appInfo != null) {

            final long firstTime = AppUtils.getPackageFirstInstallTime(context, appInfo.packageName);
            final String dateTimeDes = DateUtils.formatDateTime(context, firstTime, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
            installText.setText(dateTimeDes);
            installRow.setVisibility(View.VISIBLE);

            final long lastTime = AppUtils.getPackageLastUpdateTime(context, appInfo.packageName);
            // A package that was never updated reports the same time for both, so the update row
            // is hidden; for example, equal install and update timestamps give GONE, and any later
            // update time shows it.
            if( lastTime != firstTime) {
                final String dateTimeDesLast = DateUtils.formatDateTime(context, lastTime, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
                updateText.setText(dateTimeDesLast);
                updateRow.setVisibility(View.VISIBLE);
            } else {
                updateRow.setVisibility(View.GONE);
            }

            // Looked up again by uid rather than reusing applicationInfo; only the file at
            // publicSourceDir is measured, so the size shown is that single APK file's length in
            // bytes.
            ApplicationInfo ai = AppUtils.findAppInfoByUid(context, appInfo.uid);
            File apkFile;
            if (ai != null) {
                apkFile = new File(ai.publicSourceDir);
                // File.length() returns 0 when the path does not exist, which would show a zero
                // size rather than hiding the row.
                final long recentAppSize = apkFile.length();
                storageText.setText(AppUtils.formatBytes(recentAppSize, 2));
                storageRow.setVisibility(View.VISIBLE);
            } else {
                storageRow.setVisibility(View.GONE);
            }

            // Activity and service rows are only ever set to VISIBLE here; in the null branch
            // below, only the target SDK and permission rows are hidden.
            if(summary != null){
                activityText.setText(summary.activityCount + "");
                activityRow.setVisibility(View.VISIBLE);

                serviceText.setText(summary.serviceCount+"");
                serviceRow.setVisibility(View.VISIBLE);

                // A package that declares no permissions can have a null array, so the row is
                // hidden instead of showing a count.
                if(summary.permissions != null){
                    permissionText.setText(""+ summary.permissions.length);
                    permissionRow.setVisibility(View.VISIBLE);
                } else {
                    permissionRow.setVisibility(View.GONE);
                }

                targetSdkText.setText(AppUtils.getAndroidVersionName(summary.targetSdkVersion));
                targetSdkRow.setVisibility(View.VISIBLE);
            } else {
                targetSdkRow.setVisibility(View.GONE);
                permissionRow.setVisibility(View.GONE);
            }
        }

    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without both the toolbar view and appInfo, the title, icon and menu are never set up, so
        // the uninstall and app-info actions do not exist.
        if(toolbar != null && appInfo != null){
            TextView title = (TextView)toolbar.findViewById(R.id.tvTitle);
            ImageView logo = (ImageView)toolbar.findViewById(R.id.logo);

            title.setText(appInfo.label);

            Drawable icon = AppUtils.getAppIcon(context, packageName);
            logo.setImageDrawable(icon);

            toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

            toolbar.inflateMenu(R.menu.storage_app_summary_menu);

            Menu menu = toolbar.getMenu();
            MenuItem actionInfo = menu.findItem(R.id.action_app_info);
            // Both listeners return false, so the click is not marked as handled and the menu
            // item's default handling continues after the call.
            actionInfo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    AppUtils.openAppDetailsSettings(context, appInfo.packageName);
                    return false;
                }
            });

            MenuItem actionUninstall = menu.findItem(R.id.action_uninstall);
            actionUninstall.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    AppUtils.uninstallPackage(context, appInfo.packageName);

                    return false;
                }
            });

            // if it is system app, disable uninstall option
            if(AppUtils.isSystemApp(context, appInfo.packageName)){
                actionUninstall.setEnabled(false);
            } else {
                actionUninstall.setEnabled(true);
            }
        }
    }

    private void loadAdIfAllowed() {
    }

    private void setupActionBar() {
        // Does nothing when no support action bar is available; otherwise the Up button is
        // enabled, and onOptionsItemSelected handles it with android.R.id.home.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.app_name));
        }

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Returning true consumes the Up click, so the superclass never sees it.
                finish();
                return true;
            }

            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns false and finishes in three cases: no intent, a null or empty "packageName" extra,
     * or a package that isInstalledPackage reports as not installed.
     */
    private boolean readPackageNameOrFinish() {
        Intent intent = getIntent();

        if(intent != null){
            packageName = intent.getStringExtra("packageName");

            if(packageName == null|| packageName.equals("")){
                finish();
                return false;
            }

            // The empty branch is the success path; only a failed install check leads to finish().
            if(AppUtils.isPackageInstalled(packageName, this)){
                // valid package name for further checking
            } else {
                finish();
                return false;
            }
        } else {
            finish();
            return false;
        }
        return true;
    }
}
