/* Stand-in for the host platform's Environment: values from the "env" lines of the context's data. */
package matrix.db;

public class Environment {
	public static String getValue(Context context, String name) {
		return context.environment.get(name);
	}
}
