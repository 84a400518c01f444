/*
 * Holds one app's names, version, path and a selection flag.
 */
package info.selmevia.usageanalyzer;

public class AppEntry
{
	String appName;
	String packageName;
	String label;
	String versionName;
	String path;
	boolean selected = false;
}
