package solredor.MobileVoip.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * This custom DrawerLayout provides the functionality to notify the base activity
 * when the keyboard is shown or hidden.
 * This is done by measuring the layout's bottom line and comparing it with the total window height.
 *
 */
public class KeyboardDrawerLayout extends DrawerLayout {

    /**
     * Reused on every measure to avoid allocating during layout.
     */
    private DisplayMetrics displayMetrics = new DisplayMetrics();  // recycle for measuring in onMeasure()
    private Rect visibleFrame = new Rect();
    private boolean keyboardShown;

    public KeyboardDrawerLayout(Context context) {
        super(context);
        // Only this constructor sets the initial state; the others start with keyboardShown false.
        keyboardShown = isKeyboardVisible();
    }

    public KeyboardDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        boolean showing = isKeyboardVisible();

        // The activity is notified only when visibility changes, not on every measure pass.
        if (showing != keyboardShown) {
            keyboardShown = showing;
            ((BaseActivity) getContext()).notifyKeyboardVisibilityChanged(keyboardShown);
        }
    }

    private boolean isKeyboardVisible() {
        try {
            Activity activity = (Activity) getContext();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

            // The keyboard counts as shown when the visible frame ends more than 128 px above the
            // screen bottom. Height 1920 with bottom 1200 gives 720, so it is shown.
            int limit = 128;
            // A bottom of 0 means no visible frame has been reported yet, so this returns false.
            return visibleFrame.bottom > 0 && (displayMetrics.heightPixels - visibleFrame.bottom) > limit;
        } catch (ClassCastException ex) {
            // A context that is not an Activity counts as keyboard hidden.
            return false;
        }
    }
}
