/* Stand-in for the host platform's StringList: a list of String. */
package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;

public class StringList extends ArrayList<String> {
	public StringList() {
	}

	public StringList(String[] values) {
		super(Arrays.asList(values));
	}

	public static StringList asList(String[] values) {
		return new StringList(values);
	}
}
