/*
 * Pairs an IdentityProvidersIds value with its icon. The nested Builder turns four provider flags,
 * passed directly or read from a JSON object, into the list of enabled providers.
 */
package com.dalsalia.tangomobilecommon.Utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.dalsalia.tangomobilecommon.Enums.IdentityProvidersIds;
import com.dalsalia.tangomobilecommon.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class IdentityProvider {

    private IdentityProvidersIds id;
    private Drawable image;

    public IdentityProvider() {

    }

    public IdentityProvider(IdentityProvidersIds id, Drawable image) {
        this.id = id;
        this.image = image;
    }

    public IdentityProvidersIds getId() {
        return id;
    }

    public Drawable getImage() {
        return image;
    }

    public static class Builder {

        private final Context context;
        private static final String TAG = "IdentityProvider.Builder";

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * All four keys must be present and hold booleans. JsonObject.get returns null for a
         * missing key, and calling getAsBoolean on it then fails. For example,
         * {"Google":true,"Facebook":false,"Yahoo":false,"Microsoft":true} yields GOOGLE then
         * MICROSOFT.
         */
        public List<IdentityProvider> fromJson(String data) {
            JsonObject jsonObject = JsonParser.parseString(data).getAsJsonObject();
            return create(jsonObject.get("Google").getAsBoolean(),
                    jsonObject.get("Facebook").getAsBoolean(),
                    jsonObject.get("Yahoo").getAsBoolean(),
                    jsonObject.get("Microsoft").getAsBoolean());
        }

        public List<IdentityProvider> create(boolean google, boolean facebook, boolean yahoo, boolean microsoft) {
            // Providers are always added in the order Google, Facebook, Yahoo, Microsoft. With all
            // flags false the list is empty, not null.
            List<IdentityProvider> identityProviders = new ArrayList<>();
           if (google)
               identityProviders.add(new IdentityProvider(IdentityProvidersIds.GOOGLE, context.getDrawable(R.drawable.ic_google)));
           if(facebook)
               identityProviders.add(new IdentityProvider(IdentityProvidersIds.FACEBOOK, context.getDrawable(R.drawable.ic_facebook)));
           if(yahoo)
               identityProviders.add(new IdentityProvider(IdentityProvidersIds.YAHOO, context.getDrawable(R.drawable.ic_yahoo)));
           if(microsoft)
               identityProviders.add(new IdentityProvider(IdentityProvidersIds.MICROSOFT, context.getDrawable(R.drawable.ic_microsoft)));
            return identityProviders;
        }
    }
}
