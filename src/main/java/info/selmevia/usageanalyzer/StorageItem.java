/*
 * Plain data holder that carries preformatted text fields besides the raw size; every field starts
 * empty or zero.
 */
package info.selmevia.usageanalyzer;

/**
 * One row of the storage list: a fixed memory row (empty package name) or an installed app with
 * its APK size in bytes.
 */
public class StorageItem {
    String packageName = "";
    String name = "";
    String description = "";
    long size = 0;
    String subText = "";
    String valueText = "";
    String sizeText = "";
    String displaySize = "";
}
