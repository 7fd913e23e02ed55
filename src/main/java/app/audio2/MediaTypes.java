package app.audio2;

/**
 * The audio being exported: its name, mime type and render path, shared as plain static fields.
 */
public class MediaTypes {

    public static String audioName = "video";
    public static String mimeType = "audio/m4a";
    public static String renderPath = "";
}
