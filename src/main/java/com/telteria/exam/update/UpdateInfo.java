/*
 * Serializable update record carried in an intent extra: download url, description, version, MD5
 * and an auto-check flag.
 */
package com.telteria.exam.update;

import java.io.Serializable;

public class UpdateInfo implements Serializable {

	private static final long serialVersionUID = 8161139491812661972L;
	
	public String url;
	public String description;
	public String version;
	public String md5;
	
	public boolean isAutoCheck;
}
