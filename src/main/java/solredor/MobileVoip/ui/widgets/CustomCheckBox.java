/*
 * Check box that sets the app's checkbox drawable in every constructor after the superclass has
 * applied the XML attributes, so a button drawable set in a layout is replaced.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import solredor.VoipJumper.R;

public class CustomCheckBox extends CheckBox {

    public CustomCheckBox(Context context) {
        super(context);
        setButtonDrawable(R.drawable.checkbox);
    }

    public CustomCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(R.drawable.checkbox);
    }

    public CustomCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setButtonDrawable(R.drawable.checkbox);
    }
}
