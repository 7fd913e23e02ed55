/*
 * ImageView that keeps a listener for a start or end marker. MarkerListener declares no methods,
 * so nothing here calls it.
 */
package com.dranolio.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Start or end marker of the selection. The editor places it through its left margin.
 */
public class MarkerView extends ImageView {
    public MarkerListener listener = null;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    /**
     * Width from the layout params, so it is known while the marker is GONE.
     */
    public int getParamWidth() {
        // getLayoutParams() is null before params are set, and width can hold MATCH_PARENT or
        // WRAP_CONTENT as negative constants.
        return getLayoutParams().width;
    }

    public interface MarkerListener {
    }
}
