/*
 * Gson model of the authenticate response, holding its "token" field.
 */
package com.pelbera.easytec.Knox.license;

import com.google.gson.annotations.SerializedName;

public class Tocken {
	@SerializedName("token")
     public String token;
	
}
