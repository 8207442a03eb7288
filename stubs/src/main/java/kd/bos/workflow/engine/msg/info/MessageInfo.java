// Stand-in for the host platform's MessageInfo: a message for the message center, as the sender fills it in.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {
	private String type;
	private String tag;
	private String title;
	private String content;
	private List<Long> userIds;

	public MessageInfo() {
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUserIds(List<Long> userIds) {
		this.userIds = userIds;
	}

	public String getContent() {
		return content;
	}

	public String getTag() {
		return tag;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public List<Long> getUserIds() {
		return userIds;
	}
}
