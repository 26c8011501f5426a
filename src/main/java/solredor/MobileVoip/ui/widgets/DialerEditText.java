/*
 * Edit text that, when placed directly inside a HorizontalScrollView, reports the scroll view's
 * measured width as its own. It keeps the height measured for its text, so it is as wide as the
 * scroll view rather than its text.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

public class DialerEditText extends EditText {
    public DialerEditText(Context context) {
        super(context);
    }

    public DialerEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DialerEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DialerEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass pass must run first, because it sets the height reused below and the
        // width kept under any other parent.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View parent = (View) getParent();

        int newWith = getMeasuredWidth();

        if (parent != null) {
            if (parent instanceof HorizontalScrollView) {
                // This replaces the text-based width even when the text is wider than the scroll
                // view.
                newWith = parent.getMeasuredWidth();
            }
        }

        // The height is the one measured for the text.
        setMeasuredDimension(newWith, getMeasuredHeight());
    }
}
