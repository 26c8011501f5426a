package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import solredor.VoipJumper.R;

/**
 * Subclass of ImageView that can change color of the ImageView with states.
 */
public class TintableImageView extends ImageView {

    /**
     * Null means no tint is applied on state changes.
     */
    private ColorStateList tintList;

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0);
        // Index 0 is the first attribute of the TintableImageView styleable; it stays null when
        // unset.
        this.tintList = typedArray.getColorStateList(0);
        if (this.tintList != null) {
            applyTint();
        }
        typedArray.recycle();
    }

    // Only use states that are in this imageViews own states
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Re-tints only for stateful lists; a single-color list is applied once when it is
        // read or set through setColorFilter.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    /**
     * Sets color on image to represent state.
     *
     * @param tint ColorStateList which states correspond to the states on the image
     */
    public void setColorFilter(ColorStateList tint) {
        // The tint must be non-null. It is kept so later state changes re-tint with it.
        this.tintList = tint;
        super.setColorFilter(tint.getColorForState(getDrawableState(), 0));
    }


    /**
     * Updates color of image.
     */
    private void applyTint() {
        // Color 0 is used when no state in the list matches.
        super.setColorFilter(tintList.getColorForState(getDrawableState(), 0));
    }
}
