/*
 * Text view that loads its font from app assets when it is constructed. The font path comes from
 * string resources: the bold one when the layout's typeface is bold, the default one otherwise.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import solredor.MobileVoip.trace.Log2;
import solredor.VoipJumper.R;

public class CustomTextView extends TextView {


    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyDefaultFont();
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyDefaultFont();
    }

    private void applyDefaultFont() {
        // Only the plain BOLD style picks the bold font; BOLD_ITALIC or a null typeface gets the
        // default one.
        if (getTypeface() != null && getTypeface().getStyle() == Typeface.BOLD) {
            loadTypeface(getContext().getString(R.string.font_default_bold));
        }
        else {
            loadTypeface(getContext().getString(R.string.font_default));
        }
    }

    public boolean loadTypeface(String assetPath) {
        Typeface tf = null;
        try {
            // A failed load is logged and reported as false, and the view keeps the typeface it
            // already had.
            tf = Typeface.createFromAsset(getContext().getAssets(), assetPath);
        } catch (Exception e) {
            Log2.logDebug("MobileVoip", "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(tf);
        return true;
    }
}
