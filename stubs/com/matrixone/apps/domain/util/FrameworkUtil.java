/* Stand-in for the host platform's FrameworkUtil. */
package com.matrixone.apps.domain.util;

import matrix.util.StringList;

public class FrameworkUtil {
	public static String join(StringList list, String separator) {
		return String.join(separator, list);
	}
}
