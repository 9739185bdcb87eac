/*
 * Runs a DOJobCreationRunnable built from a frame context and the caller's arguments, either on
 * the calling thread when ADL_ODT_IN is set or on a single background thread, logging entry and
 * exit.
 */
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import matrix.db.Context;

public class DerivedFormatTransactionProgram_mxJPO {

	private final Logger _log = Logger.getLogger("DerivedFormatTransactionProgram");

	public DerivedFormatTransactionProgram_mxJPO(Context context, String[] args) throws Exception {
	}

	public void DOJobCreationAction(Context context, String[] args) {
		_log.entering(getClass().getName(), "DOJobCreationAction");
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// The runnable receives the context returned by getFrameContext, not the one passed
			// in.
			Context ctx = context.getFrameContext("DOJobCreationAction");

			// Runs the job synchronously when ADL_ODT_IN is set, otherwise in the background
			if (System.getenv("ADL_ODT_IN") != null) {
				_log.info("===========> DOJobCreationAction ODT Mode");
				DOJobCreationRunnable r = new DOJobCreationRunnable(ctx, args);
				r.run();
				_log.info("<=========== DOJobCreationAction End");
			}

			else {
				executor.submit(new DOJobCreationRunnable(ctx, args));
			}
		}

		catch (Exception e) {
			// Failures are logged, not rethrown; errors inside a submitted job stay in its
			// discarded Future.
			e.printStackTrace();
			_log.throwing(getClass().getName(), "DOJobCreationAction", e);
		} finally {
			// shutdown lets the submitted job finish but does not wait for it, so the method
			// returns at once.
			executor.shutdown();
		}
		_log.exiting(getClass().getName(), "DOJobCreationAction");
	}
}
