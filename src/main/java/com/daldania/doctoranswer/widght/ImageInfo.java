package com.daldania.doctoranswer.widght;

import java.io.Serializable;

/**
 * 看大图时传递的一张图片：序号与地址
 */
public class ImageInfo implements Serializable {

	private int id;
	private String url;

	public ImageInfo(int id, String url) {
		this.id = id;
		this.url = url;
	}

	public String getUrl() {
		return url;
	}
}
