package com.telvinix.purchase.tstore.helper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.telvinix.purchase.tstore.pdu.CommandRequest;
import com.telvinix.purchase.tstore.pdu.Response;

/**
 * Converts the T store's requests to JSON and its answers from JSON.
 */
public final class ConverterFactory {

	private static final Converter sConverter = new Converter();

	private ConverterFactory() {
	}

	public static Converter getConverter() {
		return sConverter;
	}

	public static final class Converter {

		private final Gson mGson = new Gson();

		private Converter() {
		}

		/** The response, or null for text that is not one. */
		public Response fromJson(String json) {
			try {
				Response response = mGson.fromJson(json, Response.class);
				return response == null || response.result == null ? null : response;
			} catch (JsonParseException e) {
				return null;
			}
		}

		public String toJson(CommandRequest request) {
			return mGson.toJson(request);
		}
	}
}
