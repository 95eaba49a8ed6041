/*
 * Part of the host: Robolectric's own shadows turn TabActivity, TabHost and TabSpec into fakes
 * (getTabHost() hands back a new, empty TabHost instead of the one in the layout). These shadows
 * implement nothing, so a device's real tab classes run, as they would on a phone. They are named
 * in src/test/resources/robolectric.properties.
 */
package host;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

public class RealTabs {

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
