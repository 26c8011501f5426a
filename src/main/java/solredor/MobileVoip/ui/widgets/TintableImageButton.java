/*
 * Image button that gives press feedback. On touch down it sets the pressed background color and,
 * unless keepTint is set, a pressed color filter. On release or cancel it returns to a transparent
 * background and clears the filter. Every event is still passed to ImageButton, so click handling
 * works as usual.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import solredor.VoipJumper.R;

public class TintableImageButton extends ImageButton {

    /**
     * Read from the first attribute of the TintableImageButton styleable. Only the attribute
     * constructor reads it, so the one-argument constructor leaves it false.
     */
    boolean keepTint = false;

    public TintableImageButton(Context context) {
        super(context);
    }

    public TintableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TintableImageButton, defStyle, 0);
        keepTint = typedArray.getBoolean(0, false);
        typedArray.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!keepTint) {
                    this.setColorFilter(((ContextCompat.getColor(getContext(), R.color.ButtonPressedTextTint))));
                }
                // setBackgroundColor replaces a non-color background from the layout with a plain
                // color. After the first touch the background is always the pressed color or
                // transparent.
                this.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DialpadPressed));
                return super.onTouchEvent(motionEvent);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!keepTint) {
                    // This removes any color filter on the view, including one set before the
                    // touch. With keepTint, the existing filter stays through the whole press.
                    this.clearColorFilter();
                }
                this.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
                return super.onTouchEvent(motionEvent);
            default:
                return super.onTouchEvent(motionEvent);
        }
    }

}
