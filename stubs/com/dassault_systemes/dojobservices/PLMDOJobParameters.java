/* Stand-in for the host platform's PLMDOJobParameters: a job's family objects, by physical id. */
package com.dassault_systemes.dojobservices;

import java.util.Map;
import java.util.TreeMap;

public class PLMDOJobParameters {
	final Map<String, String> familyObjects = new TreeMap<>();

	public void addMapFamilyObjects(String value, String physicalId) {
		familyObjects.put(physicalId, value);
	}
}
