package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.chaoji.useing.R;

import java.util.ArrayList;

/**
 * Supplies widget rows from a static list that refreshItems replaces and the factory reads.
 */
public class ApptimeRemoteViewService
        extends RemoteViewsService
{
    private static ArrayList<AppUsage> appItems = new ArrayList<>();

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new AppTimeViewsFactory(getApplicationContext(), intent);
    }

    /**
     * A null context leaves the list unchanged. When BGService.mainShown is false, the list is
     * emptied so the widget shows no rows.
     */
    public static void refreshItems(Context context) {

        final String packageName = "";

        if(context != null) {

            if (BGService.mainShown) {
                // main items
                appItems = UsageStatsHelper.getUsageStats(context, AppPreferences.includeUninstalledApps, AppPreferences.includeSystemApps, AppPreferences.includeLauncherApps, AppPreferences.includeGridMe,
                        AppPreferences.mainGridSortOrder, AppPreferences.mainUsageQueryRangeIndex, packageName);
            } else {
                appItems = new ArrayList<>();
            }
        }
    }

    /**
     * Reads the outer static appItems on every call, so refreshItems must run before a refresh for
     * new data to appear.
     */
    class AppTimeViewsFactory
            implements RemoteViewsFactory
    {
        private Context context;

        public AppTimeViewsFactory(Context context, Intent intent) {
            this.context = context;
        }

        // Initialize the data set.
        @Override
        public void onCreate() {

        }

        @Override
        public void onDataSetChanged() {

        }

        // Given the position (index) of a WidgetItem in the array, use the item's text value in combination with the app widget item XML file to construct a RemoteViews object.
        @Override
        public RemoteViews getViewAt(int position) {

            Log.d("usageAnalyzer", "ApptimeRemoteViewsFactory getViewAt:" + position);
            // position will always range from 0 to getCount() - 1.

            // Construct a RemoteViews item based on the app widget item XML file, and set the text based on the position.
            final RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.apptime_grid_widget_item);

            // Fill-in intent used with the pending intent template set on the collection view.
            Intent fillInIntent = new Intent(context, MainActivity.class);

            // Every row carries the same MainActivity fill-in intent on the name, time and icon
            // views.
            item.setOnClickFillInIntent(R.id.tvAppName, fillInIntent);
            item.setOnClickFillInIntent(R.id.tvAppTime, fillInIntent);
            item.setOnClickFillInIntent(R.id.image, fillInIntent);

            try {
                // An out-of-range position or any other failure is caught, and the row is returned
                // with only its click intents set.
                AppUsage curItem = appItems.get(position);
                if(curItem != null) {
                    AppInfo curAppInfo = AppUtils.getAppInfoWithIcon(context, curItem.packageName);

                    if(curAppInfo != null) {
                        try {
                            // need app name & icon
                            item.setTextViewText(R.id.tvAppName, curAppInfo.label);
                            item.setTextViewText(R.id.tvAppTime, AppUtils.formatShortDurationDecimal(context, curItem.usageTime));
                            item.setImageViewBitmap(R.id.image,
                                    AppUtils.drawableToBitmap(curAppInfo.icon));

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // Without app info, the package name and a default icon are used in place
                        // of the label and icon.
                        item.setTextViewText(R.id.tvAppName, curItem.packageName);
                        item.setTextViewText(R.id.tvAppTime, AppUtils.formatShortDurationDecimal(context, curItem.usageTime));
                        item.setImageViewResource(R.id.image, R.drawable.ic_default_app_icon);
                    }
                } else {
                    item.setTextViewText(R.id.tvAppName, "-");
                    item.setTextViewText(R.id.tvAppTime, "-");
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return item;
        }

        @Override
        public RemoteViews getLoadingView() {
            // You can create a custom loading view (for instance when getViewAt() is slow.) If you return null here, you will get the default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions and are not declared stable, because the list can be replaced
            // wholesale.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getCount() {
            return appItems.size();
        }

        @Override
        public void onDestroy() {
            // Clears the shared static list, which also empties it for any other factory reading
            // it.
            if(appItems != null) {
                appItems.clear();
            }
        }

    }
}
