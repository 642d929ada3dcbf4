/*
 * Holds a name and up to five file extensions, tests filenames against them, and packs them into
 * one &&-joined string that decoding reads back into ext1 to ext5 in order.
 */
package com.velrelin.yuwei.value;

import android.text.TextUtils;

public class CustomizeInfo {
	public String name;
	public String ext1;
	public String ext2;
	public String ext3;
	public String ext4;
	public String ext5;
	
	private final String separator = "&&";
	
	public boolean hasExt(){
		boolean hasExt = (!TextUtils.isEmpty(ext1)||
				!TextUtils.isEmpty(ext2)||
				!TextUtils.isEmpty(ext3)||
				!TextUtils.isEmpty(ext4)||
				!TextUtils.isEmpty(ext5));
		return hasExt;
	}
	
	public boolean isCompile(String fileName){
		return isCompile(fileName,ext1)||
			isCompile(fileName,ext2)||
			isCompile(fileName,ext3)||
			isCompile(fileName,ext4)||
			isCompile(fileName,ext5);
	}
	
	public boolean isCompile(String fileName,String ext){
		if(TextUtils.isEmpty(ext)){
			return false;
		}
		// Case-insensitive suffix test with no dot required, so ext java matches Main.JAVA and
		// also notjava.
		return fileName.toLowerCase().endsWith(ext.toLowerCase());
	}
	
	public String getExtValue(){
		StringBuffer buffer = new StringBuffer();
		// Empty fields are skipped, so positions compact: with only ext2 set the result is its
		// value followed by &&, and decoding then puts it in ext1.
		buffer.append(TextUtils.isEmpty(ext1) ? "" : ext1 + separator);
		buffer.append(TextUtils.isEmpty(ext2) ? "" : ext2 + separator);
		buffer.append(TextUtils.isEmpty(ext3) ? "" : ext3 + separator);
		buffer.append(TextUtils.isEmpty(ext4) ? "" : ext4 + separator);
		buffer.append(TextUtils.isEmpty(ext5) ? "" : ext5);
		return buffer.toString();
	}
	
	public void decoding(String encoding){
		if(TextUtils.isEmpty(encoding)){
			return;
		}
		// split drops trailing empty pieces, so a trailing && adds no field; fields beyond the
		// parsed count keep their old values, and pieces past the fifth are ignored.
		String[] exts = encoding.split(separator);
		if(exts == null || exts.length <= 0){
			return;
		}
		
		for(int i = 0; i < exts.length; i++){
			switch (i) {
			case 0:
				ext1 = exts[i];
				break;
			case 1:
				ext2 = exts[i];
				break;
			case 2:
				ext3 = exts[i];
				break;
			case 3:
				ext4 = exts[i];
				break;
			case 4:
				ext5 = exts[i];
				break;

			default:
				break;
			}
		}
	}
}
