/*
 * An ImageView that tints its image by applying a ColorStateList as a color filter. The list is
 * read from the tint attribute at construction, and the color matching the current drawable state
 * is applied. It is re-applied whenever that state changes, if the list is stateful. setTint
 * replaces the list and blend mode at runtime, and clears the filter when the list is null.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tint;

    /**
     * SRC_IN keeps the image's alpha shape and replaces its colors with the tint color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (this.tint != null) {
            // Picks the color for the current drawable state, such as pressed, and falls back to 0
            // (transparent) when no state in the list matches.
            int color = this.tint.getColorForState(this.getDrawableState(), 0);
            this.setColorFilter(color, this.tintMode);
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // A Resources.NotFoundException raised while resolving the tint is swallowed, leaving the
        // view untinted.
        try {
            if (context != null) {
                TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                        R.styleable.TintableImageView, defStyleAttr, 0);

                // A resource reference is resolved through AppCompatResources so color lists that
                // use theme attributes load on older APIs; otherwise the attribute is read as an
                // inline color.
                int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);

                if (tintId != 0) {
                    this.tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId);
                } else {
                    this.tint = a.getColorStateList(R.styleable.TintableImageView_tint);
                }

                a.recycle();

                this.applyTint();
            }
        } catch (Resources.NotFoundException ex) {
        }
    }

    public final void setTint(ColorStateList tintColor, PorterDuff.Mode mode) {
        this.tint = tintColor;
        this.tintMode = mode;
        if (tint != null) {
            // Sets the filter through super and invalidates, so the new tint is drawn immediately.
            super.setColorFilter(tint.getColorForState(this.getDrawableState(), 0), tintMode);
            this.invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists need re-applying; a single-color list yields the same color in every
        // state.
        if (this.tint != null && this.tint.isStateful()) {
            this.applyTint();
        }
    }
}
