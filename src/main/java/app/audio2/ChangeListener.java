/*
 * Receives each MediaStore change forwarded by MediaStoreObserver.
 */
package app.audio2;

public interface ChangeListener {
    void onChanged(boolean changed);
}
