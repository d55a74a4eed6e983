package com.dordezo.androidkeepsolidcommon.commonsdk.utils.brand;

/**
 * Holds the brand provider the string resolver reads; the provider is BrandInfo.
 */
public class BrandController {
	private static BrandController instance;

	private final BrandProvider provider;

	private BrandController() {
		provider = new BrandInfo();
	}

	public static synchronized BrandController getInstance() {
		if (instance == null) {
			instance = new BrandController();
		}
		return instance;
	}

	public BrandProvider getProvider() {
		return provider;
	}
}
