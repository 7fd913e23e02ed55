package app.audio;

/**
 * Links a sample source to its editor; callbacks cast the listener to this type to reach fragment.
 */
public class ListenerAdapter implements AudioSampleSource.SampleListener {
    // Attr
    public final TrackEditor fragment;

    /**
     * Ctor
     *
     * @param fragment editor
     */
    public ListenerAdapter(TrackEditor fragment) {
        this.fragment = fragment;
    }

}
