/*
 * Plain holder for one carousel entry; ImageCycleView reads only the url, passing it to the
 * listener's displayImage, and hands the whole object back when its page is tapped.
 */
package cn.melsavel.ui.sliding;

/**
 * 轮播图的一项: 图片地址和点击后要用的内容
 */
public class ADInfo {
	private String id;
	private String url;
	private String content;
	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
