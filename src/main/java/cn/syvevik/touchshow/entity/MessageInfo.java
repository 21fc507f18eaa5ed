/*
 * Holds the latest server message; MessageTask fills each field from the server answer, and a
 * status other than 0 makes it send a broadcast.
 */
package cn.syvevik.touchshow.entity;

/**
 * 服务器提示信息
 * status 0 means no message; type 1 optional update, 2 forced update, 3 emergency stop.
 */
public class MessageInfo {

	private int status;

	private int type;

	private String title;

	private String description;

	private String url;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns the object to the no-message state, status 0, with every text field null.
	 */
	public void clear() {
		status = 0;
		type = 0;
		title = null;
		description = null;
		url = null;
	}
}
