/*
 * Each test writes TYPES and its own object, page, link, family and env lines to a temporary file,
 * then loads that file as a Context. It gives history blocks to DOJobCreationRunnable and checks
 * the jobs that stand afterwards. Most tests go through run, which reduces the jobs to sorted
 * "title>target" strings. Tests that need the full job values, or the runnable's run(), build the
 * Context themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import matrix.db.Context;
import matrix.util.MatrixException;

/** The rules the trigger's jobs rest on, run as the ODT mode runs them: DOJobCreationRunnable on a stand-in context. */
public class DOJobCreationRunnableTest {
	/**
	 * Parent types, so isKindOf walks VPMReference up to PLMCoreReference and both rep types up to
	 * PLMCoreRepReference.
	 */
	static final String TYPES = "type PLMCoreReference\ntype PLMCoreRepReference\ntype VPMReference PLMCoreReference\n"
			+ "type VPMRepReference PLMCoreRepReference\ntype XCADModelRepReference PLMCoreRepReference\n";
	/**
	 * Lines read EVENT|ORIGIN|EXTENSION=TARGETS; an object without V_CADFileOrigin is expected to
	 * match the 3DEXPERIENCE keys.
	 */
	static final String PAGE = "page DerivedOutputFormatGeneration\nPROMOTE.FROZEN|CATIAV5|CATPART=STEP\nCHECKIN|3DEXPERIENCE|CATPART=CGR\nendpage\n";
	/**
	 * Format 1, version 1; its fifth and sixth fields, CATPart and f, are the extension and
	 * filename, and titles such as f_N1 join f with the object's name.
	 */
	static final String SD = "SDv1(1,'Native','CATPart','w','CATPart','f')";
	static final String CHECKIN = "checkin - user: u  time: 11/13/2009 10:30:02 AM  file: a.CATPart";
	static final String PROMOTE = "promote - user: u  time: 11/13/2009 10:33:12 AM  state: ";

	/**
	 * Each call yields a new Context with its own jobs list, so the jobs of one run never count in
	 * the next.
	 */
	static Context context(String data) throws IOException {
		Path file = Files.createTempFile("data", ".txt");
		file.toFile().deleteOnExit();
		Files.writeString(file, TYPES + data);
		return new Context(file.toString());
	}

	/** An object of the type, with its name as V_Name, the descriptor and, unless null, the origin. */
	static String object(String id, String type, String descriptor, String origin) {
		// The physical id is pid-<id>, as the expected modelIdentifier and family values show; a
		// null descriptor leaves no StreamDescriptors attribute at all.
		return "object " + id + " " + type + " N" + id + " pid-" + id + "\nattribute " + id + " PLMEntity.V_Name N" + id + "\n"
				+ (descriptor == null ? "" : "attribute " + id + " StreamDescriptors " + descriptor + "\n")
				+ (origin == null ? "" : "attribute " + id + " XCADRepExtension.V_CADFileOrigin " + origin + "\n");
	}

	static String block(String id, String kind, String events) {
		return "id=" + id + " type=" + kind + " triggerName=T history=" + events + "\n";
	}

	/** "title>target" of each job that stands, sorted. */
	static List<String> jobs(Context context) {
		// Only committed jobs are in context.jobs, so jobs still pending in an open transaction
		// are not listed.
		return context.jobs.stream().map(job -> job.get("title") + ">" + job.get("target")).sorted().collect(Collectors.toList());
	}

	/**
	 * The constructor gets null and the history goes to CreateTransactionJob instead, whose jobs
	 * are read right after it returns.
	 */
	static List<String> run(String data, String history) throws Exception {
		Context context = context(data);
		new DOJobCreationRunnable(context, null).CreateTransactionJob(context, new String[] {history});
		return jobs(context);
	}

	@Test
	public void historyGivesCheckinAndUppercasedPromoteStatePerBusinessObject() throws Exception {
		String data = PAGE + object("1", "VPMRepReference", SD, null) + object("2", "VPMRepReference", SD, "CATIAV5")
				+ object("3", "VPMRepReference", SD, null) + object("4", "VPMRepReference", SD, "CATIAV5");
		// Expected: block 1 gives CGR, block 2 gives STEP though its state is lowercase, block 3
		// gives nothing as a relationship, and block 4 gives nothing because no CHECKIN key has
		// origin CATIAV5.
		String history = block("1", "businessobject", CHECKIN) + block("2", "businessobject", PROMOTE + "frozen")
				+ block("3", "relationship", CHECKIN) + block("4", "businessobject", CHECKIN);
		assertEquals(List.of("f_N1>CGR", "f_N2>STEP"), run(data, history));
		assertEquals(List.of(), run(data, CHECKIN));
		String noSeconds = "promote - user: u  time: 2009/11/13 10:33  state: FROZEN\ncheckin - user: u  time: 2009/11/13 10:34  file: a";
		// With MX_NORMAL_DATETIME_FORMAT set, times without seconds are expected to work; the
		// checkin still matches no CATIAV5 key.
		assertEquals(List.of("f_N2>STEP"), run(data + "env MX_NORMAL_DATETIME_FORMAT yr4/moy/dom h24:min\n", block("2", "businessobject", noSeconds)));
	}

	@Test
	public void pageKeysDecideTheTargets() throws Exception {
		String objects = object("1", "VPMRepReference", SD, "CATIAV5") + object("2", "VPMRepReference", SD, null);
		String history = block("1", "businessobject", PROMOTE + "FROZEN") + block("2", "businessobject", CHECKIN + "\n" + PROMOTE + "FROZEN");
		assertEquals(List.of(), run(objects, history));
		// No page, then an empty page: no jobs either way.
		assertEquals(List.of(), run(objects + "page DerivedOutputFormatGeneration\nendpage\n", history));
		String xvl = "page DerivedOutputFormatGeneration\nPROMOTE.FROZEN|CATIAV5|CATPART=STEP\nDOFParameterGenerateXVLFormat=true\nendpage\n";
		// DOFParameterGenerateXVLFormat=true adds one XVL job per object with events, even for
		// object 2, which matches no key here and has two events.
		assertEquals(List.of("f_N1>STEP", "f_N1>XVL", "f_N2>XVL"), run(objects + xvl, history));
		String twice = "page DerivedOutputFormatGeneration\nPROMOTE.FROZEN|3DEXPERIENCE|CATPART=CGR|STEP\nCHECKIN|3DEXPERIENCE|CATPART=CGR\nendpage\n";
		// Targets split on "|"; object 2 reaches CGR through both events yet gets one CGR job, and
		// object 1, with origin CATIAV5, matches no key.
		assertEquals(List.of("f_N2>CGR", "f_N2>STEP"), run(objects + twice, history));
		// An event that no key makes active never reaches CreateJob, which would throw on the empty descriptor.
		assertEquals(List.of(), run(PAGE + object("3", "VPMRepReference", null, "CATIAV5"), block("3", "businessobject", PROMOTE + "RELEASED")));
	}

	@Test
	public void onlySupportedKindsGetJobs() throws Exception {
		// Object 1 is a Document; references 2 and 3 both link over VPMRepInstance to rep 4;
		// object 5 is a family model with member 6.
		String data = PAGE + object("1", "Document", SD, "CATIAV5") + object("2", "VPMReference", null, null) + "attribute 2 PLMEntity.V_usage Drawing\n"
				+ object("3", "VPMReference", null, null) + "attribute 3 PLMEntity.V_usage 3DPart\n" + object("4", "VPMRepReference", SD, "CATIAV5")
				+ "link VPMRepInstance 2 4\nlink VPMRepInstance 3 4\n" + object("5", "XCADModelRepReference", SD, "CATIAV5")
				+ object("6", "VPMRepReference", null, null) + "family pid-5 pid-6\n";
		Context context = context(data);
		String history = block("1", "businessobject", PROMOTE + "FROZEN") + block("2", "businessobject", PROMOTE + "FROZEN")
				+ block("3", "businessobject", PROMOTE + "FROZEN") + block("5", "businessobject", PROMOTE + "FROZEN");
		// Here run() reads the history given to the constructor.
		new DOJobCreationRunnable(context, new String[] {history}).run();
		// One job for rep 4 though two references link to it, and none for 1 or 6; sorting by
		// title frees the check from commit order.
		assertEquals(List.of(
				Map.of("title", "f_N4", "source", "CATPart", "target", "STEP", "modelType", "VPMRepReference", "modelIdentifier", "pid-4", "family", Map.of()),
				Map.of("title", "f_N5", "source", "CATPart", "target", "STEP", "modelType", "XCADModelRepReference", "modelIdentifier", "pid-5",
						"family", Map.of("pid-6", "VPMRepReference"))),
				context.jobs.stream().sorted((a, b) -> a.get("title").toString().compareTo(b.get("title").toString())).collect(Collectors.toList()));
		assertEquals(List.of(), run(PAGE + object("7", "VPMReference", null, null) + "attribute 7 PLMEntity.V_usage 3DPart\n", block("7", "businessobject", PROMOTE + "FROZEN")));
	}

	@Test
	public void aFamilyIsProcessedOnce() throws Exception {
		String data = PAGE + object("1", "XCADModelRepReference", SD, "CATIAV5") + object("2", "VPMRepReference", SD, "CATIAV5")
				+ object("3", "VPMRepReference", SD, "CATIAV5") + "family pid-1 pid-2 pid-3\n";
		Context context = context(data);
		// Events on members 2 and 3 are expected to give one job, on model pid-1, listing both
		// members.
		new DOJobCreationRunnable(context, new String[] {block("2", "businessobject", PROMOTE + "FROZEN") + block("3", "businessobject", PROMOTE + "FROZEN")}).run();
		assertEquals(1, context.jobs.size());
		assertEquals("pid-1", context.jobs.get(0).get("modelIdentifier"));
		assertEquals(Map.of("pid-2", "VPMRepReference", "pid-3", "VPMRepReference"), context.jobs.get(0).get("family"));
	}

	@Test
	public void streamDescriptorsNeedFormatOneAndTheFieldsOfTheirVersion() throws Exception {
		// Parsing descriptors needs no context, so both constructor arguments are null.
		DOJobCreationRunnable runnable = new DOJobCreationRunnable(null, null);
		assertEquals("CATPart", runnable.new StreamDescriptor("SDv0(1,'N','CATPart','w')").extension);
		// Descriptors chain with ":" and the one with format 1, here the second, is used.
		DOJobCreationRunnable.StreamDescriptor v1 = runnable.new StreamDescriptor("SDv1(2,'N','T','w','x','y'):SDv1(1,'N','T','w','e1','f1')");
		assertEquals("e1/f1", v1.extension + "/" + v1.filename);
		DOJobCreationRunnable.StreamDescriptor v2 = runnable.new StreamDescriptor("SDv2(1,'N','T','w','s','e2','f2')");
		assertEquals("s/e2/f2", v2.synchrostamp + "/" + v2.extension + "/" + v2.filename);
		assertThrows(MatrixException.class, () -> runnable.new StreamDescriptor("SDv0(1,N,T,w,x):SDv1(1,N,T,w,e):SDv2(1,N,T,w,s,e):SDv3(1,N,T,w)"));
		Context context = context(PAGE + object("1", "VPMRepReference", null, "CATIAV5"));
		String[] history = {block("1", "businessobject", PROMOTE + "FROZEN")};
		// With no StreamDescriptors attribute, getAttributeValue gives "" and the job run is
		// expected to fail with this message.
		assertEquals("Empty StreamDescriptors", assertThrows(Exception.class, () -> runnable.CreateTransactionJob(context, history)).getMessage());
	}

	@Test
	public void createDBJobCommitsOnlyTheTransactionItStarts() throws Exception {
		String data = PAGE + object("1", "VPMRepReference", SD, "CATIAV5");
		String[] history = {block("1", "businessobject", PROMOTE + "FROZEN")};
		Context context = context(data);
		// No transaction was open, so the call is expected to commit its own and leave none
		// active.
		new DOJobCreationRunnable(context, history).CreateTransactionJob(context, history);
		assertFalse(context.isTransactionActive());
		assertEquals(List.of("f_N1>STEP"), jobs(context));
		Context caller = context(data);
		// The caller's transaction is open, so the call must neither start another, which
		// Context.start rejects, nor commit; its job waits for the caller's commit.
		caller.start(true, true, true);
		new DOJobCreationRunnable(caller, history).CreateTransactionJob(caller, history);
		assertTrue(caller.isTransactionActive());
		assertEquals(List.of(), jobs(caller));
		caller.commit();
		assertEquals(List.of("f_N1>STEP"), jobs(caller));
	}
}
