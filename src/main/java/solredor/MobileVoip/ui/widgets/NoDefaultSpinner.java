/*
 * Spinner that starts with nothing selected and can show its prompt text in place of an item.
 * setAdapter wraps the given adapter in a dynamic proxy. The proxy's handler answers getView calls
 * for negative positions with a prompt view and forwards every other call to the real adapter.
 * setAdapter then uses reflection to set AdapterView's selected and next-selected positions to -1.
 */
package solredor.MobileVoip.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import solredor.VoipJumper.R;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Extends a spinner to provide a hint to the user
 * Usage:
 *      - set custom adapter
 *      - set Prompt (HintString)
 *      - drawn with viewOrPrompt method
 *      -> returns view with the prompt set. This view is not selectable!
 */
public class NoDefaultSpinner extends Spinner {
    /**
     * Invocation handler behind the proxy. delegate is the caller's adapter, and getViewMethod is
     * the Method compared against each call to spot getView.
     */
    protected class PromptAdapterHandler implements InvocationHandler {
        protected SpinnerAdapter delegate;
        protected Method         getViewMethod;

        protected PromptAdapterHandler(SpinnerAdapter adapter) {
            delegate = adapter;
            try {
                // Looking up the exact getView signature lets invoke recognise getView calls with
                // equals. If the lookup fails, construction throws an unchecked exception.
                getViewMethod = SpinnerAdapter.class.getMethod("getView", int.class, View.class, ViewGroup.class);
            }
            catch(Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // Example: getView(-1, v, p) goes to getViewOrPrompt, while getView(2, v, p),
                // getCount() and every other method reach the delegate unchanged.
                return  (method.equals(getViewMethod) && ((Integer) args[0]) < 0)
                        ?   getViewOrPrompt(((Integer) args[0]), ((View) args[1]), ((ViewGroup) args[2]))
                        :   method.invoke(delegate, args);
            }
            catch(InvocationTargetException e) {
                // Rethrows the delegate's own exception instead of the reflection wrapper, so
                // callers see what the unwrapped adapter would have thrown.
                throw e.getTargetException();
            }
            catch(Exception e) {
                throw new RuntimeException(e);
            }
        }

        protected View getViewOrPrompt(int position, View convertView, ViewGroup parent) {
            if (position < 0) {
                // A new prompt view is inflated each time and convertView is not reused. The
                // prompt text comes from the spinner's getPrompt().
                TextView textView = (TextView) (((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                        inflate(R.layout.dropdown_item, parent, false));
                textView.setText(getPrompt());
                return textView;
            }
            else {
                return delegate.getView(position, convertView, parent);
            }
        }
    }

    private Context context;

    public NoDefaultSpinner(Context context) {
        super(context);
        this.context = context;
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public void setAdapter(SpinnerAdapter orig) {
        super.setAdapter(wrapAdapter(orig));
        try {
            // These AdapterView methods are not public, so they are reached by reflection. Setting
            // both positions to -1 after super.setAdapter overrides whatever selection it applied.
            Method method = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            method.setAccessible(true);
            method.invoke(this, -1);

            method = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            method.setAccessible(true);
            method.invoke(this, -1);
        }
        catch(Exception e) {
            // Any reflection failure, such as these methods being absent on a platform, is
            // rethrown unchecked from setAdapter.
            throw new RuntimeException(e);
        }
    }

    protected SpinnerAdapter wrapAdapter(SpinnerAdapter adapter) {

        // orig must be non-null, because its class loader is read. The proxy implements only
        // SpinnerAdapter, so other interfaces of the original adapter are not reachable through
        // it.
        return (SpinnerAdapter) Proxy.newProxyInstance(
                adapter.getClass().getClassLoader(),
                new Class[] {SpinnerAdapter.class},
                new PromptAdapterHandler(adapter)
        );
    }
}
