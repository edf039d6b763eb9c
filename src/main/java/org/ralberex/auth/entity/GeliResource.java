package org.ralberex.auth.entity;

import java.util.ArrayList;
import java.util.List;

/** A resource in a tree under RootResource; a right on a resource holds for all below it. */
public class GeliResource {
	public static final GeliResource RootResource = new GeliResource("root", null);

	final String resourceId;
	final GeliResource parent;

	public GeliResource(String resourceId, GeliResource parent) {
		this.resourceId = resourceId;
		this.parent = parent;
	}

	/** Its own id, then its parents' up to the root. */
	public List<String> getAncestors() {
		List<String> ancestors = new ArrayList<String>();
		for (GeliResource r = this; r != null; r = r.parent) {
			ancestors.add(r.resourceId);
		}
		return ancestors;
	}
}
