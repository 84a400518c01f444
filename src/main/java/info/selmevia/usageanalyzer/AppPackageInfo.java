/*
 * Holds one app's ApplicationInfo with its requested permission names, permission details and
 * flags; each array starts empty, never null.
 */
package info.selmevia.usageanalyzer;

import android.content.pm.ApplicationInfo;
import android.content.pm.PermissionInfo;

public class AppPackageInfo {
    public ApplicationInfo applicationInfo;
    public String[] requestedPermissions = new String[]{};
    public PermissionInfo[] permissions = new PermissionInfo[]{};
    public int[] permissionFlags = new int[]{};
}
