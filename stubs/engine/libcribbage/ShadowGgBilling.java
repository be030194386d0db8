/*
 * Stand-in for the native method of GgBilling (see Engine).
 */
package libcribbage;

import com.zalnezo.common.billing.GgBilling;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GgBilling.class)
public class ShadowGgBilling {
	@RealObject private GgBilling mBilling;

	@Implementation
	protected void nativeInit()
	{
		Engine.billing = mBilling;
		Engine.record("GgBilling.nativeInit");
	}
}
