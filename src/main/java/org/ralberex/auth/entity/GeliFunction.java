package org.ralberex.auth.entity;

/** A function that a role may perform (gl_role_function.functionId). */
public class GeliFunction {
	final String functionId;

	public GeliFunction(String functionId) {
		this.functionId = functionId;
	}

	public String getFunctionId() {
		return functionId;
	}
}
