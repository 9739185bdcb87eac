/*
 * Stand-in for the host platform's job completion services: families from the "family" lines of the
 * context's data, and the jobs that stand.
 */
package com.dassault_systemes.donavservices;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ENODOJobCompletionServices {
	private final Context context;

	public ENODOJobCompletionServices(Context context) {
		this.context = context;
	}

	/** The physical id of the family model that the object is, or is a member of; null for none. */
	private String model(String physicalId) {
		if (context.families.containsKey(physicalId))
			return physicalId;
		for (Map.Entry<String, List<String>> family : context.families.entrySet())
			if (family.getValue().contains(physicalId))
				return family.getKey();
		return null;
	}

	public boolean IsPartOfFamily(String physicalId) {
		return model(physicalId) != null;
	}

	public boolean IsFamilyAlreadyProcessed(String physicalId) {
		String model = model(physicalId);
		synchronized (context.jobs) {
			return model != null && context.jobs.stream().anyMatch(job -> model.equals(job.get("modelIdentifier")));
		}
	}

	/** The family model's physical id to its type. */
	public Map<String, String> GetModelIdentifier(String physicalId) throws MatrixException {
		Map<String, String> result = new HashMap<>();
		String model = model(physicalId);
		if (model != null)
			result.put(model, context.object(model).get("type"));
		return result;
	}

	/** Each family member's physical id to its type. */
	public Map<String, String> GetFamilyIds(String physicalId) throws MatrixException {
		Map<String, String> result = new HashMap<>();
		String model = model(physicalId);
		if (model != null)
			for (String member : context.families.get(model))
				result.put(member, context.object(member).get("type"));
		return result;
	}
}
