package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.chaoji.useing.R;

import info.selmevia.usageanalyzer.device.Host;
import info.selmevia.usageanalyzer.device.Phone;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void everyEnabledPageHasATabAndShowsWhenSelected() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabLayout);
        String[] titles = {"Apps", "Chart", "Distribution", "History", "Call stats", "Call log", "Data", "Storage", "Permissions"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            Host.showPage(main, i);
            Fragment page = main.getSupportFragmentManager().getFragments().get(0);
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f.isMenuVisible()) {
                    page = f;
                }
            }
            assertTrue(titles[i], page.isResumed() && page.getView() != null && page.getView().isShown());
            assertEquals(i, AppPreferences.lastViewPageNum);
        }
    }
}
