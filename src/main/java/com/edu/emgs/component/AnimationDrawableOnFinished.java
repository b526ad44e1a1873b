package com.edu.emgs.component;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * An AnimationDrawable with the frames of another one that calls onAnimationFinish() once, when
 * the last frame has been shown for its duration.
 */
public abstract class AnimationDrawableOnFinished extends AnimationDrawable {

    private boolean started, finished;

    public AnimationDrawableOnFinished(AnimationDrawable source) {
        for (int i = 0; i < source.getNumberOfFrames(); i++) {
            addFrame(source.getFrame(i), source.getDuration(i));
        }
        setOneShot(source.isOneShot());
    }

    @Override
    public void start() {
        started = true;
        super.start();
    }

    @Override
    public boolean selectDrawable(int index) {
        boolean changed = super.selectDrawable(index);
        // Frames added in the constructor select frame 0 too; only frames shown after start count.
        if (started && !finished && index == getNumberOfFrames() - 1) {
            finished = true;
            new Handler(Looper.getMainLooper()).postDelayed(this::onAnimationFinish, getDuration(index));
        }
        return changed;
    }

    /** Called once, after the last frame has been shown. */
    public abstract void onAnimationFinish();
}
