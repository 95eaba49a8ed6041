/*
 * Part of the host: Robolectric's ShadowViewAnimator keeps its own displayed index, which
 * removeViewAt does not move as a device's ViewAnimator does. This shadow implements nothing, so
 * the real ViewAnimator runs, as on a phone. It is named in src/test/resources/robolectric.properties.
 */
package host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
