/*
 * Shows an email and password form, plus an optional social-login button, tinted with the app
 * colour passed to newInstance. A valid submit builds a TokenRequestBody from the stored app id,
 * the device's ANDROID_ID, the device model and the typed credentials. NexoTokenService sends that
 * body with this fragment as the response listener. onResponse reads the JSON reply and either
 * hands the token to the host activity or shows the returned message. The host activity must
 * implement both LoginInterface and IdentityProvidersInterface, because both are reached by
 * casting getActivity.
 */
package com.dalsalia.tangomobilecommon.Fragments.NexoLoginFragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.dalsalia.tangomobilecommon.Adapter.ProvidersAdapter;
import com.dalsalia.tangomobilecommon.Fragments.IdentityProvidersLoginFragment.IdentityProvidersInterface;
import com.dalsalia.tangomobilecommon.Interfaces.LoginInterface;
import com.dalsalia.tangomobilecommon.R;
import com.dalsalia.tangomobilecommon.Utils.NexoTokenService;
import com.dalsalia.tangomobilecommon.Utils.TextInputLayoutValidator;
import com.dalsalia.tangomobilecommon.Utils.TokenRequestBody;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonParser;

public class NexoLoginFragment extends Fragment implements View.OnClickListener, Response.Listener {

    private static final String APP_COLOR = "appColor";
    private static final String APP_ID = "appId";
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private TextInputLayoutValidator.Builder validatorBuilder;


    public static final String TAG = "NexoLoginFragment";

    /**
     * Both values go into the arguments Bundle so they survive the fragment being recreated.
     * Bundle.getInt returns 0 for a missing key, so a fragment built any other way gets a colour
     * of 0.
     */
    public static NexoLoginFragment newInstance(int id, int color) {

        NexoLoginFragment nexoLoginFragment = new NexoLoginFragment();
        Bundle args = new Bundle();
        args.putInt(APP_COLOR, color);
        args.putInt(APP_ID, id);
        nexoLoginFragment.setArguments(args);
        return nexoLoginFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_nexo_login, container, false);
        setViews(view);

        // The validator is built after setViews, because it needs the two layouts found there. The
        // email layout is registered separately from the plain password field.
        validatorBuilder = new TextInputLayoutValidator.Builder(getContext());
        validatorBuilder.setEmail(emailLayout);
        validatorBuilder.add(passwordLayout);
        return view;
    }

    private void setViews(View view) {
        emailLayout = view.findViewById(R.id.emailLayout);
        passwordLayout = view.findViewById(R.id.passwordLayout);

        // The rounded drawable is recoloured with the app colour and used as the login button's
        // background.
        GradientDrawable gradientDrawable = (GradientDrawable) getActivity().getDrawable(R.drawable.rounded_image);
        gradientDrawable.setColor(getArguments().getInt(APP_COLOR));
        view.findViewById(R.id.loginButton).setOnClickListener(this);
        view.findViewById(R.id.loginButton).setBackground(gradientDrawable);
        view.findViewById(R.id.socialLoginButton).setOnClickListener(this);

        // Without providers the button is made INVISIBLE, not GONE, so it still takes up its place
        // in the layout.
        if(ProvidersAdapter.HasProviders){
            view.findViewById(R.id.socialLoginButton).setOnClickListener(this);
        } else {
            view.findViewById(R.id.socialLoginButton).setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.loginButton) {
            if(validatorBuilder.validate()){
                // The button stays disabled until onResponse re-enables it, which blocks a second
                // request while one is pending.
                getView().findViewById(R.id.loginButton).setEnabled(false);
                TokenRequestBody body = new TokenRequestBody();
                body.setAppId(getArguments().getInt(APP_ID));
                body.setDeviceId(Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID));
                body.setDeviceName(Build.MODEL);
                body.setUser(emailLayout.getEditText().getText().toString());
                body.setPassword(passwordLayout.getEditText().getText().toString());

                NexoTokenService nexoTokenService = new NexoTokenService(getActivity());
                nexoTokenService.getNexoToken(body, getString(R.string.nexo_user_authentication), this);

            }
        }

        // This check is independent of the one above; each click matches at most one of the two
        // ids.
        if (v.getId() == R.id.socialLoginButton) {
            ((IdentityProvidersInterface) getActivity()).onSocialLoginButtonClick();
        }
    }

    /**
     * The response is read as JSON text. Example: {"Result":0,"Data":"abc"} calls
     * onTokenSaved("abc"), while {"Result":1,"Data":"Bad password"} shows "Bad password". The
     * button and the activity's progress bar are reset first, for both outcomes.
     */
    @Override
    public void onResponse(Object response) {
        getActivity().findViewById(R.id.loginProgressBar).setVisibility(View.GONE);
        getView().findViewById(R.id.loginButton).setEnabled(true);
        // Integer.parseInt is given the JSON text of "Result", so that value must be a bare JSON
        // number; a quoted "0" would not parse.
        if (Integer.parseInt(JsonParser.parseString(response.toString()).getAsJsonObject().get("Result").toString()) == 0) {
            ((LoginInterface) getActivity()).onTokenSaved(JsonParser.parseString(response.toString()).getAsJsonObject().get("Data").getAsString());
        } else {
            NexoTokenService nexoTokenService = new NexoTokenService(getActivity());
            nexoTokenService.showErrorMessage(JsonParser.parseString(response.toString()).getAsJsonObject().get("Data").getAsString());
        }
    }
}
