package com.telvinix.purchase.tstore.pdu;

import java.util.List;

/**
 * The T store's answer to a request, named as its JSON names it.
 */
public class Response {

	public Result result;

	public static class Result {
		public String code;
		public List<Product> product;
	}

	public static class Product {
		public String id;
		public String name;
		public String type;
		public String kind;
		public int validity;
		public double price;
		public String startDate;
		public String endDate;
		public boolean purchasability;
		public String status;
	}
}
