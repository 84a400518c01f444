/*
 * Describes one permission group: code, title, summary, icon, permission names, and total and
 * granted counts.
 */
package info.selmevia.usageanalyzer;

import java.util.ArrayList;

public class RecordInfo {
    public String code = "";
    public String title = "";
    public String summary = "";
    public ArrayList<String> permissions = new ArrayList<String>();
    public int total = 0;
    public int grantedCount = 0;
    public int iconRes = 0;
}
