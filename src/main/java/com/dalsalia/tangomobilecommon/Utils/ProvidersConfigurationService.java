/*
 * Fetches a configuration text with a GET to the URL in the external_providers_configuration
 * string resource, with "/" and the app id added. It reports back through OnResponse: the response
 * body on success, or null on any Volley error.
 */
package com.dalsalia.tangomobilecommon.Utils;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalsalia.tangomobilecommon.R;

public class ProvidersConfigurationService {
    private final static String TAG = "ProvidersConfigurationService";

    public static void setupConfiguration(Context context, int appId, final OnResponse callback) {
        RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest request = new StringRequest(Request.Method.GET, context.getString(R.string.external_providers_configuration) + "/" + appId,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        callback.response(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // null is the only failure signal, so callbacks have to check for it.
                callback.response(null);
            }
        });

        // The first attempt times out after 500 ms. There is one retry, and with a backoff
        // multiplier of 1 its timeout grows by 500 × 1, to 1000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(500, 1, 1));
        queue.add(request);
    }

    public interface OnResponse {
        void response(String response);
    }

}
