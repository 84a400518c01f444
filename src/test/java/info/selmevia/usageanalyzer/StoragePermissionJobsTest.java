/*
 * Checks the permissions page against the sample phone data. It covers each permission group's
 * line with two app counts, a group's app list with a status icon per row, and one app's
 * permission list under its header. Tests go from screen to screen by taking the intent the last
 * screen started and building the next activity from it, so each step relies on the tap before it
 * having started that activity.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.chaoji.useing.R;

import info.selmevia.usageanalyzer.device.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The permissions page's jobs on the sample phone: group counts, a group's apps, an app's permissions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StoragePermissionJobsTest {
    /**
     * Pager position of the permissions page, passed to Host.showPage.
     */
    private static final int PERMISSIONS_PAGE = 8;

    /**
     * Takes the next recorded started intent of the given screen, so successive calls consume the
     * intents in the order they were started.
     */
    private static Activity startOpened(Activity from, Class<? extends Activity> screen) {
        return Host.start(screen, shadowOf(from).getNextStartedActivity());
    }

    private static String shown(Activity screen, int listId) {
        return Host.visibleText(screen.findViewById(listId));
    }

    /** The status icon of each row of a list, one letter a row: g granted, n not granted, o old model. */
    private static String statusIcons(Activity screen, int listId, int iconId) {
        // Reads the resource each row's icon was created from through Robolectric's drawable
        // shadow. Only the rows laid out as children are counted; the h2000dp qualifier keeps
        // these lists fully on screen.
        ListView list = (ListView) screen.findViewById(listId);
        StringBuilder icons = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            int icon = shadowOf(((ImageView) list.getChildAt(i).findViewById(iconId)).getDrawable()).getCreatedFromResId();
            // Any drawable other than the two known icons counts as o.
            icons.append(icon == R.drawable.ic_permission_granted ? "g" : icon == R.drawable.ic_permission_not_granted ? "n" : "o");
        }
        return icons.toString();
    }

    @Test
    public void groupsCountTheAppsThatRequestAndHoldThemAndLeadToAnAppsPermissions() throws Exception {
        MainActivity main = Host.startMain(new File("stubs/device/phone.txt"));
        Host.showPage(main, PERMISSIONS_PAGE);
        // Drops each group's "Apps that ..." line so that only the names and counts remain to
        // compare.
        String groups = shown(main, R.id.lvPermission).replaceAll("Apps that [^\n]*\n", "");
        // By the test's name, each pair counts the apps holding the group over those requesting
        // it, for example Calendar 0 / 1.
        assertEquals("Location\n2 / 5\nMicrophone\n1 / 3\nCamera\n2 / 2\nCall log\n2 / 2\nPhone calls\n1 / 2\nPhone status\n7 / 7\n"
                + "Contacts\n5 / 5\nSMS\n1 / 1\nCalendar\n0 / 1\nStorage\n5 / 5\nInternet\n9 / 9\n", groups);

        Host.tapRow((ListView) main.findViewById(R.id.lvPermission), "Storage");
        Activity group = startOpened(main, AllPermissionActivity.class);
        assertEquals("Storage", group.getTitle());
        // The group screen repeats the group's counts as the action bar subtitle.
        assertEquals("5 / 5", ((AppCompatActivity) group).getSupportActionBar().getSubtitle());
        assertEquals("Camera\ncom.example.camera\nChat\ncom.example.chat\nMusic Player\ncom.example.music\n"
                + "Tile Game\ncom.example.oldgame\nUsage Analyzer\ninfo.selmevia.usageanalyzer\n", shown(group, R.id.lvApps));
        // One letter per app row in list order; Tile Game, fourth, is the only o.
        assertEquals("gggog", statusIcons(group, R.id.lvApps, R.id.ivStatus));

        Host.tapRow((ListView) group.findViewById(R.id.lvApps), "Camera");
        Activity app = startOpened(group, AppPermissionActivity.class);
        // The toolbar's Permissions label is removed so the counts line can be compared as one
        // string.
        assertEquals("Camera\nPermissions: 3 / 4,  Target SDK: 35\n", Host.visibleText(app.findViewById(R.id.toolbar)).replace("Permissions\n", ""));
        assertEquals("take pictures and videos\nrecord audio\nmodify or delete the contents of your shared storage\n"
                + "access precise location only in the foreground\n", shown(app, R.id.lvPermission));
        // Four permission rows with the last not granted, which agrees with 3 / 4 in the header.
        assertEquals("gggn", statusIcons(app, R.id.lvPermission, R.id.image));
    }

    @Test
    public void anOldModelAppAndAnAppThatRequestsNoPermissionOpen() throws Exception {
        Activity main = Host.startMain(new File("stubs/device/phone.txt"));

        // The static start helper must start an AppPermissionActivity for the package, which is
        // then built from that intent.
        AppPermissionActivity.start(main, "com.example.oldgame");
        Activity oldModel = startOpened(main, AppPermissionActivity.class);
        assertTrue(Host.visibleText(oldModel.findViewById(R.id.toolbar)).contains("Old permission model (granted at install),  Target SDK: 22\n"));
        // The target SDK 22 app shows o on all three of its rows.
        assertEquals("ooo", statusIcons(oldModel, R.id.lvPermission, R.id.image));

        AppPermissionActivity.start(main, "com.example.calculator");
        Activity none = startOpened(main, AppPermissionActivity.class);
        // An app with no permissions keeps its screen open and shows the empty view with its
        // message.
        assertFalse(none.isFinishing());
        assertTrue(Host.visibleText(none.findViewById(R.id.toolbar)).contains("Calculator\nPermissions: 0 / 0,  Target SDK: 34\n"));
        assertEquals(View.VISIBLE, none.findViewById(R.id.emptyView).getVisibility());
        assertEquals("This app requests no permissions", ((TextView) none.findViewById(R.id.emptyView)).getText().toString());
    }
}
