/*
 * Part of the host (the device) under Robolectric, not of the app: Robolectric has no system
 * context, so on SDK 35 LocalActivityManager.startActivity (MainActivity's and ProductActivity's
 * tabs) fails in SdkSandboxActivityAuthority. On a device no intent of this app is an SDK
 * sandbox activity intent; this shadow answers so. Named in robolectric.properties.
 */
package com.telvodor.taobaoshow.stubs;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Always false; the platform method inspects the intent.
		return false;
	}
}
