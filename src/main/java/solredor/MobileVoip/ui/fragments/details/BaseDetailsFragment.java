/*
 * Empty abstract layer between BaseFragment and the detail fragments.
 */
package solredor.MobileVoip.ui.fragments.details;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

public abstract class BaseDetailsFragment extends BaseFragment {

}
