/*
 * Stand-in for the host's part when a trigger fires: loads the data file into a new Context, loads the
 * class <program>_mxJPO by name, constructs it with (Context, String[]) and calls the method with
 * (Context, String[]), the history text as args[0].
 */
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import matrix.db.Context;

public class RunProgram {
	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: RunProgram <data file> <program> <method> <history file>");
			System.exit(2);
		}
		Context context = new Context(args[0]);
		String history = Files.readString(Path.of(args[3]));
		Class<?> program = Class.forName(args[1] + "_mxJPO");
		Object instance = program.getConstructor(Context.class, String[].class).newInstance(context, new String[0]);
		Method method = program.getMethod(args[2], Context.class, String[].class);
		method.invoke(instance, context, new String[] {history});
	}
}
