/*
 * Binds geli.auth.authServer and geli.auth.authUri. GeliAutoConfiguration copies both into
 * GeliAuthFacade, where authServer prefixes every security-server request.
 */
package org.ralberex.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "geli.auth")
public class AuthProperties {
	private String authServer;
	
	private String authUri;

	public String getAuthServer() {
		return authServer;
	}

	public void setAuthServer(String authServer) {
		this.authServer = authServer;
	}

	public String getAuthUri() {
		return authUri;
	}

	public void setAuthUri(String authUri) {
		this.authUri = authUri;
	}
	
	
	
}
