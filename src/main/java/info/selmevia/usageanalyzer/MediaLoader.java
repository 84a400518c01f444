/*
 * Queries the Android MediaStore for audio, images, videos, documents, or files with a given
 * extension, turning each row into a MediaItem sorted by title. Each loader takes a Context and an
 * internalOnly flag that picks the internal or external volume. It returns an empty list when the
 * context is null, the cursor is null, or the cursor has no rows. totalSize and groupByExtension
 * then summarize a loaded list by byte count and by lowercase file extension.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class MediaLoader {


    ///////////////audios////////////
    public static ArrayList<MediaItem> loadAudio(Context context, boolean internalOnly) {
        // The projection order fixes the cursor column indexes read below: 0 is the id, then
        // title, artist, path, MIME type, size and duration. Reordering the projection requires
        // changing those indexes to match. An empty selection with null arguments returns every
        // audio row, sorted by title with localized collation.
        ArrayList<MediaItem> audios = new ArrayList<MediaItem>();

        if(context != null) {

            Cursor cursor = null;
            String[] projection = new String[] {
                    MediaStore.Audio.Media._ID
                    , MediaStore.Audio.Media.TITLE
                    , MediaStore.Audio.Media.ARTIST
                    , MediaStore.Audio.Media.DATA
                    , MediaStore.Audio.Media.MIME_TYPE
                    , MediaStore.Audio.Media.SIZE
                    , MediaStore.Audio.Media.DURATION
            };

            try {

                Uri mediaContentUri;

                mediaContentUri = internalOnly ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                cursor = context.getContentResolver().query(mediaContentUri, projection, "", null, MediaStore.Audio.Media.TITLE + " COLLATE LOCALIZED ASC");
                if(cursor == null) {
                    // query failed, handle error
                }
                else if(!cursor.moveToFirst()) {
                    // no media on the device
                }
                else {

                    // Rows are read until the cursor passes the last one. If an exception is
                    // thrown, the catch logs it and the method returns whatever items were added
                    // before the failure.
                    while (!cursor.isAfterLast()) {

                        MediaItem item = new MediaItem();
                        item.mediaId = cursor.getLong(0);
                        item.title = cursor.getString(1);
                        item.artist = cursor.getString(2);
                        item.filePath = cursor.getString(3);
                        item.mimeType = cursor.getString(4);
                        item.size = cursor.getLong(5);
                        item.duration = cursor.getLong(6);

                        audios.add(item);

                        cursor.moveToNext();
                    }

                }

            } catch(Exception ex) {
                ex.printStackTrace();
            }
            finally {
                // The cursor is closed in finally, whether the loop finishes or throws.
                if(cursor != null) {
                    cursor.close();
                }
            }
        }

        return audios;

    }



    ///////////////images////////////
    public static ArrayList<MediaItem> loadImages(Context context, boolean internalOnly) {
        // Works like loadAudio, but queries the image table without artist or duration, so the
        // column indexes shift: the path is at 2 and the size at 4.
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();

        if(context != null) {

            Cursor cursor = null;
            String[] projection = new String[] {
                    MediaStore.Images.Media._ID
                    , MediaStore.Images.Media.TITLE
                    , MediaStore.Images.Media.DATA
                    , MediaStore.Images.Media.MIME_TYPE
                    , MediaStore.Images.Media.SIZE
            };
            try {

                Uri mediaContentUri;

                mediaContentUri = internalOnly ? MediaStore.Images.Media.INTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                cursor = context.getContentResolver().query(mediaContentUri, projection, "", null, MediaStore.Images.Media.TITLE + " COLLATE LOCALIZED ASC");
                if(cursor == null) {
                    // query failed, handle error
                }
                else if(!cursor.moveToFirst()) {
                    // no media on the device
                }
                else {

                    while (!cursor.isAfterLast()) {

                        MediaItem item = new MediaItem();
                        item.mediaId = cursor.getLong(0);
                        item.title = cursor.getString(1);
                        item.filePath = cursor.getString(2);
                        item.mimeType = cursor.getString(3);
                        item.size = cursor.getLong(4);

                        items.add(item);

                        cursor.moveToNext();
                    }

                }

            } catch(Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if(cursor != null) {
                    cursor.close();
                }
            }


        }

        return items;
    }





    ///////////////documents////////////
    public static ArrayList<MediaItem> loadDocuments(Context context, boolean internalOnly) {
        // Queries the Files table for rows whose path ends in .pdf, .doc or .docx; each pattern
        // fills one of the three LIKE placeholders in order. Title and size come from the same
        // table, and duration stays 0.
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        if(context != null) {
            String[] docs = new String[]{"%.pdf", "%.doc", "%.docx"};

            Cursor cursor = null;
            String[] projection = new String[] {
                    MediaStore.Files.FileColumns._ID
                    , MediaStore.Files.FileColumns.TITLE
                    , MediaStore.Files.FileColumns.DATA
                    , MediaStore.Files.FileColumns.MIME_TYPE
                    , MediaStore.Files.FileColumns.SIZE
            };
            try {

                Uri mediaContentUri;

                Uri external = MediaStore.Files.getContentUri("external");
                mediaContentUri = internalOnly ? MediaStore.Files.getContentUri("internal") : external;

                cursor = context.getContentResolver().query(mediaContentUri, projection, MediaStore.Files.FileColumns.DATA + " LIKE ? OR " + MediaStore.Files.FileColumns.DATA + " LIKE ? OR " + MediaStore.Files.FileColumns.DATA + " LIKE ? ", docs, MediaStore.Files.FileColumns.TITLE + " COLLATE LOCALIZED ASC");
                if(cursor == null) {
                    // query failed, handle error
                }
                else if(!cursor.moveToFirst()) {
                    // no media on the device
                }
                else {

                    while (!cursor.isAfterLast()) {

                        MediaItem item = new MediaItem();
                        item.mediaId = cursor.getLong(0);
                        item.title = cursor.getString(1);
                        item.filePath = cursor.getString(2);
                        item.mimeType = cursor.getString(3);
                        item.size = cursor.getLong(4);

                        items.add(item);

                        cursor.moveToNext();
                    }

                }

            } catch(Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if(cursor != null) {
                    cursor.close();
                }
            }

        }

        return items;
    }




    ///////////////based on extension////////////
    public static ArrayList<MediaItem> loadFilesByExtension(Context context, boolean internalOnly, String extension) {
        // extension must be non-null, because it is lowercased before the try block and a null
        // would throw out of the method. For example, "APK" becomes the pattern "%.apk", matched
        // against the stored file path.
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();

        if(context != null) {
            String[] docs = new String[]{"%." + extension.toLowerCase(Locale.US)}; //"%.apk"

            Cursor cursor = null;
            String[] projection = new String[] {
                    MediaStore.Files.FileColumns._ID
                    , MediaStore.Files.FileColumns.TITLE
                    , MediaStore.Files.FileColumns.DATA
                    , MediaStore.Files.FileColumns.MIME_TYPE
                    , MediaStore.Files.FileColumns.SIZE
            };
            try {

                Uri mediaContentUri;

                Uri external = MediaStore.Files.getContentUri("external");
                mediaContentUri = internalOnly ? MediaStore.Files.getContentUri("internal") : external;

                cursor = context.getContentResolver().query(mediaContentUri, projection, MediaStore.Files.FileColumns.DATA + " LIKE ? ", docs, MediaStore.Files.FileColumns.TITLE + " COLLATE LOCALIZED ASC");
                if(cursor == null) {
                    // query failed, handle error
                }
                else if(!cursor.moveToFirst()) {
                    // no media on the device
                }
                else {

                    while (!cursor.isAfterLast()) {

                        MediaItem item = new MediaItem();
                        item.mediaId = cursor.getLong(0);
                        item.title = cursor.getString(1);
                        item.filePath = cursor.getString(2);
                        item.mimeType = cursor.getString(3);
                        item.size = cursor.getLong(4);

                        items.add(item);

                        cursor.moveToNext();
                    }

                }

            } catch(Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if(cursor != null) {
                    cursor.close();
                }
            }

        }

        return items;
    }





    ///////////////videos////////////
    public static ArrayList<MediaItem> loadVideos(Context context, boolean internalOnly) {
        // Works like loadImages, but on the video table, and also reads duration from column 5.
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();

        if(context != null) {

            Cursor cursor = null;
            String[] projection = new String[] {
                    MediaStore.Video.Media._ID
                    , MediaStore.Video.Media.TITLE
                    , MediaStore.Video.Media.DATA
                    , MediaStore.Video.Media.MIME_TYPE
                    , MediaStore.Video.Media.SIZE
                    , MediaStore.Video.Media.DURATION
            };
            try {

                Uri mediaContentUri;

                mediaContentUri = internalOnly ? MediaStore.Video.Media.INTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                cursor = context.getContentResolver().query(mediaContentUri, projection, "", null, MediaStore.Video.Media.TITLE + " COLLATE LOCALIZED ASC");
                if(cursor == null) {
                    // query failed, handle error
                }
                else if(!cursor.moveToFirst()) {
                    // no media on the device
                }
                else {

                    while (!cursor.isAfterLast()) {

                        MediaItem item = new MediaItem();
                        item.mediaId = cursor.getLong(0);
                        item.title = cursor.getString(1);
                        item.filePath = cursor.getString(2);
                        item.mimeType = cursor.getString(3);
                        item.size = cursor.getLong(4);
                        item.duration = cursor.getLong(5);

                        items.add(item);

                        cursor.moveToNext();
                    }

                }

            } catch(Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if(cursor != null) {
                    cursor.close();
                }
            }


        }

        return items;
    }




    /**
     * Sums the MediaStore size of each item, in bytes; an empty list gives 0.
     */
    public static long totalSize(ArrayList<MediaItem> items) {
        long result = 0;
        for (int i=0; i!=items.size(); i++) {
            MediaItem item = items.get(i);
            result += item.size;
        }
        return result;
    }

    //Use extension to recognize type
    public static Hashtable<String, UsageTimes> groupByExtension(ArrayList<MediaItem> items) {
        // The "others" entry is added first with a count of 0, so the result always contains it,
        // even for an empty list. Its counts rise only for files whose name yields no extension.
        Hashtable<String, UsageTimes> list = new Hashtable<String, UsageTimes>();
        UsageTimes others = new UsageTimes();
        others.count = 0;
        others.totalSize = 0;
        list.put("others", others);

        for (int i=0; i!=items.size(); i++) {
            String filePath = items.get(i).filePath;
            File f = new File(filePath);
            // The extension comes from the file name only. Because it is lowercased below, "a.JPG"
            // and "b.jpg" both count under "jpg", giving a count of 2.
            String extension = getFileExtension(f.getName());
            if (extension == null || extension.equals(""))
                extension = "others";
            extension = extension.trim();
            extension = extension.toLowerCase(Locale.US);

            if (list.containsKey(extension)) {
                UsageTimes obj = list.get(extension); //number of file
                obj.count ++;

                // Sizes here come from File.length on the path, not from item.size. A file that is
                // missing or unreadable adds 0.
                obj.totalSize += f.length();

                list.put(extension, obj);
            } else {
                UsageTimes obj = new UsageTimes();
                obj.count = 1;
                obj.totalSize = f.length();
                list.put(extension, obj);
            }
        }

        return list;
    }

    /**
     * Takes the text after the last dot, but only when that dot is not the first character. So
     * "a.tar.gz" gives "gz", while ".nomedia" and "file." both give "". A null name throws inside
     * the try, is logged, and also returns "".
     */
    public static String getFileExtension(String fileName) {
        String result = "";
        try {
            int i = fileName.lastIndexOf('.');
            if (i > 0) {
                result = fileName.substring(i+1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
