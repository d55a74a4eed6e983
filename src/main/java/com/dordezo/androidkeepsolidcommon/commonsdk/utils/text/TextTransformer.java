/*
 * Pairs a string-to-string encode conversion with a matching decode conversion.
 */
package com.dordezo.androidkeepsolidcommon.commonsdk.utils.text;

public interface TextTransformer {
	String encode(String content);
	String decode(String content);
}
