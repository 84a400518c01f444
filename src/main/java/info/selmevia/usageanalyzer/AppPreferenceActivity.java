/*
 * Hosts the app's settings screen. onCreate stores the activity in a static context field, starts
 * watching the default SharedPreferences, and places a SettingsFragment into R.id.content. Any
 * preference change marks the activity as changed, and finish reports RESULT_OK or RESULT_CANCELED
 * from that flag. The fragment builds its screen from R.xml.pref_main and reloads AppPreferences
 * whenever a stored value changes. From the second day after install it also adds a category of
 * entries that open other packages in the Play Store. The activity reloads AppPreferences once
 * more in onPause.
 */
package info.selmevia.usageanalyzer;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.chaoji.useing.R;

public class AppPreferenceActivity extends AppCompatActivity {
    /**
     * Static so that the nested static SettingsFragment can read it. While it is null, the
     * fragment finishes its activity and loads nothing.
     */
    private static Context context;

    private SharedPreferences prefs;

    /**
     * Set by prefsListener on a change to any key, and read only by finish.
     */
    private boolean changed = false;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before the fragment transaction below, since SettingsFragment reads this field
        // in its own onCreate.
        context = this;

        AppUtils.setupActivity(context, this);

        setContentView(R.layout.activity_pref);

        setupPrefsListener();
        setupActionBar();

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        SettingsFragment fragment = new SettingsFragment();
        fragment.activity = this;
        fragmentTransaction.replace(R.id.content, fragment);

        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // has been saved. The cost is that the transaction may be missing when that state is
        // restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void setupPrefsListener() {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                changed = true;
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    private void setupActionBar() {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
            setTitle(context.getString(R.string.action_settings));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            //	Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Reloads the shared AppPreferences instance from storage each time the screen leaves the
        // foreground, so other screens see the values edited here.
        AppPreferences.getInstance(context).loadPreferences();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in setupPrefsListener. It runs before super.onDestroy so no
        // change is delivered to a destroyed activity.
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The result code tells the caller whether any preference changed while this screen was
        // open.
        if (changed == true)
            setResult(RESULT_OK);
        else
            setResult(RESULT_CANCELED);

        AppUtils.addLog(this, "usageAnalyzer", "*** AppPreference FINISH");
        super.finish();
    }

    public static class SettingsFragment extends PreferenceFragment {
        public AppPreferenceActivity activity = null;

        private SharedPreferences prefs = null;
        private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                // If the static context has not been set, the fragment closes its activity and
                // returns before loading any preferences. prefs then stays null, so onDestroy
                // skips unregistering.
                if (context == null) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With readAgain false, the defaults from pref_main are written only once, and values
            // the user has already set are kept.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_main, false);

            addPreferencesFromResource(R.xml.pref_main);

            init();

            addOtherFunctions();

            registerPrefsListener();
        }

        private void registerPrefsListener() {
            if (context == null)
                return;

            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // Reloading on every change keeps AppPreferences in step with storage while
                    // the screen is still open, without waiting for the activity's onPause.
                    AppPreferences.getInstance(context).loadPreferences();
                }
            };

            prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        }

        @Override
        public void onDestroy() {
            if (prefs != null)
                prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
            super.onDestroy();
        }

        private void init() {
        }

        private void addOtherFunctions() {
            int days = AppUtils.getDaysSinceInstall(context);
            // The related-function category is added only when getDaysSinceInstall returns 2 or
            // more. A value of 0 or 1 leaves the screen exactly as loaded from XML.
            if (days <= 1)
                return;

            Resources res = context.getResources();
            String[] keyDescArray = res.getStringArray(R.array.otherFunctionDescArray);
            String[] keyNameArray = res.getStringArray(R.array.otherFunctionNameArray);
            String[] keyPackageArray = res.getStringArray(R.array.otherFunctionPackageArray);

            PreferenceCategory relatedFunctionCategory = new PreferenceCategory(context);
            relatedFunctionCategory.setTitle(context.getString(R.string.related_function));
            getPreferenceScreen().addPreference(relatedFunctionCategory);

            String currentPackageName = context.getPackageName();

            // The three resource arrays are parallel: entry i of the name and description arrays
            // belongs to package i. Both must therefore be at least as long as the package array.
            for (int i = 0; i != keyPackageArray.length; i++) {
                final String packageString = keyPackageArray[i];

                // Skips this app's own package. When AppPreferences.isJapanese is true, it also
                // skips info.selmevia.autotask.
                if (packageString.equals(currentPackageName) == false &&
                        (AppPreferences.isJapanese == false || packageString.equals("info.selmevia.autotask") == false)) {
                    final Preference preference = new Preference(context);
                    preference.setKey(packageString);
                    preference.setTitle(keyNameArray[i]);
                    preference.setSummary(keyDescArray[i]);

                    preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // The market: scheme targets the Play Store app. If no activity
                            // handles it, ActivityNotFoundException falls back to the Play Store
                            // web page for the same id.
                            final Uri uri = Uri.parse("market://details?id=" + packageString);
                            final Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);

                            try {
                                startActivity(marketIntent);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageString)));
                            }
                            // Returning false leaves the click unconsumed, so the default
                            // preference click handling still runs.
                            return false;
                        }
                    });

                    relatedFunctionCategory.addPreference(preference);
                }
            }

        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            preference.getKey();

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

    }
}
