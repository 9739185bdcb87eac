/*
 * Stand-in for the host platform's Context, not the platform itself: a session on the data of one
 * plain data file (see README), with its own transaction. Jobs recorded in a transaction stand once
 * it commits; frame contexts share the data and the jobs that stand.
 */
package matrix.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;

public class Context {
	/** type name to its parent type */
	public final Map<String, String> types;
	/** object id and physical id to the object's selectables: id, type, name, physicalid, attribute[NAME] */
	public final Map<String, Map<String, String>> objects;
	/** relationship, from object id, to object id */
	public final List<String[]> links;
	/** family model's physical id to its members' physical ids */
	public final Map<String, List<String>> families;
	public final Map<String, String> environment;
	public final Map<String, String> pages;
	/** the jobs that stand */
	public final List<Map<String, Object>> jobs;
	public final Map<String, String> rpeValues = new HashMap<>();
	private final List<Map<String, Object>> pending = new ArrayList<>();
	private boolean transactionActive = false;
	private boolean closed = false;

	public Context(String dataFile) throws IOException {
		this(new HashMap<>(), new HashMap<>(), new ArrayList<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), Collections.synchronizedList(new ArrayList<>()));
		String page = null;
		StringBuilder content = new StringBuilder();
		for (String line : Files.readAllLines(Path.of(dataFile))) {
			String[] w = line.trim().split("\\s+");
			if (page != null) {
				if (!"endpage".equals(w[0]))
					content.append(line).append('\n');
				else {
					pages.put(page, content.toString());
					page = null;
				}
				continue;
			}
			switch (w[0]) {
			case "type": types.put(w[1], w.length > 2 ? w[2] : null); break;
			case "object":
				Map<String, String> object = new HashMap<>(Map.of("id", w[1], "type", w[2], "name", w[3], "physicalid", w[4]));
				objects.put(w[1], object);
				objects.put(w[4], object);
				break;
			case "attribute": objects.get(w[1]).put("attribute[" + w[2] + "]", rest(line, 3)); break;
			case "link": links.add(new String[] {w[1], w[2], w[3]}); break;
			case "family": families.put(w[1], List.of(w).subList(2, w.length)); break;
			case "env": environment.put(w[1], rest(line, 2)); break;
			case "page": page = w[1]; content.setLength(0); break;
			}
		}
	}

	private Context(Map<String, String> types, Map<String, Map<String, String>> objects, List<String[]> links,
			Map<String, List<String>> families, Map<String, String> environment, Map<String, String> pages, List<Map<String, Object>> jobs) {
		this.types = types;
		this.objects = objects;
		this.links = links;
		this.families = families;
		this.environment = environment;
		this.pages = pages;
		this.jobs = jobs;
	}

	private static String rest(String line, int words) {
		String[] w = line.trim().split("\\s+", words + 1);
		return w.length > words ? w[words] : "";
	}

	public Context getFrameContext(String name) {
		return new Context(types, objects, links, families, environment, pages, jobs);
	}

	/** The selectables of an object, by id or physical id. */
	public Map<String, String> object(String id) throws MatrixException {
		if (closed)
			throw new MatrixException("Context is shut down");
		if (!objects.containsKey(id))
			throw new MatrixException("No business object " + id);
		return objects.get(id);
	}

	public boolean isTransactionActive() {
		return transactionActive;
	}

	public void start(boolean update, boolean historyOff, boolean triggersOff) throws MatrixException {
		if (closed || transactionActive)
			throw new MatrixException(closed ? "Context is shut down" : "Transaction already active");
		transactionActive = true;
	}

	/** Records a job in the current transaction. */
	public void record(Map<String, Object> job) throws MatrixException {
		if (!transactionActive)
			throw new MatrixException("No transaction active");
		pending.add(job);
	}

	public void commit() throws MatrixException {
		if (!transactionActive)
			throw new MatrixException("No transaction active");
		for (Map<String, Object> job : pending)
			System.out.println("Created derived format job: " + job);
		jobs.addAll(pending);
		abort();
	}

	public void abort() {
		pending.clear();
		transactionActive = false;
	}

	public void shutdown() {
		abort();
		closed = true;
	}
}
