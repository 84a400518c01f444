/*
 * Checks UsageStatsHelper.getAppEventsForWeek on a phone that Phone.install loads from a data file
 * before each test. Each returned EventState becomes "package minutes" text through sessions, so
 * one assertEquals compares a whole week. One test adds a zero-length notes session through the
 * shadowed UsageStatsManager. Another varies the flags and the history exclusion setting, and the
 * last swaps in a data file for a phone without usage access.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import info.selmevia.usageanalyzer.device.Phone;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** UsageStatsHelper.getAppEventsForWeek on the usage events of src/test/resources/usage-phone.txt. */
@RunWith(RobolectricTestRunner.class)
public class UsageStatsHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void installPhone() throws Exception {
        // Runs before every test, so a data file installed inside a test lasts only for that test.
        Phone.install(new File("src/test/resources/usage-phone.txt"));
    }

    @Test
    public void sessionsArePairedResumesAndPausesWithThoseOfAnHourMerged() {
        // A session that ends as it starts is no session.
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        // Resume is added before pause with the same timestamp, which gives a pair of zero length.
        for (int type : new int[] {UsageEvents.Event.ACTIVITY_RESUMED, UsageEvents.Event.ACTIVITY_PAUSED}) {
            shadowOf(context.getSystemService(UsageStatsManager.class)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                    .setPackage("com.example.notes").setTimeStamp(yesterday).setEventType(type).build());
        }

        assertEquals("com.example.chat 25m, com.example.chat 5m, com.example.notes 30m, com.example.chat 10m, "
                        + "com.example.chat 15m, com.example.clock 4m, com.android.systemui 2m, com.example.gone 6m",
                sessions(UsageStatsHelper.getAppEventsForWeek(context, "", false, true, true)));
    }

    @Test
    public void filtersLeaveOutWhatTheCallerAndTheHistoryExclusionListAsk() {
        String chatAndNotes = "com.example.chat 25m, com.example.chat 5m, com.example.notes 30m, com.example.chat 10m, com.example.chat 15m";
        assertEquals(chatAndNotes, sessions(UsageStatsHelper.getAppEventsForWeek(context, "", false, false, false)));
        // Only the last flag differs from the call above, and it adds clock 4m and systemui 2m.
        // Against the first test, the fourth flag adds gone 6m and the third flag drops systemui
        // 2m.
        assertEquals(chatAndNotes + ", com.example.clock 4m, com.android.systemui 2m",
                sessions(UsageStatsHelper.getAppEventsForWeek(context, "", false, false, true)));
        assertEquals(chatAndNotes + ", com.example.clock 4m, com.example.gone 6m",
                sessions(UsageStatsHelper.getAppEventsForWeek(context, "", true, true, true)));
        assertEquals("com.example.chat 25m, com.example.chat 5m, com.example.chat 10m, com.example.chat 15m",
                sessions(UsageStatsHelper.getAppEventsForWeek(context, "com.example.chat", false, true, true)));

        // The history exclusion list leaves an app out, unless that app alone is asked for.
        AppPreferences.historyIgnorePackageFilter = "com.example.notes;";
        assertEquals("com.example.chat 25m, com.example.chat 5m, com.example.chat 10m, com.example.chat 15m",
                sessions(UsageStatsHelper.getAppEventsForWeek(context, "", false, false, false)));
        assertEquals("com.example.notes 30m", sessions(UsageStatsHelper.getAppEventsForWeek(context, "com.example.notes", false, false, false)));
    }

    @Test
    public void withoutUsageAccessThereAreNoSessions() throws Exception {
        Phone.install(new File("src/test/resources/usage-no-access.txt"));
        assertEquals("", sessions(UsageStatsHelper.getAppEventsForWeek(context, "", false, true, true)));
    }

    /**
     * Minutes are the duration in milliseconds divided by 60000 and truncated, so 1,559,999 ms
     * prints as 25m. An empty list gives the empty string that the no-access test expects.
     */
    private static String sessions(List<EventState> events) {
        StringBuilder out = new StringBuilder();
        for (EventState e : events) {
            out.append(out.length() > 0 ? ", " : "").append(e.className).append(' ').append(e.duration / 60000).append('m');
        }
        return out.toString();
    }
}
