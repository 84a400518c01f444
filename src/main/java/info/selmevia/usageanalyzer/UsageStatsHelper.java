/*
 * Reads Android usage and network statistics and turns them into app-level records.
 * getAppEventsForWeek walks the raw usage events of the past week and pairs each foreground event
 * with a later background event of the same package to form timed sessions. getUsageStats reads
 * per-package totals for one of four ranges, filters and formats them into AppUsage rows, and can
 * sort them. Both take their query windows from the private start and end helpers, and both read
 * static filters from AppPreferences. queryNetworkStats returns per-UID Wi-Fi or mobile traffic
 * over whole calendar days, using a NetworkStatsManager it caches on first use.
 */
package info.selmevia.usageanalyzer;

import android.annotation.SuppressLint;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Static-only helper; its only state is the useTimeWindow flag and the cached NetworkStatsManager,
 * both shared by every caller.
 */
public class UsageStatsHelper
{
    // Collects the foreground sessions of the last week from the usage events.
    public static List<EventState> getAppEventsForWeek(Context pContext, String filterPackage, boolean excludeSystemUi, boolean includeUninstalledApps, boolean includeSystemApps){
        // Stays empty, and is returned as is, when usage access is missing, the platform is older
        // than Lollipop, or queryEvents yields null.
        List<EventState> rs = new ArrayList<EventState>();

        // Used only to log how long the whole scan took.
        long startTime = System.currentTimeMillis();

        if (AppUtils.hasUsageStatsAccess(pContext) == false || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return rs;
        }
        Log.d("usageAnalyzer", "*** getAppsEventAllPackage_week");

        // The analyzer's own package, dropped together with the system UI packages when
        // excludeSystemUi is set.
        String filterAppPackage = pContext.getPackageName();

        UsageStatsManager mUsageStatsManager = (UsageStatsManager)pContext.getSystemService(Context.USAGE_STATS_SERVICE);
        // Timestamp of the most recently appended session; it stays at -99999 until the first
        // session is added.
        long last_TimeStamp = -99999;
        List<EventState> al = new ArrayList<EventState>();
        long start = getWeekStartTime();

        long end = getWeekEndTime();
        // The window runs from getWeekStartTime (00:15 seven days back, shifted by the zone
        // offset) up to the present moment.
        UsageEvents uEvents = mUsageStatsManager.queryEvents(start, end);

        // Both caches are keyed by package name, so each package is checked for install state and
        // system status at most once per call.
        Hashtable<String, Boolean> cachedNotInstalledPackageIgnore = new Hashtable<String, Boolean>();
        Hashtable<String, Boolean> cachedSystemPackageIgnore = new Hashtable<String, Boolean>();

        if (uEvents != null){
            // These hold the most recent foreground event; only a later background event of the
            // same package closes a session against it.
            long appStart = 0;
            String selectedPackage = "";

            while (uEvents.hasNextEvent()) {
                EventState e2 = new EventState();
                UsageEvents.Event e = new UsageEvents.Event();
                uEvents.getNextEvent(e);
                String appPackage = e.getPackageName();
                e2.className = e2.packageName = appPackage;
                // Foreground events are recorded before any filter runs, so a filtered-out package
                // still replaces selectedPackage and appStart.
                if ((e.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)) {
                    appStart = e.getTimeStamp();
                    selectedPackage = appPackage;
                    continue;
                }

                // filterPackage must not be null; "" means every package.
                if (filterPackage.equals("") == false && e2.packageName.equals(filterPackage) == false){
                    continue;
                }

                if (excludeSystemUi
                        && (appPackage.equals(filterAppPackage)
                        || appPackage.equals("com.android.systemui")
                        || appPackage.equals("android.systemui")
                        || appPackage.equals("com.android.settings")
                        || appPackage.equals("android"))){
                    continue;
                }

                // check for uninstalled apps //
                if (includeUninstalledApps == false){
                    if (cachedNotInstalledPackageIgnore.containsKey(e2.packageName)){
                        boolean ignore = cachedNotInstalledPackageIgnore.get(e2.packageName);
                        if (ignore) {
                            continue;
                        }
                    }
                    else{
                        // A cached true means the package is skipped on every later event without
                        // asking AppUtils again.
                        boolean ignoredPackage = AppUtils.isPackageInstalled(e2.packageName, pContext) == false;
                        cachedNotInstalledPackageIgnore.put(e2.packageName, ignoredPackage);
                        if (ignoredPackage) {
                            continue;
                        }
                    }
                }

                // check for system apps //
                if (includeSystemApps == false){
                    if (cachedSystemPackageIgnore.containsKey(e2.packageName)){
                        boolean ignore = cachedSystemPackageIgnore.get(e2.packageName);
                        if (ignore) {
                            continue;
                        }
                    }
                    else{
                        // Same caching as for uninstalled packages, here keyed on
                        // AppUtils.isSystemApp.
                        boolean ignoredPackage = AppUtils.isSystemApp(pContext, e2.packageName);
                        cachedSystemPackageIgnore.put(e2.packageName, ignoredPackage);
                        if (ignoredPackage) {
                            continue;
                        }
                    }
                }

                int eventType = e.getEventType();
                if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    appStart = e.getTimeStamp();
                    selectedPackage = appPackage;
                }
                else if (eventType == UsageEvents.Event.MOVE_TO_BACKGROUND && appStart != 0 && selectedPackage.equals(appPackage)) {
                    // Example: foreground at 10:00:00.000 and background at 10:05:30.000 give diff
                    // = 330000 ms.
                    long diff = e.getTimeStamp() - appStart;
                    if (diff > 0) {
                        e2.duration = diff;
                    }
                    e2.event = e; // Event obj
                    // The session's title is its background timestamp as formatted by
                    // AppUtils.formatDateTime.
                    String dateString = AppUtils.formatDateTime(pContext, e.getTimeStamp());
                    e2.shortcutId = "";
                    e2.title = dateString;
                    e2.duration = diff;
                    e2.timeStamp = e.getTimeStamp();

                    // Zero-length sessions are never kept. The ignore list is ignored when a
                    // single package is requested. Otherwise a package is skipped when it equals
                    // the whole list or is one of its ";"-ended entries.
                    if (diff != 0
                            && (AppPreferences.historyIgnorePackageFilter.equals("")
                            || filterPackage.equals("") == false
                            || (AppPreferences.historyIgnorePackageFilter.equals(e2.packageName) == false
                            && (";" + AppPreferences.historyIgnorePackageFilter).contains(";" + e2.packageName + ";") == false))){
                        // events within an hour of the last added one are merged into a matching entry
                        if (useTimeWindow && AppUtils.isWithinMillis(e.getTimeStamp(), last_TimeStamp, 3600 * 1000)){
                            // A session inside the one-hour window is folded into an existing
                            // entry instead of being appended.
                            boolean bFound = false;
                            for (int p = 0; p != al.size(); p++){
                                EventState m2 = al.get(p);
                                // An entry matches when it has the same package and its own event
                                // is at or after last_TimeStamp and within an hour of it.
                                if (m2.packageName.equals(e2.packageName)
                                        && m2.event.getTimeStamp() >= last_TimeStamp
                                        && AppUtils.isWithinMillis(m2.event.getTimeStamp(), last_TimeStamp, 3600 * 1000)){
                                    // last_TimeStamp is not advanced on a merge, so later sessions
                                    // keep being measured against the entry that opened the
                                    // window.
                                    m2.duration += e2.duration;
                                    bFound = true;
                                    break;
                                }
                            }
                            if (bFound){
                                continue;
                            }
                        }
                        // Only a new entry moves the window anchor.
                        al.add(e2);
                        last_TimeStamp = e.getTimeStamp();
                    }
                }
            }
            // al is returned even when no event survived the filters, in which case it is empty.
            rs = al;
        }

        long endTime = System.currentTimeMillis();
        Log.d("usageAnalyzer", "*** getAppsEventAllPackage_week time: " + (endTime - startTime) + "ms");

        return rs;
    }

    /**
     * The lint suppression relies on the SDK_INT check below to guard every newer API call.
     */
    @SuppressLint("NewApi")
    public static ArrayList<AppUsage> getUsageStats(Context pContext, boolean showUninstalledApp, boolean showSystemApp, boolean includeLauncher, boolean includeSelf, int pOrder, int pRange, String pPackage) {
        ArrayList<AppUsage> rs = new ArrayList<AppUsage>();

        if (AppUtils.hasUsageStatsAccess(pContext) == false){
            return rs;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager mUsageStatsManager = (UsageStatsManager)pContext.getSystemService(Context.USAGE_STATS_SERVICE);
            // Captured once, then used below to drop any package whose last use is later than the
            // moment this call began.
            long startTime = System.currentTimeMillis();

            List<UsageStats> list = null;

            // m is the nominal range length in milliseconds and is used only to scale down totals
            // whose stats span more than that length.
            long m = TimeUnit.DAYS.toMillis(1);
            if (pRange == 0){
                list = UsageStatsHelper.toUsageStatsList(mUsageStatsManager.queryAndAggregateUsageStats(getYearStartTime(), getYearEndTime()));
                // Year range: m becomes 365 days; pRange 0 matches none of the branches that
                // follow.
                m = 365 * m;
            }
            if (pRange == 1){
                list = UsageStatsHelper.toUsageStatsList(mUsageStatsManager.queryAndAggregateUsageStats(getMonthStartTime(), getMonthEndTime()));
                // The month query starts 30 days back, while m is set to 28 days.
                m = 28 * m;
            }
            else if (pRange == 2){
                list = UsageStatsHelper.toUsageStatsList(mUsageStatsManager.queryAndAggregateUsageStats(getWeekStartTime(), getWeekEndTime()));
                m = 7 * m;
            }
            else if (pRange == 3){
                list = UsageStatsHelper.toUsageStatsList(mUsageStatsManager.queryAndAggregateUsageStats(getDayStartTime(), getDayEndTime()));
            }

            // list stays null when pRange is outside 0 to 3, so the result is empty.
            if (list != null){
                for (UsageStats m2 : list){
                    AppUsage at = new AppUsage();

                    if (pPackage.equals("") == false && (pPackage.equals(m2.getPackageName()) == false)){
                        continue;
                    }

                    long lastTimeUsed = m2.getLastTimeUsed();
                    long foregroundTime = m2.getTotalTimeInForeground();
                    // Packages with no foreground time in the range are left out.
                    if (foregroundTime <= 0){
                        continue;
                    }

                    long lastTime = m2.getLastTimeUsed();
                    long endTime = m2.getLastTimeStamp();
                    long startTime2 = m2.getFirstTimeStamp();
                    Log.d("usageAnalyzer", "Time:" + AppUtils.formatTimeRange(pContext, startTime2, endTime));

                    String dateTimeString = DateUtils.formatDateTime(pContext, lastTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);

                    // Integer division: 999 ms becomes 0 and 61500 ms becomes 61 before being
                    // widened to double.
                    double timeInSeconds = m2.getTotalTimeInForeground() / 1000; // in ms -> s
                    // some apps return 0, to avoid those apps not added in the list, assign it to 1 (1 seconds)
                    if (timeInSeconds == 0.0 && foregroundTime > 0){
                        // With 999 ms of use the 0 seconds becomes 1, so the package still shows a
                        // nonzero time.
                        timeInSeconds = 1;
                    }

                    at.lastTimeUsedText = dateTimeString;
                    at.lastUsedTime = lastTime;
                    at.firstTimeStamp = startTime2;
                    at.lastTimeStamp = endTime;
                    // foregroundSeconds keeps the value from before normalization; only the text
                    // below is scaled.
                    at.foregroundSeconds = (long)(timeInSeconds);

                    // normalize time
                    double percentage =(double)(at.lastTimeStamp - at.firstTimeStamp)/(double)m;
                    // Example for the week range: stats spanning 14 days give percentage 2.0, so
                    // 7200 s is shown as 3600 s; a ratio of 1.0 or less leaves the value
                    // unchanged.
                    if (percentage > 1.0){
                        timeInSeconds /= percentage;
                    }

                    // Formats as h:mm:ss, for example 3725 s gives "1:02:05".
                    String foregroundTimeString = String.format(Locale.US, "%d:%02d:%02d", Long.valueOf((long)(timeInSeconds / 3600)), Long.valueOf(((long)(timeInSeconds) % 3600) / 60), Long.valueOf((long)(timeInSeconds) % 60));
                    // With no full hours the hour field is dropped: 3599 s becomes "0:59:59" and
                    // then "59:59".
                    if (foregroundTimeString.startsWith("0:")){
                        foregroundTimeString = foregroundTimeString.substring(2);
                    }
                    at.foregroundTimeText = foregroundTimeString;
                    at.packageName = m2.getPackageName();
                    // usageTime keeps the raw milliseconds and is the key for sort order 1.
                    at.usageTime = foregroundTime;

                    if (lastTimeUsed > startTime){
                        continue;
                    }

                    // The install state is stored on every row, even when showUninstalledApp
                    // already lets uninstalled packages through.
                    at.installed = AppUtils.isPackageInstalled(at.packageName, pContext);

                    boolean appInfoLoaded = false;
                    // App info (label and system flag) is loaded here only for name ordering;
                    // otherwise appName is never set by this method.
                    if (pOrder == 3){
                        AppInfo ai = AppUtils.getAppInfo(pContext, at.packageName);
                        if (ai != null){
                            at.appName = ai.label;
                            at.systemApp = ai.system;
                            appInfoLoaded = true;
                        }
                    }
                    // A package whose AppInfo cannot be loaded is not treated as a system app and
                    // is kept.
                    if (showSystemApp == false) {
                        if (appInfoLoaded == false) {
                            AppInfo ai2 = AppUtils.getAppInfo(pContext, at.packageName);
                            if (ai2 != null && ai2.system){
                                continue;
                            }
                        }
                        else{
                            if (at.systemApp){
                                continue;
                            }
                        }
                    }

                    if (showUninstalledApp || at.installed){
                        // The home launcher is looked up again for every row.
                        if (includeLauncher == false && at.packageName.equals(AppUtils.getHomeLauncherPackage(pContext))){
                            continue;
                        }

                        // The analyzer itself is matched by its literal package name.
                        if (includeSelf || at.packageName.equals("info.selmevia.usageanalyzer") == false){
                            // hideList entries must each end with ";": with "p.one;p.two;" the
                            // test finds ";p.two;" in ";p.one;p.two;".
                            if ((";" + AppPreferences.hideList).contains(";" + at.packageName + ";") == false){
                                rs.add(at);
                            }
                        }
                    }
                }
            }

            // Any pOrder other than 1 to 3 leaves rows in the iteration order of the map returned
            // by the query.
            switch(pOrder){
                case 1:{
                    try{
                        // Largest usageTime first; equal times compare as equal.
                        Collections.sort(rs, new Comparator(){
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByForegroundTime((AppUsage) o1, (AppUsage) o2);
                            }

                            public int compareByForegroundTime(AppUsage p1, AppUsage p2) {
                                if (p1.usageTime == p2.usageTime) {
                                    return 0;
                                } else if (p1.usageTime > p2.usageTime) {
                                    return -1;
                                } else if (p1.usageTime < p2.usageTime) {
                                    return 1;
                                }
                                return p1.packageName.compareTo(p2.packageName);
                            }
                        });
                    }
                    catch(Exception e){
                        // A failed sort is logged and the list is still returned.
                        e.printStackTrace();
                    }
                }
                break;

                case 2:{
                    try{
                        // Most recently used first; equal lastUsedTime values compare as equal.
                        Collections.sort(rs, new Comparator(){
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByLastTimeUsed((AppUsage) o1, (AppUsage) o2);
                            }

                            public int compareByLastTimeUsed(AppUsage p1, AppUsage p2) {
                                if (p1.lastUsedTime == p2.lastUsedTime) {
                                    return 0;
                                } else if (p1.lastUsedTime > p2.lastUsedTime) {
                                    return -1;
                                } else if (p1.lastUsedTime < p2.lastUsedTime) {
                                    return 1;
                                }
                                return p1.packageName.compareTo(p2.packageName);
                            }
                        });
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
                break;

                case 3:{
                    try{
                        // Ascending, case-sensitive String order on appName, which only the pOrder
                        // 3 load sets.
                        Collections.sort(rs, new Comparator(){
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByAppName((AppUsage) o1, (AppUsage) o2);
                            }

                            public int compareByAppName(AppUsage p1, AppUsage p2) {
                                return p1.appName.compareTo(p2.appName);
                            }
                        });
                    }
                    catch(Exception e){
                        e.printStackTrace();
                    }
                }
                break;
            }

        }

        return rs;
    }

    /**
     * When true, sessions ending within an hour of the last added one are merged in
     * getAppEventsForWeek.
     */
    private static boolean useTimeWindow = true;

    /**
     * Filled on the first call to queryNetworkStats from that call's context and reused by every
     * later call.
     */
    private static NetworkStatsManager networkStatsManager;

    /**
     * pSubscriptionType 0 is Wi-Fi and 1 is mobile; any other value, a missing mobile subscriber
     * id or any exception yields null, as does any platform older than Marshmallow.
     */
    public static NetworkStats queryNetworkStats(Context pContext, int pSubscriptionType, Calendar pStartDateTime, Calendar pEndDateTime, int pUid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return null;
        }

        Calendar start;
        Calendar end;
        long startTime = 0;
        String targetSubscriberId;
        NetworkStats targetNetworkStats;

        new NetworkHelper();

        // A copy is used for the start, so the caller's start Calendar is left untouched.
        start = Calendar.getInstance();
        start.setTimeInMillis(pStartDateTime.getTimeInMillis());
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        startTime = start.getTimeInMillis();

        // end is the caller's own Calendar object, so the field changes below also change
        // pEndDateTime.
        end = pEndDateTime;
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        end.set(Calendar.MILLISECOND, 0);
        // The range covers whole days: for start and end both on one date, it runs from
        // 00:00:00.000 to 23:59:59.000.
        long endTime = end.getTimeInMillis();

        if (networkStatsManager == null) {
            networkStatsManager = pContext.getSystemService(NetworkStatsManager.class);
        }
        try {
            if (pSubscriptionType == 0) {
                targetSubscriberId = "";
                // Wi-Fi stats are queried with an empty subscriber id.
                targetNetworkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, targetSubscriberId, startTime, endTime, pUid);
                return targetNetworkStats;
            }
            if (pSubscriptionType == 1) {
                // Before Android Q a mobile query needs the subscriber id, obtained through
                // BGService.getSubscriberId.
                if (AppUtils.isQOrLater() == false) {
                    TelephonyManager telephonyManager = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
                    @SuppressLint("MissingPermission") String m_subscriberID = BGService.getSubscriberId(pContext, telephonyManager);
                    if (m_subscriberID == null || m_subscriberID.equals("")) {
                        return null;
                    }
                    targetSubscriberId = m_subscriberID;
                    targetNetworkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, targetSubscriberId, startTime, endTime, pUid);
                    return targetNetworkStats;
                }
                else{
                    // On Q and later the mobile query is made with a null subscriber id.
                    targetSubscriberId = null;
                    targetNetworkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, targetSubscriberId, startTime, endTime, pUid);
                    return targetNetworkStats;
                }
            }
        } catch (Exception e) {
            // Any failure from the queries ends up returning null below.
            e.printStackTrace();
        }

        return null;
    }



    /**
     * Keeps only the map's values; a null map yields an empty list.
     */
    private static List<UsageStats> toUsageStatsList(Map<String, UsageStats> input){
        List<UsageStats> rs = new ArrayList<UsageStats>();

        if (input != null){
            for (Map.Entry<String, UsageStats> entry : input.entrySet()) {
                rs.add(entry.getValue());
            }
        }

        return rs;
    }

    /**
     * Every range ends at the current moment, so each window is open up to the time of the call.
     */
    private static long getYearEndTime(){
        return Calendar.getInstance().getTimeInMillis();
    }

    private static int getStartMinute() {
        // All range starts are placed at 00:15 rather than midnight.
        return 15;
    }

    private static long getYearStartTime(){
        // 1. setup Calendar instance
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE, getStartMinute());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // 2. go back 365 days
        cal.add(Calendar.DATE, -365);
        // shift by the default time zone offset
        cal.add(Calendar.MILLISECOND, getTimeZoneOffset());
        // Example in UTC+2: today at 00:15 minus 365 days, plus 7200000 ms, gives 02:15 local on
        // that day.
        return cal.getTimeInMillis();
    }

    /**
     * Negative for zones west of UTC, which moves every range start earlier instead of later.
     */
    private static int getTimeZoneOffset(){
        int rs = 0;

        TimeZone tz = TimeZone.getDefault();
        // getOffset takes a UTC instant in ms, so this is the default zone's present offset,
        // daylight saving included.
        rs = tz.getOffset(System.currentTimeMillis());
        return rs;
    }

    private static long getMonthEndTime(){
        return Calendar.getInstance().getTimeInMillis();
    }

    private static long getMonthStartTime(){
        // 1. setup Calendar instance
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE, getStartMinute());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // 2. go back 30 days
        cal.add(Calendar.DATE, -30);
        // shift by the default time zone offset
        cal.add(Calendar.MILLISECOND, getTimeZoneOffset());
        // Goes back 30 days, the same steps as the year start with a shorter distance.
        return cal.getTimeInMillis();
    }

    private static long getWeekEndTime(){
        return Calendar.getInstance().getTimeInMillis();
    }

    private static long getWeekStartTime(){
        // 1. setup Calendar instance
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE, getStartMinute());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // 2. go back 7 days
        cal.add(Calendar.DATE, -7);
        // shift by the default time zone offset
        cal.add(Calendar.MILLISECOND, getTimeZoneOffset());
        // Example in UTC+1 on a Wednesday: the range starts at 01:15 on the previous Wednesday.
        return cal.getTimeInMillis();
    }

    private static long getDayEndTime(){
        return Calendar.getInstance().getTimeInMillis();
    }


    private static long getDayStartTime(){
        // 1. setup Calendar instance
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE, getStartMinute());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // 2. go back 1 day
        cal.add(Calendar.DATE, -1);
        // shift by the default time zone offset
        cal.add(Calendar.MILLISECOND, getTimeZoneOffset());
        // Starts at yesterday's 00:15 plus the offset, so the day range ending now covers more
        // than 24 hours, while getUsageStats keeps m at one day.
        return cal.getTimeInMillis();
    }
}
