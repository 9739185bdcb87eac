/*
 * Runs the trigger action on the sample data file, skipped when ADL_ODT_IN is set, then polls
 * every 20 ms for up to ten seconds until four jobs stand before comparing them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.util.List;

import org.junit.Test;

import matrix.db.Context;

/** The trigger action as the host calls it, in the default (background) mode. */
public class DerivedFormatTransactionProgramTest {
	@Test
	public void actionCreatesTheJobsInTheBackground() throws Exception {
		assumeTrue(System.getenv("ADL_ODT_IN") == null);
		Context context = new Context("stubs/data/sample.data");
		String history = DOJobCreationRunnableTest.block("1001", "businessobject", DOJobCreationRunnableTest.PROMOTE + "FROZEN")
				+ DOJobCreationRunnableTest.block("1005", "businessobject", DOJobCreationRunnableTest.CHECKIN);
		new DerivedFormatTransactionProgram_mxJPO(context, new String[0]).DOJobCreationAction(context, new String[] {history});
		// If the deadline passes first, the loop ends with fewer jobs and the assertion below
		// fails rather than the test hanging.
		long end = System.currentTimeMillis() + 10000;
		while (context.jobs.size() < 4 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(List.of("Bolt_BoltRep>3DXML", "Bolt_BoltRep>STEP", "Bolt_BoltRep>XVL", "Washer>CGR"), DOJobCreationRunnableTest.jobs(context));
	}
}
