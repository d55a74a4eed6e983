/*
 * Abstract source of brand strings: a subclass implements one getter per value, and getValue maps
 * a BrandKey to the matching getter.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.brand;

/**
 * Source of the brand values that replace the placeholders in string resources.
 */
public abstract class BrandProvider {

	public BrandProvider() {
	}

	public abstract String getCompanyName();

	public abstract String getProductName();

	public abstract String getSupportAddress();

	public abstract String getPrivacyLink();

	public abstract String getPolicyLink();

	public abstract String getTellFriendLink();

	public abstract String getFaqLink();

	public abstract String getFeedbackAddress();

	public abstract String getDownloadsLink();

	public abstract String getAppWebsiteLink();

	public abstract String getAppShareLink();

	/**
	 * Returns the value for the key. A value the brand leaves unset (null) is returned as "".
	 */
	public String getValue(BrandKey key) {
		String value;
		// Switching on a null key throws NullPointerException before any getter runs.
		switch (key) {
		case COMPANY_NAME:
			value = getCompanyName();
			break;
		case PRODUCT_NAME:
			value = getProductName();
			break;
		case SUPPORT_ADDRESS:
			value = getSupportAddress();
			break;
		case PRIVACY_LINK:
			value = getPrivacyLink();
			break;
		case POLICY_LINK:
			value = getPolicyLink();
			break;
		case TELL_FRIEND_LINK:
			value = getTellFriendLink();
			break;
		case FAQ_LINK:
			value = getFaqLink();
			break;
		case FEEDBACK_ADDRESS:
			value = getFeedbackAddress();
			break;
		case DOWNLOADS_LINK:
			value = getDownloadsLink();
			break;
		case APP_WEBSITE_LINK:
			value = getAppWebsiteLink();
			break;
		case APP_SHARE_LINK:
			value = getAppShareLink();
			break;
		// A key without a case here falls through to the empty result below.
		default:
			value = null;
		}
		// Null becomes "" so a placeholder replacement never receives null, while a getter's own
		// empty string passes through unchanged.
		return value == null ? "" : value;
	}
}
