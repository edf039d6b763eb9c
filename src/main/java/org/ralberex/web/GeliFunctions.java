package org.ralberex.web;

import org.springframework.web.util.HtmlUtils;

public class GeliFunctions {
	/** The validateAll text as one HTML message: escaped, lines joined by <br/>. */
	public static String fmtValidateErrorMessage(String error) {
		return HtmlUtils.htmlEscape(error).replace("\n", "<br/>");
	}
}
