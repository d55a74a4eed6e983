/*
 * Loads a string resource and swaps any brand placeholder tokens in it for values from the current
 * BrandController provider.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.brand;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

public class BrandStringResolver {
	
	public static String getLocalizedString(@NonNull Context context, @StringRes int resourceId) {
		if (context == null)
			return "";
		return localize(context.getString(resourceId));
	}
	
	// Replaces every brand placeholder key found in the source with the configured brand value.
	private static String localize(String source) {
		String localized = source;
		BrandKey keys[] = BrandKey.values();
		for (BrandKey brandKey : keys) {
			// The check runs against the original text, and tokens are handled in enum order, so
			// text such as "Mail KEY_SUPPORT_ADDRESS" becomes "Mail " followed by the provider's
			// support address.
			if (source.contains(brandKey.getKey())) {
				localized = localized.replace(brandKey.getKey(), BrandController.getInstance().getProvider().getValue(brandKey));
			}
		}
		return localized;
	}

}
