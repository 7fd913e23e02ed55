/*
 * Holds a named track with a checked flag and a position starting at 0.
 */
package app.audio2;

public class TrackSelection {

    // PUBLIC FIELDS
    public int position = 0;
    public String name = null;
    public boolean checked = false;

    public TrackSelection(String name) {
        this.name = name;
    }

}
