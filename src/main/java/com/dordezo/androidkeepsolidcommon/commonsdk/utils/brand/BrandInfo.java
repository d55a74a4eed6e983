/*
 * Concrete BrandProvider that returns a fixed company name, product name and support address, and
 * returns null for every link and for the feedback address.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.brand;

public class BrandInfo extends BrandProvider{
	public BrandInfo() {
		super();
	}
	@Override
	public String getCompanyName() {
		return "Example Corp";
	}

	@Override
	public String getProductName() {
		return "Sample Tunnel";
	}

	@Override
	public String getSupportAddress() {
		return "support@examplecorp.example";
	}

	@Override
	public String getPrivacyLink() {
		// Null is returned rather than a link, so any caller that reads this or the other
		// null-returning getters must handle a missing value.
		return null;
	}

	@Override
	public String getPolicyLink() {
		return null;
	}

	@Override
	public String getTellFriendLink() {
		return null;
	}

	@Override
	public String getFaqLink() {
		return null;
	}

	@Override
	public String getFeedbackAddress() {
		return null;
	}

	@Override
	public String getDownloadsLink() {
		return null;
	}

	@Override
	public String getAppWebsiteLink() {
		return null;
	}

	@Override
	public String getAppShareLink() {
		return null;
	}

}
