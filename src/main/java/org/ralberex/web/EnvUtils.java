package org.ralberex.web;

/**
 * Keeps the Env of the request that the current thread serves.
 */
public class EnvUtils {
	static final ThreadLocal<Env> ENV = new ThreadLocal<Env>();

	/** The current request's Env; outside a request, an Env with no request. */
	public static Env getEnv() {
		Env env = ENV.get();
		return env == null ? new Env(null, null, null) : env;
	}

	/** Sets the current thread's Env; null removes it. */
	public static void setEnv(Env env) {
		if (env == null)
			ENV.remove();
		else
			ENV.set(env);
	}
}
