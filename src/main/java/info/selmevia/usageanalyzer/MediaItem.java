/*
 * One content-provider row as MediaLoader fills it: id, title, file path, MIME type, size in
 * bytes, and duration where queried.
 */
package info.selmevia.usageanalyzer;

public class MediaItem {
    public long mediaId = 0;
    public String title = "";  //MediaStore.MediaColumns.TITLE(title)
    public String artist = "";
    public String filePath = ""; //MediaStore.MediaColumns.DATA(_data)
    public short type = 0;
    public String mimeType = "";
    public long size = 0;
    public long duration = 0;
}
