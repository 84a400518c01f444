package info.selmevia.usageanalyzer.device;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStatsHistory;
import android.net.NetworkTemplate;
import android.os.Environment;
import android.os.Process;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.google.ads.consent.ConsentInformation;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the phone (device data under Robolectric), not app code. {@link #install(File)}
 * reads a hand-written data file (its format is described at the top of stubs/device/phone.txt)
 * and puts it where the app's Android calls find it: installed packages, launcher and home
 * activities (PackageManager), usage events and daily usage stats (UsageStatsManager), usage
 * access (AppOps), the app's runtime permissions, the call log and media files (PhoneProvider),
 * per-app traffic (the "netstats" service behind NetworkStatsManager), SIMs and subscriber ids
 * (SubscriptionManager, TelephonyManager), storage sizes (StatFs), the platform's permissions with
 * their labels, the store's products (the billing service, {@link BillingStore}) and whether the
 * phone is in the EEA (for the consent library's stand-in, ConsentInformation). Call it before
 * the app starts.
 */
public final class Phone implements InvocationHandler {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final Pattern DURATION = Pattern.compile("(\\d+)([dhms])");

    private final Application app = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    private final ShadowUsageStatsManager usage = shadowOf(app.getSystemService(UsageStatsManager.class));
    private final PhoneProvider provider = Robolectric.buildContentProvider(PhoneProvider.class).create("call_log").get();
    private final BillingStore store = BillingStore.install();
    private final File apkRoot = RuntimeEnvironment.getTempDirectory().createIfNotExists("phone-apps").toFile();
    private final File internalMediaRoot = RuntimeEnvironment.getTempDirectory().createIfNotExists("phone-system").toFile();
    private final Map<String, Integer> uidOfPackage = new HashMap<String, Integer>();
    private final Map<Integer, List<String>> packagesOfUid = new HashMap<Integer, List<String>>();
    private final Map<String, TreeMap<Long, long[]>> usagePerDay = new HashMap<String, TreeMap<Long, long[]>>();
    private final List<Object[]> traffic = new ArrayList<Object[]>(); // uid, mobile, subscriber id, day, rx, tx
    private final Map<String, String> subscriberOfSlot = new HashMap<String, String>();
    private final List<SubscriptionInfo> sims = new ArrayList<SubscriptionInfo>();
    private final List<ContentValues> calls = new ArrayList<ContentValues>();
    private boolean usageAccess;
    private long[] internalStorage;
    private long[] externalStorage;

    private Phone() {
        ShadowContentResolver.registerProviderInternal("media", provider);
    }

    /** Puts the phone described by the data file into Robolectric. */
    public static void install(File dataFile) throws IOException {
        Host.newProcess();
        Phone phone = new Phone();
        // This app counts as installed just now, unless an installed line says when.
        phone.packages.getInternalMutablePackageInfo(phone.app.getPackageName()).firstInstallTime = phone.now;
        ConsentInformation.phoneInEea = false; // and it is outside the EEA, unless a region line says otherwise
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                phone.add(line.split("\\s*\\|\\s*", -1));
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(dataFile + ": cannot read the line \"" + line + "\"", e);
            }
        }
        phone.finish();
    }

    private void add(String[] f) {
        switch (f[0]) {
            case "app": addApp(f); break;
            case "usage": addUsage(f[1], time(f[2]), f[3].startsWith("+") ? time(f[2]) + millis(f[3].substring(1)) : time(f[3])); break;
            case "usage-access": usageAccess = f[1].equals("granted"); break;
            case "region": ConsentInformation.phoneInEea = f[1].equals("eea"); break;
            case "installed": packages.getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = time(f[1]); break;
            case "grant":
                for (String p : field(f, 1).split("\\s+")) {
                    if (!p.isEmpty()) shadowOf(app).grantPermissions(permission(p));
                }
                break;
            case "call": addCall(f); break;
            case "media": addMedia(f); break;
            case "traffic": addTraffic(f); break;
            case "sim": addSim(f); break;
            case "product": store.addProduct(f); break;
            case "storage":
                long[] sizes = {size(f[2]), size(f[3])};
                if (f[1].equals("internal")) internalStorage = sizes; else if (f[1].equals("external")) externalStorage = sizes;
                else throw new IllegalArgumentException("storage is internal or external");
                break;
            default: throw new IllegalArgumentException("unknown item " + f[0]);
        }
    }

    // app | package | label | kind | uid | installed | updated | apk size | target sdk | permissions
    private void addApp(String[] f) {
        String pkg = f[1];
        int uid = Integer.parseInt(f[4]);
        List<String> kind = Arrays.asList(f[3].split("\\s+"));
        long installed = time(f[5]);
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = f[2];
        ai.uid = uid;
        ai.enabled = true;
        ai.flags = ApplicationInfo.FLAG_INSTALLED | (kind.contains("system") ? ApplicationInfo.FLAG_SYSTEM : 0);
        ai.targetSdkVersion = field(f, 8).isEmpty() ? 0 : Integer.parseInt(f[8]);
        ai.sourceDir = ai.publicSourceDir = file(apkRoot, pkg + "/base.apk", size(field(f, 7)), installed).getPath();
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        pi.firstInstallTime = installed;
        pi.lastUpdateTime = field(f, 6).isEmpty() ? installed : time(f[6]);
        String[] permissions = field(f, 9).isEmpty() ? new String[0] : f[9].split("\\s+");
        if (permissions.length > 0) { // a phone gives null to an app that requests none
            pi.requestedPermissions = new String[permissions.length];
            pi.requestedPermissionsFlags = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = permissions[i].endsWith("+");
                pi.requestedPermissions[i] = permission(permissions[i].replaceAll("[+-]$", ""));
                pi.requestedPermissionsFlags[i] = PackageInfo.REQUESTED_PERMISSION_REQUIRED
                        | (granted ? PackageInfo.REQUESTED_PERMISSION_GRANTED : 0);
            }
        }
        packages.installPackage(pi);
        android.graphics.drawable.GradientDrawable icon = new android.graphics.drawable.GradientDrawable(); // a placeholder icon:
        icon.setShape(android.graphics.drawable.GradientDrawable.OVAL); // a disc, one colour an app
        icon.setColor(android.graphics.Color.HSVToColor(new float[] {(uid * 47) % 360, 0.55f, 0.8f}));
        icon.setSize(96, 96);
        packages.setApplicationIcon(pkg, icon);
        uidOfPackage.put(pkg, uid);
        if (!packagesOfUid.containsKey(uid)) packagesOfUid.put(uid, new ArrayList<String>());
        packagesOfUid.get(uid).add(pkg);
        if (kind.contains("launcher")) addActivity(pkg, pkg + ".Launcher", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        if (kind.contains("home")) addActivity(pkg, pkg + ".Home", Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT);
    }

    private void addActivity(String pkg, String name, String action, String... categories) {
        ComponentName component = new ComponentName(pkg, name);
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        for (String category : categories) filter.addCategory(category);
        packages.addIntentFilterForActivity(component, filter);
    }

    // One foreground session: its two events, and its time added to the package's daily stats.
    private void addUsage(String pkg, long start, long end) {
        end = Math.min(end, now); // a phone has recorded nothing after now
        if (end <= start) return;
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(start)
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(end)
                .setEventType(UsageEvents.Event.MOVE_TO_BACKGROUND).build());
        if (!usagePerDay.containsKey(pkg)) usagePerDay.put(pkg, new TreeMap<Long, long[]>());
        for (long from = start; from < end; ) { // a session over midnight counts on both days
            long to = Math.min(end, day(from, 1));
            long[] totalAndLastUsed = usagePerDay.get(pkg).get(day(from, 0));
            if (totalAndLastUsed == null) usagePerDay.get(pkg).put(day(from, 0), totalAndLastUsed = new long[2]);
            totalAndLastUsed[0] += to - from;
            totalAndLastUsed[1] = to;
            from = to;
        }
    }

    // call | number | name | incoming, outgoing or missed | time | duration
    private void addCall(String[] f) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, f[1]);
        v.put(CallLog.Calls.CACHED_NAME, f[2].isEmpty() ? null : f[2]);
        v.put(CallLog.Calls.TYPE, Arrays.asList("", "incoming", "outgoing", "missed").indexOf(f[3]));
        v.put(CallLog.Calls.DATE, time(f[4]));
        v.put(CallLog.Calls.DURATION, millis(f[5]) / 1000);
        if (v.getAsInteger(CallLog.Calls.TYPE) < 1) throw new IllegalArgumentException("call type is incoming, outgoing or missed");
        if (v.getAsLong(CallLog.Calls.DATE) <= now) calls.add(v);
    }

    // media | audio, image, video or document | external or internal | path | size | time | duration
    private void addMedia(String[] f) {
        int type = Arrays.asList("", "image", "audio", "video", "", "", "document").indexOf(f[1]);
        if (type < 1) throw new IllegalArgumentException("media kind is audio, image, video or document");
        long time = time(f[5]);
        File file = file(f[2].equals("internal") ? internalMediaRoot : Environment.getExternalStorageDirectory(), f[3], size(f[4]), time);
        String name = file.getName();
        String mime = URLConnection.getFileNameMap().getContentTypeFor(name);
        ContentValues v = new ContentValues();
        v.put("volume", f[2].equals("internal") ? "internal" : "external");
        v.put("media_type", type);
        v.put("_data", file.getPath());
        v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        v.put("_display_name", name);
        v.put("mime_type", mime != null ? mime : type == 6 ? "application/octet-stream" : f[1] + "/*");
        v.put("_size", file.length());
        v.put("duration", field(f, 6).isEmpty() ? 0 : millis(f[6]));
        v.put("date_added", time / 1000);
        v.put("date_modified", time / 1000);
        if (time <= now) provider.db.insert("files", null, v);
    }

    // sim | slot | subscriber id | display name | carrier
    private void addSim(String[] f) {
        int slot = Integer.parseInt(f[1]);
        sims.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot)
                .setDisplayName(field(f, 3)).setCarrierName(field(f, 4)).buildSubscriptionInfo());
        subscriberOfSlot.put(f[1], f[2]);
        packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true); // a phone with a SIM has telephony
    }

    // traffic | package or uid | day | wifi or mobile | received | sent | SIM slot (after the app and sim lines)
    private void addTraffic(String[] f) {
        Integer uid = f[1].matches("-?\\d+") ? Integer.valueOf(f[1]) : uidOfPackage.get(f[1]);
        if (uid == null) throw new IllegalArgumentException("no app line above for " + f[1]);
        if (!f[3].equals("mobile") && !f[3].equals("wifi")) throw new IllegalArgumentException("network is wifi or mobile");
        String subscriber = subscriberOfSlot.get(field(f, 6).isEmpty() ? "0" : f[6]);
        traffic.add(new Object[] {uid, f[3].equals("mobile"), subscriber, day(now, Integer.parseInt(f[2].replace("d", ""))), size(f[4]), size(f[5])});
    }

    private void finish() throws IOException {
        // A phone records calls as they happen: its rows (and their _ids) follow the calls' times.
        calls.sort((a, b) -> Long.compare(a.getAsLong(CallLog.Calls.DATE), b.getAsLong(CallLog.Calls.DATE)));
        for (ContentValues call : calls) provider.db.insert("calls", null, call);
        for (Map.Entry<String, TreeMap<Long, long[]>> days : usagePerDay.entrySet()) {
            for (Map.Entry<Long, long[]> day : days.getValue().entrySet()) {
                UsageStats stats = ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(days.getKey())
                        .setFirstTimeStamp(day.getKey()).setLastTimeStamp(Math.min(day(day.getKey(), 1) - 1, now))
                        .setTotalTimeInForeground(day.getValue()[0]).setLastTimeUsed(day.getValue()[1]).build();
                usage.addUsageStats(UsageStatsManager.INTERVAL_BEST, stats);
                usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
            }
        }
        for (Map.Entry<Integer, List<String>> uid : packagesOfUid.entrySet()) {
            packages.setPackagesForUid(uid.getKey(), uid.getValue().toArray(new String[0]));
        }
        // The Settings screen where a user turns usage access on.
        addActivity("com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity",
                Settings.ACTION_USAGE_ACCESS_SETTINGS, Intent.CATEGORY_DEFAULT);
        usageAccess(usageAccess);

        ShadowSubscriptionManager subscriptions = shadowOf(app.getSystemService(SubscriptionManager.class));
        subscriptions.setActiveSubscriptionInfoList(sims);
        subscriptions.setAllSubscriptionInfoList(sims);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        for (SubscriptionInfo sim : sims) {
            String subscriber = subscriberOfSlot.get(String.valueOf(sim.getSimSlotIndex()));
            TelephonyManager simTelephony = ReflectionHelpers.callConstructor(TelephonyManager.class,
                    ClassParameter.from(Context.class, app), ClassParameter.from(int.class, sim.getSubscriptionId()));
            shadowOf(simTelephony).setSubscriberId(subscriber);
            shadowOf(telephony).setTelephonyManagerForSubscriptionId(sim.getSubscriptionId(), simTelephony);
            if (sim == sims.get(0)) { // the first SIM is the default one
                shadowOf(telephony).setSubscriberId(subscriber);
                ShadowSubscriptionManager.setDefaultSubscriptionId(sim.getSubscriptionId());
                ShadowSubscriptionManager.setDefaultDataSubscriptionId(sim.getSubscriptionId());
                ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(sim.getSubscriptionId());
                ShadowSubscriptionManager.setActiveDataSubscriptionId(sim.getSubscriptionId());
            }
        }

        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, (INetworkStatsService) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {INetworkStatsService.class, INetworkStatsSession.class}, this));

        // With no storage line, internal storage gets fixed sizes here, 64 GiB in all (64L << 30 =
        // 68719476736 bytes) with 32 GiB free, whatever a real device would report. External
        // storage without its own line shares those same numbers.
        long[] internal = internalStorage != null ? internalStorage : new long[] {64L << 30, 32L << 30};
        long[] external = externalStorage != null ? externalStorage : internal; // emulated on the same space
        // Free and available blocks are given the same count here, whereas on a real filesystem
        // the available count can be lower than the free one by the reserved blocks. blocks()
        // divides by the shadow's block size and casts to int, so the sizes are whole blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks(internal[0]), blocks(internal[1]), blocks(internal[1]));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks(external[0]), blocks(external[1]), blocks(external[1]));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addPlatformPermissions();
    }

    /**
     * The platform's permissions with their labels, as the framework's manifest declares them, and
     * this app's own requests granted as on a phone: normal ones at install, the others by the grant line.
     */
    private void addPlatformPermissions() throws IOException {
        Resources system = Resources.getSystem();
        Set<String> normalPermissions = new HashSet<String>();
        try (XmlResourceParser xml = system.getAssets().openXmlResourceParser("AndroidManifest.xml")) {
            for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG || !xml.getName().equals("permission")) continue;
                PermissionInfo info = new PermissionInfo();
                info.name = xml.getAttributeValue(ANDROID, "name");
                info.packageName = "android";
                int label = xml.getAttributeResourceValue(ANDROID, "label", 0);
                info.nonLocalizedLabel = label == 0 ? null : system.getString(label);
                info.protectionLevel = xml.getAttributeIntValue(ANDROID, "protectionLevel", PermissionInfo.PROTECTION_NORMAL);
                packages.addPermissionInfo(info);
                if (info.getProtection() == PermissionInfo.PROTECTION_NORMAL) normalPermissions.add(info.name);
            }
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
        PackageInfo self = packages.getInternalMutablePackageInfo(app.getPackageName());
        for (int i = 0; i < self.requestedPermissions.length; i++) {
            if (normalPermissions.contains(self.requestedPermissions[i])) shadowOf(app).grantPermissions(self.requestedPermissions[i]);
            if (app.checkSelfPermission(self.requestedPermissions[i]) == PackageManager.PERMISSION_GRANTED) {
                self.requestedPermissionsFlags[i] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
            }
        }
    }

    /** This app's switch in the usage-access settings, turned on or off. */
    public static void usageAccess(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /** The user's answer in the system's permission dialog: this app's permissions granted or denied. */
    public static void grant(boolean granted, String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) shadowOf(app).grantPermissions(permissions); else shadowOf(app).denyPermissions(permissions);
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        for (int i = 0; i < self.requestedPermissions.length; i++) {
            if (!Arrays.asList(permissions).contains(self.requestedPermissions[i])) continue;
            self.requestedPermissionsFlags[i] = granted ? self.requestedPermissionsFlags[i] | PackageInfo.REQUESTED_PERMISSION_GRANTED
                    : self.requestedPermissionsFlags[i] & ~PackageInfo.REQUESTED_PERMISSION_GRANTED;
        }
    }

    /**
     * The phone's network statistics service and its sessions (NetworkStatsManager opens one for
     * each query): one history bucket a day for each traffic line that matches the template's
     * network (Wi-Fi, or mobile of the template's subscriber ids, all SIMs when it names none).
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] a) throws Throwable {
        if (method.getDeclaringClass() == Object.class) return method.invoke(this, a);
        switch (method.getName()) {
            case "openSession":
            case "openSessionForUsageStats":
                // Every session here is the service proxy itself, so all queries share one object
                // and one traffic list, whereas the platform's service hands out a separate
                // session object for each open call.
                return proxy;
            case "getRelevantUids": // without usage access an app sees only its own traffic
                boolean access = app.getSystemService(AppOpsManager.class).checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        Process.myUid(), app.getPackageName()) == AppOpsManager.MODE_ALLOWED;
                return traffic.stream().mapToInt(t -> (Integer) t[0]).filter(uid -> access || uid == Process.myUid()).distinct().toArray();
            // Only the template, the uid and the start and end times are read here; the set, tag
            // and fields arguments are ignored, whereas the platform's service filters its history
            // by set and tag. A traffic line counts when its day's local midnight lies within
            // start to end. A query that starts at 10:00 therefore misses that day's bucket,
            // because that midnight falls before the start.
            case "getHistoryIntervalForUid": // template, uid, set, tag, fields, start, end
                NetworkTemplate template = (NetworkTemplate) a[0];
                boolean mobile = template.getMatchRule() == NetworkTemplate.MATCH_MOBILE;
                Set<String> subscribers = template.getSubscriberIds();
                // Buckets here are one day long, each starting at local midnight, so a day's
                // traffic is a single entry and no query can see how it spread over the hours, as
                // it could from a phone's own history.
                NetworkStatsHistory.Builder history = new NetworkStatsHistory.Builder(24L * 3600 * 1000, 10);
                for (Object[] t : traffic) {
                    long day = (Long) t[3];
                    if (t[0].equals(a[1]) && t[1].equals(mobile) && day >= (Long) a[5] && day <= (Long) a[6]
                            && (!mobile || subscribers.isEmpty() || subscribers.contains(t[2]))) {
                        // Each entry carries only received and sent bytes and an active time of
                        // zero; packet and operation counts are always zero here, whereas a phone
                        // counts them too.
                        history.addEntry(new NetworkStatsHistory.Entry(day, 0, (Long) t[4], 0, (Long) t[5], 0, 0));
                    }
                }
                return history.build();
            // Any other call on the service or a session gives null. Methods that return objects,
            // such as the summary queries, yield null where the platform's service returns
            // statistics. A method that returns a primitive makes the proxy throw
            // NullPointerException.
            default:
                return null;
        }
    }

    private static String field(String[] f, int i) {
        return i < f.length ? f[i] : "";
    }

    private static String permission(String name) {
        return name.contains(".") ? name : "android.permission." + name;
    }

    private static int blocks(long bytes) {
        return (int) (bytes / ShadowStatFs.BLOCK_SIZE);
    }

    // Local midnight of the day of t, moved by some days.
    private static long day(long t, int days) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    // "-2d 09:30" (days from today, clock time), "-3h", "-1h30m" (before now) or "now".
    private long time(String s) {
        if (s.equals("now")) return now;
        if (s.contains(":")) {
            String[] dayAndClock = s.split("\\s+");
            String[] clock = dayAndClock[1].split(":");
            return day(now, Integer.parseInt(dayAndClock[0].replace("d", ""))) + Integer.parseInt(clock[0]) * 3600000L
                    + Integer.parseInt(clock[1]) * 60000L + (clock.length > 2 ? Integer.parseInt(clock[2]) * 1000L : 0);
        }
        if (!s.startsWith("-")) throw new IllegalArgumentException("a time is \"-2d 09:30\", \"-3h\" or \"now\"");
        return now - millis(s.substring(1));
    }

    // "1h5m", "25m", "40s", "2d", or plain seconds.
    private static long millis(String s) {
        if (s.matches("\\d+")) return Long.parseLong(s) * 1000;
        if (!s.matches("(\\d+[dhms])+")) throw new IllegalArgumentException("a duration is like 1h5m, 25m, 40s or 200");
        long[] unit = {1000, 60000, 3600000, 86400000};
        long ms = 0;
        for (Matcher m = DURATION.matcher(s); m.find(); ) {
            ms += Long.parseLong(m.group(1)) * unit["smhd".indexOf(m.group(2))];
        }
        return ms;
    }

    // Bytes, or with K, M or G (1024-based), e.g. 4.5M.
    private static long size(String s) {
        if (s.isEmpty()) return 0;
        int unit = "KMG".indexOf(Character.toUpperCase(s.charAt(s.length() - 1)));
        double value = Double.parseDouble(unit < 0 ? s : s.substring(0, s.length() - 1));
        return (long) (value * (1L << (10 * (unit + 1))));
    }

    // A file of the given size (sparse) and time on this machine, standing for the phone's file.
    private static File file(File root, String path, long size, long time) {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(size);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        file.setLastModified(time);
        return file;
    }

    /**
     * A phone hands each query its own copies of the usage stats: UsageStatsManager's
     * queryAndAggregateUsageStats adds a package's later days into the first one it is given.
     */
    @Implements(UsageStatsManager.class)
    public static class UsageStatsCopies extends ShadowUsageStatsManager {
        @Implementation
        @Override
        protected List<UsageStats> queryUsageStats(int intervalType, long beginTime, long endTime) {
            List<UsageStats> copies = new ArrayList<UsageStats>();
            for (UsageStats stats : super.queryUsageStats(intervalType, beginTime, endTime)) copies.add(new UsageStats(stats));
            return copies;
        }
    }
}
