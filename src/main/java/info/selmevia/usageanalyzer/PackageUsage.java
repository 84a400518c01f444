/*
 * Package-private holder with public mutable fields and no behaviour.
 */
package info.selmevia.usageanalyzer;

/**
 * Package name paired with a time; defaults are empty and 0.
 */
class PackageUsage {
    public long time = 0;
    public String packageName = "";
}
