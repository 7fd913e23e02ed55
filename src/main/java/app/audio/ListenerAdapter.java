package app.audio;

/**
 * Links a sample source to its editor; callbacks cast the listener to this type to reach editor.
 */
public class ListenerAdapter implements AudioSampleSource.SampleListener {
    // Attr
    public final TrackEditor editor;

    /**
     * Ctor
     *
     * @param editor editor
     */
    public ListenerAdapter(TrackEditor editor) {
        this.editor = editor;
    }

}
