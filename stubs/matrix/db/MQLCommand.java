/*
 * Stand-in for the host platform's MQLCommand: runs only "print page NAME select content dump;",
 * answering the page's content from the context's data.
 */
package matrix.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MQLCommand {
	private static final Pattern PRINT_PAGE = Pattern.compile("print page (\\S+) select content dump;");
	private String result = "";
	private String error = "";

	public boolean executeCommand(Context context, String command, String[] args) {
		for (int i = args.length; i > 0; i--)
			command = command.replace("$" + i, args[i - 1]);
		Matcher m = PRINT_PAGE.matcher(command.trim());
		result = "";
		error = "";
		if (!m.matches())
			error = "Unsupported command: " + command;
		else if (!context.pages.containsKey(m.group(1)))
			error = "Page '" + m.group(1) + "' does not exist";
		else
			result = context.pages.get(m.group(1));
		return error.isEmpty();
	}

	public String getResult() {
		return result;
	}

	public String getError() {
		return error;
	}
}
