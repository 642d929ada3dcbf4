/*
 * Holds a product's type, version, hardwareVersion and sn; the product_info table stores type and
 * version, plus a firmware_url column with no field here.
 */
package com.velrelin.yuwei.model;

public class ProductInfo {

	public static final String TABLE_NAME = "product_info";
	public static final String TABLE_SQL = "CREATE TABLE "+TABLE_NAME+"(id integer PRIMARY KEY AUTOINCREMENT, product_type char, version char, firmware_url char)";

	public ProductInfo() {};
	/**
	 * The two-argument form leaves hardwareVersion and sn null.
	 */
	public ProductInfo(String type,String version) {
		this.type = type;
		this.version = version;
	}
	public ProductInfo(String type,String version, String hardwareVersion, String sn) {
		this.type = type;
		this.version = version;
		this.hardwareVersion = hardwareVersion;
		this.sn = sn;
	}
	public String type;
	public String version;
	public String hardwareVersion;
	public String sn;

}
