/* Stand-in for the host platform's PropertyUtil: global RPE values kept for the context's session. */
package com.matrixone.apps.domain.util;

import matrix.db.Context;

public class PropertyUtil {
	public static void setGlobalRPEValue(Context context, String name, String value) {
		context.rpeValues.put(name, value);
	}
}
