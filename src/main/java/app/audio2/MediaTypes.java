package app.audio2;

/**
 * Media type strings shared as plain static fields.
 */
public class MediaTypes {

    public static String videoType = "video";
    public static String audioMimeType = "audio/m4a";
    public static String empty = "";
}
