package org.ralberex.auth;

/**
 * The default resource provider bean of the starter; it has no members.
 */
public class GeliDefaultResourceProvider {
}
