/*
 * Stand-in for the host platform's job services: records each job, as its values stand at the call,
 * in the context's transaction; the jobs stand once it commits.
 */
package com.dassault_systemes.dojobservices;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMDerivedFormatJobServices {
	public PLMDerivedFormatJobServices(Context context) {
	}

	public Map<String, Object> createDerivedFormatJobs(Context context, List<PLMDOJobKeyAttributes> jobs) throws MatrixException {
		Map<String, Object> created = new LinkedHashMap<>();
		for (PLMDOJobKeyAttributes job : jobs) {
			Map<String, Object> values = new LinkedHashMap<>();
			values.put("title", job.jobTitle);
			values.put("source", job.source);
			values.put("target", job.target);
			values.put("modelType", job.modelType);
			values.put("modelIdentifier", job.modelIdentifier);
			values.put("family", new TreeMap<>(job.parameters.familyObjects));
			context.record(values);
			created.put(job.jobTitle + "|" + job.target, values);
		}
		return created;
	}
}
