/*
 * An ImageView that can cap its space to a fraction of a chosen ancestor's size, then size itself
 * to keep the drawable's aspect ratio. The constructor reads a fitMode bit set, an ancestor id and
 * two ratios from XML attributes. onMeasure first shrinks the padding-free width and height to
 * that ancestor's size times the ratios. It then scales the drawable's intrinsic size to fit the
 * width, the height or both, and hands EXACTLY specs to ImageView.onMeasure. With no drawable, no
 * fit flag or no positive intrinsic size, the incoming specs pass through unchanged.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int options;
        
        TypedArray a = context.obtainStyledAttributes(attrs, 
        		R.styleable.AspectRatioImageView, defStyle, 0);
        	
        // Attribute indices within the AspectRatioImageView styleable
        options = a.getInt(R.styleable.AspectRatioImageView_fitMode, 0x00000000);
        // fitMode is a bit set: 1 fits width, 2 fits height and 3 sets both. The default 0 sets
        // neither, so onMeasure passes the specs through.
        fitWidth = (options & 0x00000001) == 0x00000001;
        fitHeight = (options & 0x00000002) == 0x00000002;
        // -1 means no ancestor is used; onMeasure also skips the ancestor cap when both ratios
        // stay at their default 1.0.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray is recycled only after every attribute has been copied into the final
        // fields.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizPadding = getPaddingLeft() + getPaddingRight();
        int vertPadding = getPaddingTop() + getPaddingBottom();
        double measuredWidthSize = MeasureSpec.getSize(widthMeasureSpec) - horizPadding;
        double measuredHeightSize = MeasureSpec.getSize(heightMeasureSpec) - vertPadding;
        
        // The ancestor cap runs only when an id is set and at least one ratio differs from 1.0.
        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parentView = getParent() instanceof View ? (View) getParent() : null;
        	// Walks up the parent chain to the first view whose id matches. It ends with null when
        	// none matches or when a parent that is not a View, such as the view root, is reached.
        	while (parentView != null) {
        		if (parentView.getId() == parentViewId) {
        			break;
        		} else {
        			parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
        		}
        	}
        	
        	if (parentView != null) {
            	
            	ViewGroup.LayoutParams params = parentView.getLayoutParams();
            	
            	if (params != null) {
                	double size = 0;
                	
                	// An explicit positive layout width wins. MATCH_PARENT (-1) and WRAP_CONTENT
                	// (-2) are not positive, so the ancestor's last measured width is used
                	// instead.
                	if (params.width > 0) {
                		size = params.width;
                	} else {
                		size = parentView.getMeasuredWidth();
                	}
                	
                	// Example: ancestor width 1000, widthRatio 0.5 and 20 px horizontal padding
                	// give 1000 * 0.5 - 20 = 480 px of content width.
                	double horizConstrained = size * widthRatio - horizPadding;
                	
                	if (params.height > 0) {
                		size = params.height;
                	} else {
                		size = parentView.getMeasuredHeight();
                	}
                	
                	double vertConstrained = size * heightRatio  - vertPadding;
                	
                	// Caps only ever lower the size. A cap that is not positive, as when the
                	// ancestor has not been measured yet, is ignored.
                	if (horizConstrained > 0 && measuredWidthSize > horizConstrained) {
                		measuredWidthSize = horizConstrained;
                	}

                	if (vertConstrained > 0 && measuredHeightSize > vertConstrained) {
                		measuredHeightSize = vertConstrained;
                	}
            	}
        	}
        }

        Drawable d = getDrawable();
        
        if (d != null) {
            if (fitWidth && fitHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                
                if (w > 0 && h > 0) {
                	// r is the smaller scale factor, so the image fits both bounds. Example:
                	// 400x300 of space and a 200x100 drawable give r = min(2, 3) = 2, so the
                	// content is 400x200 plus padding.
                	double r = Math.min(Math.abs(measuredWidthSize / w), Math.abs(measuredHeightSize / h));
                    
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(w * r + 0.5) + horizPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(h * r + 0.5) + vertPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double w = d.getIntrinsicWidth();
                
                if (w > 0) {
                	double h = d.getIntrinsicHeight();
                    
                    // Width keeps the incoming spec and height follows the ratio. Example: 400 px
                    // of width and a 200x100 drawable give (400 * 100) / 200 = 200 px plus
                    // vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int)((measuredWidthSize * h) / w + 0.5) + vertPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
            	double h = d.getIntrinsicHeight();
                
                if (h > 0) {
                    double w = d.getIntrinsicWidth();
                    
                    // Mirror of the fit-width case: height keeps its spec and width becomes height
                    // * w / h plus horizontal padding.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)((measuredHeightSize * w) / h + 0.5) + horizPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
