/*
 * A LinearLayout that can fade itself out and then collapse. The constructor reads a fade duration
 * from the SlidingPanel styleable and loads the fade animation once. hide() reuses that animation,
 * attaching the listener and duration before each start, and the listener sets the panel GONE when
 * the fade ends. Visibility is saved into a SavedState parcel and reapplied on restore, so a panel
 * hidden this way stays hidden after its view state is recreated.
 */
package com.renbebex.dev1;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel);
        // 300 ms is used when the attribute is absent, matching the field default.
        this.animationDuration = a.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
        // Recycling returns the TypedArray to the system after its single read, so it must not be
        // read after this line.
        a.recycle();
        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    // Fades the panel out; animationListener makes it GONE when the fade ends.
    public void hide() {
        // The same Animation instance is restarted on every call, so the listener and duration are
        // set right before startAnimation.
        fadeAnimation.setAnimationListener(animationListener);
        fadeAnimation.setDuration(animationDuration);
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.visibility = getVisibility();
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above; any other Parcelable
        // type throws ClassCastException.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel parcel) {
            super(parcel);
            // Visibility is read after the superclass state, in the same order writeToParcel
            // writes it, so the two methods must stay in step.
            this.visibility = parcel.readInt();
        }

        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.visibility);
        }

    }

    // Hides the panel once the animation has finished
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) {

        }

        public final void onAnimationRepeat(Animation animation) {

        }

        public final void onAnimationEnd(Animation animation) {

            // GONE rather than INVISIBLE, so the panel also stops taking up layout space.
            SlidingPanel.this.setVisibility(View.GONE);
        }
    };

}
