package solredor.MobileVoip.ui.widgets.drawer.items;

import android.view.View;

/**
 * One entry of the navigation drawer: the action-bar title (tag), the drawer label, its icon, the
 * fragment it opens (or null) and the listener that does the rest of its work (or null).
 */
public class DrawerItem {

    private String tag;
    private String title;
    private int iconResId;
    private Class<?> fragmentClass;
    private View.OnClickListener listener;

    public DrawerItem(String tag, String title, int iconResId, Class<?> fragmentClass, View.OnClickListener listener) {
        this.tag = tag;
        this.title = title;
        this.iconResId = iconResId;
        this.fragmentClass = fragmentClass;
        this.listener = listener;
    }

    public String getTag() {
        return tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIconResource() {
        return iconResId;
    }

    public void setIconResource(int iconResId) {
        this.iconResId = iconResId;
    }

    public Class<?> getFragmentClass() {
        return fragmentClass;
    }

    public void performClick(View view) {
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
