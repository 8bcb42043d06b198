/*
 * A plain holder for one ad picture: its image, its link url and its description text, each read
 * and written through a getter and setter.
 */
package com.garvifen.ca.bean;

/**
 * 广告图片
 */
public class Photo {
	private String image;
	private String url;
	private String describe;

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}
}
