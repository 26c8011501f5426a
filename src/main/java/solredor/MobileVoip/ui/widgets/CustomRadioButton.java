/*
 * Radio button that sets the app's radiobutton drawable in every constructor after the superclass
 * has applied the XML attributes, so a button drawable set in a layout is replaced.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import solredor.VoipJumper.R;

public class CustomRadioButton extends RadioButton {

    public CustomRadioButton(Context context) {
        super(context);
        setButtonDrawable(R.drawable.radiobutton);
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(R.drawable.radiobutton);
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setButtonDrawable(R.drawable.radiobutton);
    }
}
