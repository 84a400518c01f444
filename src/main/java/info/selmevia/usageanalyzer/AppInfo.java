/*
 * Holds one installed app's icon, label, package name, uid and system flag, with defaults for
 * unset values.
 */
package info.selmevia.usageanalyzer;

import android.graphics.drawable.Drawable;

public class AppInfo
{
    public Drawable icon = null;
    public String label = "";
    public String packageName = "";

    public int uid = -999;

    public boolean system = false;
}
