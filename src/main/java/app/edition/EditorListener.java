/*
 * Keeps the EditionFragment for TrackEditor callbacks; it declares no methods of its own.
 */
package app.edition;

import app.audio.TrackEditor;

public class EditorListener implements TrackEditor.DoneListener {

    public final EditionFragment fragment;

    public EditorListener(EditionFragment fr) {

        fragment = fr;
    }
}
