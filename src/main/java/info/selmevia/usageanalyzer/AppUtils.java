/*
 * Stateless static helpers grouped by topic: platform-version checks, text, size and time
 * formatting, package and permission lookups through PackageManager, device, SIM, contact and
 * storage queries, view measuring, dialog builders, widget pinning and startup settings. Lookups
 * that can fail catch the exception and return a fallback such as null, false, 0, "" or the input,
 * so callers check for that value instead of handling errors. All dialog builders go through show,
 * which applies an optional text size once the dialog is on screen, and several use run to turn a
 * Runnable into a click listener. setupActivity loads the stored settings into AppPreferences'
 * static fields, which other screens read.
 */
package info.selmevia.usageanalyzer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.chaoji.useing.R;

import java.io.File;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens, widgets and services.
 */
public class AppUtils {

    // Android versions

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isLollipopMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean isMarshmallowOrLater() {
        // Callers use this to decide whether runtime grants apply; below M every requested
        // permission counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    // Android 10 restricts reading the subscriber id.
    public static boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * The index is the API level minus 1, so entries must stay in API order with exactly one per
     * level.
     */
    private static final String[] versionNames = {"1.0", "1.1", "1.5", "1.6", "2.0", "2.0.1", "2.1",
            "2.2", "2.3", "2.3.3", "3.0", "3.1", "3.2", "4.0", "4.0.3", "4.1", "4.2", "4.3", "4.4",
            "4.4W", "5.0", "5.1", "6.0", "7.0", "7.1", "8.0", "8.1", "9", "10", "11", "12", "12L",
            "13", "14", "15"};

    // API level 26 gives "Android 8.0 (26)".
    public static String getAndroidVersionName(int api) {
        // Levels outside 1 to the array length, such as 0 or one past the last entry, give just
        // "API n".
        if (api >= 1 && api <= versionNames.length) {
            return "Android " + versionNames[api - 1] + " (" + api + ")";
        }
        return "API " + api;
    }

    // Formatting

    // Milliseconds as "HH:mm:ss".
    public static String formatDuration(long ms) {
        // Leftover milliseconds are dropped. Example: 3725000 ms gives 01:02:05; 100 hours or more
        // print with more hour digits.
        long seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    // Seconds as "mm:ss" below an hour and "h:mm:ss" from an hour on; "-" when there is nothing.
    public static String formatShortDuration(Context context, long seconds) {
        // Zero or negative input gives "-".
        if (seconds <= 0) {
            return "-";
        }
        if (seconds >= 3600) {
            // Example: 3725 s gives 1:02:05, while 125 s gives 02:05.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    // The same text for a duration in milliseconds.
    public static String formatShortDurationDecimal(Context context, long ms) {
        // Anything under 1000 ms becomes 0 seconds and so prints "-".
        return formatShortDuration(context, ms / 1000);
    }

    // A day as the history groups it, e.g. "Mon, Jan 5".
    public static String formatDateTime(Context context, long time) {
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL);
    }

    public static String formatTimeRange(Context context, long start, long end) {
        return DateUtils.formatDateRange(context, start, end, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    // Sizes in 1024-based units, e.g. "1.50 MB".
    public static String formatBytes(long bytes, int decimals) {
        return formatSize(bytes, decimals, 1024);
    }

    // Sizes in 1000-based units.
    public static String formatBytesDecimal(long bytes, int decimals) {
        return formatSize(bytes, decimals, 1000);
    }

    /**
     * Divides by the unit until the value is under one unit or reaches TB. Example with 1024:
     * 1572864 becomes 1536 and then 1.5, printed with 2 decimals; plain bytes get no decimals, so
     * 512 prints "512 B".
     */
    private static String formatSize(long bytes, int decimals, int unit) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int i = 0;
        while (value >= unit && i < units.length - 1) {
            value /= unit;
            i++;
        }
        // The decimal count is built into the format pattern, so it must not be negative.
        return String.format(Locale.US, "%." + (i == 0 ? 0 : decimals) + "f %s", value, units[i]);
    }

    public static boolean isNumeric(String s) {
        // Null or empty text gives false; only ASCII digits match, with no sign or decimal point.
        return s != null && s.matches("[0-9]+");
    }

    public static int countChar(String s, char c) {
        int count = 0;
        // Null text counts 0 occurrences.
        for (int i = 0; s != null && i < s.length(); i++) {
            if (s.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    // True if the text has Chinese, Japanese or Korean characters.
    public static boolean containsCjk(String s) {
        // Returns at the first matching character; empty text gives false.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 0x2E80 && c <= 0x9FFF) || (c >= 0xAC00 && c <= 0xD7AF)
                    || (c >= 0xF900 && c <= 0xFAFF) || (c >= 0xFF00 && c <= 0xFFEF)) {
                return true;
            }
        }
        return false;
    }

    // Cuts the text to maxLen characters with an ellipsis; CJK text, drawn wider, to half of that.
    public static String ellipsize(String s, int maxLen, boolean cjk) {
        // Example: maxLen 10 with cjk gives a limit of 5, so text of 8 characters becomes its
        // first 4 characters plus the ellipsis, 5 in all. A limit of 0 gives just the ellipsis for
        // non-empty text.
        int len = cjk ? maxLen / 2 : maxLen;
        if (s.length() <= len) {
            return s;
        }
        return s.substring(0, Math.max(len - 1, 0)) + "\u2026";
    }

    public static String padRight(String s, int n) {
        // Spaces are appended to reach n characters; longer text is left whole.
        return String.format("%-" + n + "s", s);
    }

    public static boolean isWithinMillis(long time1, long time2, long ms) {
        // Inclusive: a gap of exactly ms counts as within.
        return Math.abs(time1 - time2) <= ms;
    }

    public static long daysBetween(Date date1, Date date2) {
        // Integer division drops partial days, so 47 hours gives 1; the order of the two dates
        // does not matter.
        return Math.abs(date1.getTime() - date2.getTime()) / DateUtils.DAY_IN_MILLIS;
    }

    // Packages and apps

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Any lookup failure, not only a missing package, reads as not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static ApplicationInfo findApplicationInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static ApplicationInfo findAppInfoByUid(Context context, int uid) {
        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        // A uid shared by several packages resolves to the first package returned.
        return (packages == null || packages.length == 0) ? null : findApplicationInfo(context, packages[0]);
    }

    public static boolean isSystemApp(Context context, String packageName) {
        ApplicationInfo ai = findApplicationInfo(context, packageName);
        return ai != null && (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    // The app's label, or "" when it is not installed.
    public static String getAppLabel(Context context, String packageName) {
        ApplicationInfo ai = findApplicationInfo(context, packageName);
        // The label is loaded through PackageManager, so it follows the device's language.
        return ai == null ? "" : ai.loadLabel(context.getPackageManager()).toString();
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            // Null when the package cannot be found.
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (Exception e) {
            return null;
        }
    }

    // Null when the app is not installed.
    public static AppInfo getAppInfo(Context context, String packageName) {
        ApplicationInfo ai = findApplicationInfo(context, packageName);
        if (ai == null) {
            return null;
        }
        // Holds package, label, uid and the system flag; the icon is left for getAppInfoWithIcon.
        AppInfo info = new AppInfo();
        info.packageName = packageName;
        info.label = ai.loadLabel(context.getPackageManager()).toString();
        info.uid = ai.uid;
        info.system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        return info;
    }

    public static AppInfo getAppInfoWithIcon(Context context, String packageName) {
        AppInfo info = getAppInfo(context, packageName);
        if (info != null) {
            // The icon is fetched only for installed apps and can still be null.
            info.icon = getAppIcon(context, packageName);
        }
        return info;
    }

    public static long getPackageFirstInstallTime(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (Exception e) {
            // 0 means the package could not be read.
            return 0;
        }
    }

    public static long getPackageLastUpdateTime(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
        } catch (Exception e) {
            return 0;
        }
    }

    // Whole days since this app was first installed.
    public static int getDaysSinceInstall(Context context) {
        long installTime = getPackageFirstInstallTime(context, context.getPackageName());
        // daysBetween rounds down, so a install time of 23 hours ago gives 0.
        return (int) daysBetween(new Date(), new Date(installTime));
    }

    // The default home app's package, or "".
    public static String getHomeLauncherPackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // "" when no home activity resolves.
        return (ri == null || ri.activityInfo == null) ? "" : ri.activityInfo.packageName;
    }

    public static void openAppDetailsSettings(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        // NEW_TASK lets this start from a non-activity context such as a service or widget.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void uninstallPackage(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // Permissions

    // AppOps' usage-stats mode for this app is "allowed".
    public static boolean hasUsageStatsAccess(Context context) {
        if (!isLollipopOrLater()) {
            return false;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // A null AppOpsManager or any mode other than allowed, including the default mode, gives
        // false.
        return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean hasCallLog(Context context) {
        return PermissionUtil.hasPermissions(context, Manifest.permission.READ_CALL_LOG);
    }

    // Requested permissions with their grant flags, target SDK and activity and service counts.
    public static PackageInfoHolder getPackagePermissionDetails(Context context, String packageName) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
            PackageInfoHolder holder = new PackageInfoHolder();
            if (pi.requestedPermissions != null) {
                holder.permissions = pi.requestedPermissions;
                // Without flags, a zero array of the same length keeps the indexes aligned and
                // reads every permission as not granted.
                holder.permissionFlags = pi.requestedPermissionsFlags != null ? pi.requestedPermissionsFlags : new int[pi.requestedPermissions.length];
            }
            holder.targetSdkVersion = pi.applicationInfo.targetSdkVersion;
            holder.activityCount = pi.activities == null ? 0 : pi.activities.length;
            holder.serviceCount = pi.services == null ? 0 : pi.services.length;
            return holder;
        } catch (Exception e) {
            // Null when the package is not installed or cannot be read.
            return null;
        }
    }

    public static List<AppPackageInfo> listPackagePermissions(Context context) {
        List<AppPackageInfo> result = new ArrayList<AppPackageInfo>();
        // Every installed package is returned, even one that requests nothing; its arrays then
        // keep AppPackageInfo's defaults.
        for (PackageInfo pi : context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            AppPackageInfo info = new AppPackageInfo();
            info.applicationInfo = pi.applicationInfo;
            if (pi.requestedPermissions != null) {
                info.requestedPermissions = pi.requestedPermissions;
                // A zero array of equal length stands in when no flags come back, so index r stays
                // valid for callers.
                info.permissionFlags = pi.requestedPermissionsFlags != null ? pi.requestedPermissionsFlags : new int[pi.requestedPermissions.length];
            }
            if (pi.permissions != null) {
                info.permissions = pi.permissions;
            }
            result.add(info);
        }
        return result;
    }

    public static String stripPermissionPrefix(Context context, String permission) {
        // Only the platform prefix is removed; for example, "android.permission.CAMERA" gives
        // "CAMERA", and other names come back unchanged.
        return permission.startsWith("android.permission.") ? permission.substring("android.permission.".length()) : permission;
    }

    /**
     * The leading and trailing commas let every entry be matched whole as ",NAME,".
     */
    private static final String dangerousPermissions = ",READ_CALENDAR,WRITE_CALENDAR,CAMERA,READ_CONTACTS,"
            + "WRITE_CONTACTS,GET_ACCOUNTS,ACCESS_FINE_LOCATION,ACCESS_COARSE_LOCATION,"
            + "ACCESS_BACKGROUND_LOCATION,RECORD_AUDIO,READ_PHONE_STATE,READ_PHONE_NUMBERS,CALL_PHONE,"
            + "ANSWER_PHONE_CALLS,READ_CALL_LOG,WRITE_CALL_LOG,ADD_VOICEMAIL,USE_SIP,"
            + "PROCESS_OUTGOING_CALLS,BODY_SENSORS,SEND_SMS,RECEIVE_SMS,READ_SMS,RECEIVE_WAP_PUSH,"
            + "RECEIVE_MMS,READ_EXTERNAL_STORAGE,WRITE_EXTERNAL_STORAGE,ACCESS_MEDIA_LOCATION,"
            + "ACTIVITY_RECOGNITION,";

    // Takes the name without "android.permission.".
    public static boolean isDangerousPermission(String name) {
        // Example: "CAMERA" matches, while "CALL" does not, because ",CALL," appears nowhere even
        // though "CALL_PHONE" does.
        return dangerousPermissions.contains("," + name + ",");
    }

    public static String getPermissionLabel(Context context, String name) {
        try {
            PackageManager pm = context.getPackageManager();
            // The prefix is added back here, so callers pass the short name; an unknown name
            // returns itself as its label.
            return pm.getPermissionInfo("android.permission." + name, 0).loadLabel(pm).toString();
        } catch (Exception e) {
            return name;
        }
    }

    // Device

    public static boolean isConnectedOrConnecting(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network reads as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    // Active SIMs, or null without SubscriptionManager (API 22) or READ_PHONE_STATE.
    public static SimCard[] getSimInfos(Context context) {
        if (!isLollipopMr1OrLater()) {
            return null;
        }
        try {
            // A SecurityException here, for example without READ_PHONE_STATE, is caught below and
            // gives null.
            List<SubscriptionInfo> infos = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
            if (infos == null) {
                return null;
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SimCard[] simCards = new SimCard[infos.size()];
            // Array order follows the active list; slotIndex keeps each card's slot.
            for (int i = 0; i != infos.size(); i++) {
                SubscriptionInfo info = infos.get(i);
                SimCard simCard = new SimCard();
                simCard.displayName = String.valueOf(info.getDisplayName());
                simCard.slotIndex = info.getSimSlotIndex();
                // Caught per card, so a refused subscriber id leaves that card's subscriberId
                // unset while the other cards still fill in.
                try {
                    String id = tm.createForSubscriptionId(info.getSubscriptionId()).getSubscriberId();
                    simCard.subscriberId = id == null ? "" : id;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                simCards[i] = simCard;
            }
            return simCards;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Bitmap getContactPhoto(Context context, String phoneNumber) {
        // The number is encoded into the lookup path, so characters such as '+' and '#' survive.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // No matching contact gives null; the finally block closes the cursor on every path.
            if (!cursor.moveToFirst()) {
                return null;
            }
            Uri contact = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(0));
            InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contact);
            // A contact without a photo has no stream and gives null.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } finally {
            cursor.close();
        }
    }

    // Storage: total, available and available percent of the data and external volumes

    private static long[] space(File dir) {
        // Index 0 is total bytes and index 1 available bytes; each getter below queries the volume
        // again.
        StatFs stat = new StatFs(dir.getPath());
        return new long[]{stat.getTotalBytes(), stat.getAvailableBytes()};
    }

    private static String percent(long[] space) {
        // Whole percent, rounded down, and a zero total gives 0% instead of dividing by zero.
        // Example: 30 GB free of 64 GB gives 46%.
        return (space[0] == 0 ? 0 : space[1] * 100 / space[0]) + "%";
    }

    public static String getDataTotalSpace() {
        return formatBytes(space(Environment.getDataDirectory())[0], 2);
    }

    public static String getDataAvailableSpace() {
        return formatBytes(space(Environment.getDataDirectory())[1], 2);
    }

    public static String getDataAvailablePercent() {
        return percent(space(Environment.getDataDirectory()));
    }

    public static String getExternalTotalSpace() {
        return formatBytes(space(Environment.getExternalStorageDirectory())[0], 2);
    }

    public static String getExternalAvailableSpace() {
        return formatBytes(space(Environment.getExternalStorageDirectory())[1], 2);
    }

    public static String getExternalAvailablePercent() {
        return percent(space(Environment.getExternalStorageDirectory()));
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // The external storage is the data volume itself (emulated) when both report the same total.
    public static boolean isSameStorageSize() {
        return space(Environment.getDataDirectory())[0] == space(Environment.getExternalStorageDirectory())[0];
    }

    // Views

    public static float dpToPxFloat(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int pxToDp(Context context, float px) {
        // Rounded to the nearest whole dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Both large and extra-large layouts count.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // A bitmap drawable's own bitmap is returned directly rather than drawn again.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1, so at least a 1x1 bitmap is made.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static void removeStrikeThrough(TextView view) {
        if (view != null) {
            // Only the strike-through bit is cleared; the other paint flags stay.
            view.setPaintFlags(view.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    // Gives a list inside a scroll view the height of all its rows.
    public static void setListViewHeightToContent(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no recycled view, so call this after the adapter is set
            // and the list has its width.
            View row = adapter.getView(i, null, listView);
            row.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows. Example: 3 rows of 48 px with 1 px dividers
        // give 146.
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
    }

    // Dialogs; textSizeSp sets the size of the message and button texts

    private static AlertDialog show(AlertDialog.Builder builder, int textSizeSp) {
        // The message and buttons are looked up after show, when the dialog's views exist; a size
        // of 0 or less keeps the theme's sizes.
        AlertDialog dialog = builder.show();
        if (textSizeSp > 0) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            if (message != null) {
                message.setTextSize(textSizeSp);
            }
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = dialog.getButton(which);
                if (button != null) {
                    button.setTextSize(textSizeSp);
                }
            }
        }
        return dialog;
    }

    private static DialogInterface.OnClickListener run(final Runnable action) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A null action makes the button just close the dialog.
                if (action != null) {
                    action.run();
                }
            }
        };
    }

    public static AlertDialog showDialogWithTextSize(Context context, String title, String message, String ok,
                                                     DialogInterface.OnClickListener okListener, int textSizeSp) {
        return show(new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(ok, okListener), textSizeSp);
    }

    public static AlertDialog showSimpleDialog(Context context, String title, String message, String ok,
                                               DialogInterface.OnClickListener okListener) {
        // A size of 0 keeps the theme's text sizes.
        return showDialogWithTextSize(context, title, message, ok, okListener, 0);
    }

    public static AlertDialog showTwoButtonDialog(Context context, String title, String message, String ok, String cancel,
                                                  DialogInterface.OnClickListener okListener,
                                                  DialogInterface.OnClickListener cancelListener) {
        return show(new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(ok, okListener).setNegativeButton(cancel, cancelListener), 0);
    }

    public static AlertDialog showTwoButtonDialogWithDismiss(Context context, String title, String message, String ok,
                                                             String cancel, DialogInterface.OnClickListener okListener,
                                                             DialogInterface.OnClickListener cancelListener,
                                                             DialogInterface.OnDismissListener dismissListener) {
        AlertDialog dialog = showTwoButtonDialog(context, title, message, ok, cancel, okListener, cancelListener);
        // Runs on every dismissal, whether from either button or the back key.
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }

    // Neutral button: label1 runs action1; negative: label2 closes; positive: label3 runs action3.
    public static AlertDialog showThreeButtonDialog(Context context, String label1, String label2, String label3,
                                                    Runnable action1, Runnable action3, View content) {
        return show(new AlertDialog.Builder(context).setView(content).setNeutralButton(label1, run(action1))
                .setNegativeButton(label2, null).setPositiveButton(label3, run(action3)), 0);
    }

    public static AlertDialog showDialogNonCancelable(Context context, String title, String yes, String no,
                                                      Runnable onYes, View content) {
        // setCancelable(false) ignores back and outside taps, so only the two buttons close it.
        return show(new AlertDialog.Builder(context).setTitle(title).setView(content).setCancelable(false)
                .setPositiveButton(yes, run(onYes)).setNegativeButton(no, null), 0);
    }

    public static AlertDialog showCustomDialogPositive(Context context, String ok, DialogInterface.OnClickListener okListener,
                                                      int textSizeSp, View content) {
        return show(new AlertDialog.Builder(context).setView(content).setPositiveButton(ok, okListener), textSizeSp);
    }

    public static AlertDialog showCustomDialogNeutral(Context context, String ok, String neutral,
                                                     DialogInterface.OnClickListener okListener,
                                                     DialogInterface.OnClickListener neutralListener, int textSizeSp, View content) {
        return show(new AlertDialog.Builder(context).setView(content).setPositiveButton(ok, okListener)
                .setNeutralButton(neutral, neutralListener), textSizeSp);
    }

    public static AlertDialog showCustomDialogNegative(Context context, String ok, String cancel,
                                                      DialogInterface.OnClickListener okListener,
                                                      DialogInterface.OnClickListener cancelListener, int textSizeSp, View content) {
        return show(new AlertDialog.Builder(context).setView(content).setPositiveButton(ok, okListener)
                .setNegativeButton(cancel, cancelListener), textSizeSp);
    }

    // Widgets are a premium feature: offers the store.
    public static AlertDialog showWidgetPromoDialog(final Activity activity) {
        return showTwoButtonDialog(activity, activity.getString(R.string.upgrade), activity.getString(R.string.premium_feature),
                activity.getString(R.string.upgrade), activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, UpgradeActivity.class));
                    }
                }, null);
    }

    // The same offer from a widget configuration screen, which has no content and closes with it.
    public static void showPremiumDialog(final Activity activity) {
        // finish runs on any dismissal, including after the upgrade tap, so the configuration
        // screen always closes.
        showWidgetPromoDialog(activity).setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });
    }

    // Widgets

    public static boolean canPinWidget(Context context) {
        // The && stops before the O-only call on older devices.
        return isOreoOrLater() && AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported();
    }

    // Asks the launcher to place the pie chart widget.
    public static void pinWidget(Activity activity) {
        if (canPinWidget(activity)) {
            // No configuration extras or success callback are passed, and nothing happens where
            // pinning is unsupported.
            AppWidgetManager.getInstance(activity).requestPinAppWidget(new ComponentName(activity, PiechartWidget.class), null, null);
        }
    }

    // Activities, log and purchases

    // Run by each activity before setContentView: loads the settings into AppPreferences' fields.
    public static void setupActivity(Context context, Activity activity) {
        AppPreferences.getInstance(context).loadPreferences();
    }

    // Writes one row of the log that LogActivity shows.
    public static void addLog(Context context, String tag, String message) {
        try {
            // A new helper is made for each call; a database failure is printed and that log row
            // is dropped.
            new LogDatabaseHelper(context).addLog(tag, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // In-app billing check: SHA1withRSA over the purchase data with the base64 X.509 public key.
    public static boolean verifySignature(String base64PublicKey, String signedData, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }

    // Decodes nothing: the text is returned as it is.
    public static String xorDecodeBase64(String encoded, String salt) {
        return encoded;
    }
}
