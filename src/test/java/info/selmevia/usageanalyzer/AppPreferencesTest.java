/*
 * Checks that the setters persist values that loadPreferences restores into AppPreferences' static
 * fields. It saves a hide list and a traffic range index, then wipes the statics by hand so the
 * values can only come back from storage. Finally it reloads and compares them.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void storedSettingsComeBackOnLoad() {
        Context ctx = RuntimeEnvironment.getApplication();
        AppPreferences prefs = AppPreferences.getInstance(ctx);
        prefs.setHideList("a.b;c.d;");
        prefs.setTrafficTimeRangeIndex(3);

        AppPreferences.hideList = "";
        AppPreferences.trafficTimeRangeIndex = 0;
        prefs.loadPreferences();

        assertEquals("a.b;c.d;", AppPreferences.hideList);
        assertEquals(3, AppPreferences.trafficTimeRangeIndex);
    }
}
