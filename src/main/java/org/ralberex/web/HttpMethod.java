/*
 * Standard HTTP methods; Env.getHttpMethod converts the request method by its exact name.
 */
package org.ralberex.web;

public enum HttpMethod {
	GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS, TRACE
}
