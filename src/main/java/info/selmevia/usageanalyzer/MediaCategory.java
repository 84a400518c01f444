/*
 * Plain data holder whose package-private, mutable fields start as empty strings, zero counts and
 * false.
 */
package info.selmevia.usageanalyzer;

/**
 * One row of the media list: a media type's header row, or one file extension within that type,
 * with its file count and total size in bytes.
 */
public class MediaCategory {
    String key = "";
    String type = "";
    String label = "";
    long count = 0;
    long totalSize = 0;
    boolean header = false;
}
