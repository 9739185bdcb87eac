/*
 * Stand-in for the host platform's DomainObject: a business object of the context's data, named by
 * its id or its physical id.
 */
package com.matrixone.apps.domain;

import com.matrixone.apps.domain.util.MapList;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DomainObject {
	private final String objectId;

	public DomainObject(String objectId) {
		this.objectId = objectId;
	}

	public void open(Context context) throws MatrixException {
		context.object(objectId);
	}

	public String getInfo(Context context, String select) throws MatrixException {
		return context.object(objectId).get(select);
	}

	/** "" when the object has no such attribute. */
	public String getAttributeValue(Context context, String name) throws MatrixException {
		return context.object(objectId).getOrDefault("attribute[" + name + "]", "");
	}

	public boolean isKindOf(Context context, String type) throws MatrixException {
		for (String t = getInfo(context, "type"); t != null; t = context.types.get(t))
			if (t.equals(type))
				return true;
		return false;
	}

	/** The objects one level away over the relationship ("*" for any), with the selects asked and "type". */
	public MapList getRelatedObjects(Context context, String relationshipPattern, String typePattern, StringList objectSelects,
			StringList relationshipSelects, boolean getTo, boolean getFrom, short recurseToLevel, String objectWhere,
			String relationshipWhere, int limit, Object typeFilter, Object relationshipFilter, Map options) throws MatrixException {
		String id = getInfo(context, "id");
		MapList related = new MapList();
		for (String[] link : context.links) {
			String other = getFrom && link[1].equals(id) ? link[2] : getTo && link[2].equals(id) ? link[1] : null;
			if (other == null || !"*".equals(relationshipPattern) && !relationshipPattern.equals(link[0]))
				continue;
			Map<String, String> object = context.object(other);
			if (!"*".equals(typePattern) && !typePattern.equals(object.get("type")))
				continue;
			Map<String, String> map = new HashMap<>();
			for (String select : objectSelects)
				if (object.containsKey(select))
					map.put(select, object.get(select));
			map.put("type", object.get("type"));
			related.add(map);
		}
		return related;
	}
}
