/*
 * Mutable holder with public fields. permissions and permissionFlags are parallel arrays, so they
 * must be replaced together and kept the same length; both start empty, never null.
 */
package info.selmevia.usageanalyzer;

/**
 * Permission details of one package. permissions are the requested permissions and permissionFlags
 * their request flags at the same index (bit 2 = granted); then the target SDK and the numbers of
 * activities and services.
 */
public class PackageInfoHolder {
    public String[] permissions = new String[]{};
    public int[] permissionFlags = new int[]{};
    public int targetSdkVersion = 0;
    public int activityCount = 0;
    public int serviceCount = 0;
}
