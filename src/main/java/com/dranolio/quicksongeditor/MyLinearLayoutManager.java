/*
 * Turns off predictive item animations for the song lists, so a replaced list lays out only its
 * new rows.
 */
package com.dranolio.quicksongeditor;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager of the song lists, without predictive item animations, so a list replaced
 * while rows animate is laid out from the new list only.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {

    public MyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * With false, the RecyclerView skips its pre-layout pass for disappearing rows.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
