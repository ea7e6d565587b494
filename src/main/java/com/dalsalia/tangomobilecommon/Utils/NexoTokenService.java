/*
 * Asks a server for a token by POSTing a TokenRequestBody as JSON through Volley, and shows the
 * activity's login progress bar while it waits. On success the caller's listener gets the response
 * body; this class does not hide the progress bar in that case. On failure the bar is hidden, the
 * login button is enabled again if the layout has one, and an alert shows the server's error body,
 * or a no-connection message when no response came back.
 */
package com.dalsalia.tangomobilecommon.Utils;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dalsalia.tangomobilecommon.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class NexoTokenService {
    private static final String TAG = "NexoTokenService";
    private final Activity context;

    public NexoTokenService(Activity context) {
        this.context = context;
    }

    public void getNexoToken(TokenRequestBody body, String url, Response.Listener<String> listener) {
        // The activity's layout has to contain loginProgressBar, or the call on the next line
        // fails on null.
        final ProgressBar progressBar = context.findViewById(R.id.loginProgressBar);
        progressBar.setVisibility(View.VISIBLE);
        // Each call builds a new request queue.
        RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                listener,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        // The Nexo form's button, where this activity shows it, is enabled again
                        // so the user can retry.
                        View loginButton = context.findViewById(R.id.loginButton);
                        if (loginButton != null) loginButton.setEnabled(true);
                        try {
                            if(error.networkResponse != null) {
                                // The error body is decoded as UTF-8 and its double quotes are
                                // removed, so a body of "Invalid user", quotes included, is shown
                                // as Invalid user.
                                String message = new String(error.networkResponse.data, "UTF-8").replace("\"", "");
                                showErrorMessage(message);
                            } else {
                                showErrorMessage(context.getString(R.string.no_connection_error));
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }

            @Override
            public byte[] getBody() {
                try {
                    // The body is the compact JSON text of toMap(). If building it fails, the
                    // request is sent with a null body.
                    String requestBody = body.toMap().toString();
                    return requestBody.getBytes("utf-8");
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Also hides the progress bar, so it can be called on its own from any path. It strips double
     * quotes again before showing the text.
     */
    public void showErrorMessage(String error) {
        final ProgressBar progressBar = context.findViewById(R.id.loginProgressBar);
        progressBar.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setMessage(error.replace("\"", ""))
                .setTitle("Error");
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
