/*
 * Token autocomplete field whose tokens are contact entries. Text the user commits without a match
 * becomes a ContactEntry, and each token is drawn as a text view showing the entry's name.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import solredor.MobileVoip.account.CallDirection;
import com.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipJumper.R;

public class ContactsTextView extends TokenCompleteTextView {
    @Override
    protected Object defaultObject(String completionText) {
        return createContact(completionText);
    }

    @Override
    protected View getViewForObject(Object object) {
        // Every token object arriving here must be a ContactEntry, including those built by
        // defaultObject; any other type fails the cast.
        return createView((CallDirection.ContactEntry)object);
    }

    public ContactsTextView(Context context) {
        super(context);
    }

    public ContactsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected View createView(CallDirection.ContactEntry contactEntry) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing false means the parent only supplies layout params; the view is returned
        // unattached.
        TextView view = (TextView) l.inflate(R.layout.contactslistview_selected, (ViewGroup) getParent(), false);
        view.setText(contactEntry.name);
        return view;
    }

    protected CallDirection.ContactEntry createContact(String completionText) {
        // The typed text fills both of the first two constructor arguments, and the third is null.
        return new CallDirection.ContactEntry(completionText, completionText, null);
    }
}
