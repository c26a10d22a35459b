/*
 * Empty shadow classes carry no @Implementation methods, so calls on TabHost, TabSpec,
 * ActivityGroup and TabActivity run the framework's own code rather than Robolectric's built-in
 * shadow behaviour. Two shadows do add behaviour. The sandbox-authority shadow answers no for
 * every intent. The LocalActivityManager shadow runs the real startActivity and then gives the new
 * child activity's Robolectric shadow the same parent the manager holds, reading that parent
 * through the ManagerReflector.
 */
package com.p2p.viewcam;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: Robolectric's own shadows of the tab host are fakes, these let the framework's
 * real TabHost, TabActivity and LocalActivityManager run (named in robolectric.properties).
 */
@SuppressWarnings("deprecation")
public class TabHostShadows {

	/**
	 * Subclassing ShadowViewGroup keeps the generic view-group shadow features, while every
	 * TabHost method itself runs framework code.
	 */
	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/**
	 * Extending ShadowActivity keeps ordinary activity shadow behaviour for activity groups and,
	 * through the subclass below, tab activities.
	 */
	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	/**
	 * isInAndroidSdk = false lets Robolectric find this class by name even though it is absent
	 * from the public SDK jar.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SandboxAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Returning false means no started intent is treated as a sandbox activity intent.
			return false;
		}
	}

	@Implements(LocalActivityManager.class)
	public static class LocalActivityManagerShadow {
		@RealObject
		LocalActivityManager realObject;

		/**
		 * The real startActivity must run first, because getActivity(id) only finds the child
		 * after it has been started; the child's shadow then gets the manager's mParent as its
		 * parent.
		 */
		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ManagerReflector manager = reflector(ManagerReflector.class, realObject);
			Window window = manager.startActivity(id, intent);
			shadowOf(realObject.getActivity(id)).setParent(manager.getParent());
			return window;
		}
	}

	@ForType(LocalActivityManager.class)
	interface ManagerReflector {
		@Direct
		Window startActivity(String id, Intent intent);

		@Accessor("mParent")
		Activity getParent();
	}
}
