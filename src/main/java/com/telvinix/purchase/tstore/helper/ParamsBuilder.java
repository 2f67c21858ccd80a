package com.telvinix.purchase.tstore.helper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the payment request's "key=value&..." string; null values are left out.
 */
public class ParamsBuilder {

	private final Map<String, String> mParams = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		mParams.put(key, value);
	}

	public String build() {
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> entry : mParams.entrySet()) {
			if (entry.getValue() != null) {
				if (result.length() > 0) {
					result.append('&');
				}
				result.append(entry.getKey()).append('=').append(entry.getValue());
			}
		}
		return result.toString();
	}
}
