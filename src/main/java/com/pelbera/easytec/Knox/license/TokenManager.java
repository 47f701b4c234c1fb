/*
 * Holds the auth token process-wide in static fields, with a lazily created instance. getInstance
 * increments a reference count and releaseTokenRef decrements it, both under the class lock.
 */
package com.pelbera.easytec.Knox.license;

public class TokenManager {
	private static String token = "";
	private static int mCount;
	private static TokenManager instance = null;

	public static synchronized TokenManager getInstance() {
		if (instance == null) {
			instance = new TokenManager();
		}
		
		mCount++;
		
		return instance;
	}

	public static synchronized void releaseTokenRef() {
		mCount--;
	}
	
	public static String getToken() {
		return token;
	}

	public static synchronized void setToken(String token) {
		TokenManager.token = token;
	}
	

}
