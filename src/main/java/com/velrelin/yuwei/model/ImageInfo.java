/*
 * Plain holder that pairs a name with a path, both set by the constructor.
 */
package com.velrelin.yuwei.model;

public class ImageInfo {

	public String name;
	public String path;
	
	public ImageInfo(String name,String path) {
		this.name = name;
		this.path = path;
	}
}
