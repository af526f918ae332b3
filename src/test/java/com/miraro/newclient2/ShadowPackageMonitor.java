/*
 * Robolectric shadow whose register and unregister do nothing, so a PackageMonitor set up by
 * framework widgets never reaches the package manager and never hears of package changes.
 */
package com.miraro.newclient2;

import android.content.Context;
import android.os.Handler;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric 4.18.1 has no IPackageManager.registerPackageMonitorCallback, which the framework's
 * ShareActionProvider reaches through PackageMonitor: on this host, registering is a no-op. */
@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
public class ShadowPackageMonitor {

	@Implementation
	protected void register(Context context, UserHandle user, Handler handler) {
	}

	@Implementation
	protected void unregister() {
	}
}
