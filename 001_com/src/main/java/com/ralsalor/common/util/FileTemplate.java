package com.ralsalor.common.util;

/**
 * The text of a page template whose tokens, written ${name}, are replaced by values.
 */
public class FileTemplate {

	private String content;

	public FileTemplate(String content) {
		this.content = content;
	}

	public void replaceToken(String name, String value) {
		content = content.replace("${" + name + "}", value);
	}

	public String getContent() {
		return content;
	}
}
