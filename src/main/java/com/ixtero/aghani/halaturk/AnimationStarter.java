package com.ixtero.aghani.halaturk;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

/**
 * Starts an animation on a view if the view is still around and not gone.
 */
final class AnimationStarter implements Runnable {

    /**
     * Held weakly, so a pending runnable does not keep the view alive.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = this.viewRef.get();

        // Skipped when the view is gone from memory, there is no animation, or the view is GONE.
        // INVISIBLE views still animate.
        if (view != null && this.animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(this.animation);
        }
    }
}
