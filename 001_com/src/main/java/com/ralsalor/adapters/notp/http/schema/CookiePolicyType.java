package com.ralsalor.adapters.notp.http.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The rules by which the adapter's HTTP client keeps cookies.
 */
@XmlType(name = "CookiePolicyType")
@XmlEnum
public enum CookiePolicyType {
	IGNORE_COOKIES, NETSCAPE, RFC_2965, RFC_2109, BEST_MATCH, BROWSER_COMPATIBILITY
}
