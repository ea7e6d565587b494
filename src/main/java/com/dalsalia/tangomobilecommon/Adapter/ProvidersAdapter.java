/*
 * Shows the sign-in provider buttons in a RecyclerView. The constructor requests the provider
 * configuration for appId. The response callback replaces the shared provider list with the one
 * built from the JSON's "Android" member and refreshes the view. Each bound button reports its
 * provider id to the OnClickLister when tapped. getItemCount also hides or shows the label and
 * updates HasProviders, depending on whether the list is empty.
 */
package com.dalsalia.tangomobilecommon.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsalia.tangomobilecommon.Enums.IdentityProvidersIds;
import com.dalsalia.tangomobilecommon.R;
import com.dalsalia.tangomobilecommon.Utils.IdentityProvider;
import com.dalsalia.tangomobilecommon.Utils.ProvidersConfigurationService;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class ProvidersAdapter extends RecyclerView.Adapter<ProvidersAdapter.ViewHolder>{

    private static final String TAG ="ProvidersAdapter";
    private Context context;
    /**
     * Static, so every adapter instance reads and replaces the same list; it starts empty until a
     * configuration response arrives.
     */
    private static List<IdentityProvider> providers = new ArrayList<>();
    private OnClickLister onClickListener;
    private TextView providersLabel;
    private final int appId;
    /**
     * Set as a side effect of getItemCount, so it reflects the list size as of the last time the
     * RecyclerView asked for the count.
     */
    public static boolean HasProviders = true;

    public ProvidersAdapter(Context context, TextView label, int appId, OnClickLister listener){
        this.context = context;
        providersLabel = label;
        this.appId = appId;
        onClickListener = listener;

        // Loading starts as soon as the adapter is built; until the response callback fires, the
        // adapter shows whatever the shared list already holds.
        fetchData();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.provider_button_view, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The id is stored on the holder so a later tap reports this row's provider; it is
        // rewritten whenever a reused holder is bound to another row.
        holder.providerId = providers.get(position).getId();
        holder.provider.setImageDrawable(providers.get(position).getImage());
    }

    @Override
    public int getItemCount() {
        // With an empty list the label becomes INVISIBLE rather than GONE, so it still takes up
        // its space.
        if (providers.size() == 0){
            providersLabel.setVisibility(View.INVISIBLE);
            HasProviders = false;
        }else {
            providersLabel.setVisibility(View.VISIBLE);
            HasProviders = true;
        }
        return providers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            provider = itemView.findViewById(R.id.btnProvider);
            provider.setOnClickListener(this);
        }

        ImageView provider;
        IdentityProvidersIds providerId;

        @Override
        public void onClick(View view) {
            onClickListener.onClickListener(providerId);
        }
    }

    public interface OnClickLister{
        void onClickListener(IdentityProvidersIds providerId);
    }

    private void fetchData() {

        ProvidersConfigurationService.setupConfiguration(context, appId, new ProvidersConfigurationService.OnResponse() {
            @Override
            public void response(String jsonResponse) {
                // A null response leaves the current list and view as they are.
                if(jsonResponse == null) return;
                // Only the "Android" member of the response object is used; it is turned back into
                // a JSON string for the builder, which produces the replacement list.
                providers = new IdentityProvider.Builder(context).fromJson(JsonParser.parseString(jsonResponse).getAsJsonObject().get("Android").toString());
                notifyDataSetChanged();
            }
        });
    }
}
