/*
 * Starts the main screen on the sample phone and walks every tab in order. For each it checks the
 * title, that selecting it shows a resumed page with a visible view, and that AppPreferences
 * records the selected index.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.chaoji.useing.R;

import info.selmevia.usageanalyzer.device.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void everyEnabledPageHasATabAndShowsWhenSelected() throws Exception {
        MainActivity main = Host.startMain(new File("stubs/device/phone.txt"));

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabLayout);
        // Tab order matters, because the call tests address pages by index: 4 for call stats and 5
        // for the call log.
        String[] titles = {"Apps", "Chart", "Distribution", "History", "Call stats", "Call log", "Data", "Storage", "Permissions"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            Fragment page = Host.showPage(main, i);
            assertTrue(titles[i], page.isResumed() && page.getView() != null && page.getView().isShown());
            assertEquals(i, AppPreferences.lastViewPageNum);
        }
    }
}
