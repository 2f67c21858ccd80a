package com.telvinix.purchase.tstore.helper;

import com.telvinix.purchase.tstore.pdu.CommandRequest;

/**
 * Builds the JSON commands sent to the T store.
 */
public class CommandBuilder {

	public String requestProductInfo(String appId) {
		return ConverterFactory.getConverter().toJson(CommandRequest.makeRequest(
				"request_product_info", CommandRequest.Parameter.makeParam(appId)));
	}

	public String changeProductProperties(String appId, String action, String sku) {
		return ConverterFactory.getConverter().toJson(CommandRequest.makeRequest(
				"change_product_properties", CommandRequest.Parameter.makeParam(appId, action, new String[] {sku})));
	}
}
