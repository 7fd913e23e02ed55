/*
 * Forwards each change notice to its ChangeListener with the selfChange flag; notices are
 * delivered on the given Handler's thread.
 */
package app.audio2;

import android.database.ContentObserver;
import android.os.Handler;

public class MediaStoreObserver extends ContentObserver {

    // FIELDS
    public final ChangeListener callback;

    // CONSTRUCTOR
    public MediaStoreObserver(AudioViewModel viewModel, Handler handler, ChangeListener callback) {
        super(handler);

        this.callback = callback;

    }

    @Override
    public void onChange(boolean selfChange) {

        this.callback.onChanged(selfChange);

    }
}
