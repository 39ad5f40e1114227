package com.ralsalor.common.status;

import java.util.ArrayList;
import java.util.List;

/**
 * A status message that also carries the status messages of the steps it sums up.
 */
public class CombineStatusMessage extends StatusMessage {

	private List<StatusMessage> children = new ArrayList<StatusMessage>();

	public List<StatusMessage> getChildren() {
		return children;
	}

	public void setChildren(List<StatusMessage> children) {
		this.children = children;
	}

	public void addChild(StatusMessage child) {
		children.add(child);
	}

	/**
	 * A null list adds nothing.
	 */
	public void addChildren(List<StatusMessage> newChildren) {
		if (newChildren != null) {
			children.addAll(newChildren);
		}
	}

	@Override
	public String toString() {
		return super.toString() + " " + children;
	}
}
