/*
 * A Volley GET that sends caller-supplied headers and delivers the response body to its listener
 * as a String.
 */
package com.pelbera.easytec.Knox.license;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * A GET whose body is handed on as text.
 */
public class EnhancedStringRequest extends StringRequest {
    private final Map<String, String> headers;

    public EnhancedStringRequest(String url, Map<String, String> headers, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null headers fall back to Volley's default, which adds no extra headers.
        return headers != null ? headers : super.getHeaders();
    }
}
