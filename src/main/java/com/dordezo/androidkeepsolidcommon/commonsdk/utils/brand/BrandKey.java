/*
 * Lists the brand values a provider can supply, and maps each one to the placeholder token that
 * BrandStringResolver searches for in resource strings and replaces with that value.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.brand;

enum BrandKey {
	COMPANY_NAME,
	PRODUCT_NAME,
	SUPPORT_ADDRESS,
	PRIVACY_LINK,
	POLICY_LINK,
	TELL_FRIEND_LINK,
	FAQ_LINK,
	FEEDBACK_ADDRESS,
	DOWNLOADS_LINK,
	APP_WEBSITE_LINK,
	APP_SHARE_LINK;
	
	public String getKey() {
		switch (this) {
		case COMPANY_NAME:
			return "KEY_COMPANY_NAME";
		case PRODUCT_NAME:
			return "KEY_PRODUCT_NAME";
		case SUPPORT_ADDRESS:
			return "KEY_SUPPORT_ADDRESS";
		case PRIVACY_LINK:
			return "KEY_PRIVACY_LINK";
		case POLICY_LINK:
			return "KEY_POLICY_LINK";
		case TELL_FRIEND_LINK:
			// The token ends in the plural "LINKS", so a resource string must spell it exactly
			// that way to be substituted.
			return "KEY_TELL_FRIEND_LINKS";
		case FAQ_LINK:
			return "KEY_FAQ_LINK";
		case DOWNLOADS_LINK:
			return "KEY_DOWNLOADS_LINK";
		case APP_WEBSITE_LINK:
			return "KEY_APP_WEBSITE_LINK";
		case APP_SHARE_LINK:
			return "KEY_APP_SHARE_LINK";
		case FEEDBACK_ADDRESS:
			return "KEY_FEEDBACK_ADDRESS";
		// Every constant has its own case above, so this branch runs only if a constant is added
		// without a matching case.
		default:
			return "";
		}
	}
}
