/*
 * Binds a list of psychic profiles to RecyclerView rows showing avatar, name, services,
 * description and rating, and forwards row taps to a listener. Binding the last loaded row also
 * asks the listener for the next page while fewer than total items are loaded, tracking the
 * requested offset in a field.
 */
package com.welratec.android.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.welratec.android.BuildConfig;
import com.welratec.android.R;
import com.welratec.android.rest.pojo.response.user.FullUser;
import com.welratec.android.utils.Const;

import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class PsychicsAdapter extends RecyclerView.Adapter<PsychicsAdapter.ViewHolder> {
    /**
     * Stored as given, not copied, so rows reflect later changes to the caller's list once the
     * adapter is notified.
     */
    private final List<FullUser> psychicsList;
    private final Listener listener;
    /**
     * Offset of the last page requested; it only grows, by Const.LIMIT per request.
     */
    private int offset = 0;
    /**
     * Total number of psychics available, fixed at construction and used to stop paging.
     */
    private final int total;

    public interface Listener {
        void clickPsychic(FullUser psychic);

        void loadMorePsychics(int offset);
    }

    PsychicsAdapter(List<FullUser> psychicsList, Listener listener, int total) {
        this.listener = listener;
        this.total = total;
        this.psychicsList = psychicsList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent
                .getContext())
                .inflate(R.layout.item_psychic, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FullUser psychic = psychicsList.get(position);

        Glide.with(holder.avatar.getContext())
                .load(BuildConfig.END_POINT + psychic.getUser().getAvatar())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.avatar);
        holder.tvName.setText(psychic.getUser().getName());
        holder.tvSkills.setText(psychic.getProfile().getServices());
        holder.tvDescription.setText(psychic.getProfile().getDescription());
        // The rating arrives as a string; Double.parseDouble throws when it is null or not
        // numeric.
        holder.stars.setRating((float) Double.parseDouble(psychic.getProfile().getRating()));
        // Ask for the next page once the last loaded item is shown
        if (psychicsList.size() - 1 == holder.getAdapterPosition() && psychicsList.size() < total
                && offset < psychicsList.size()) {
            // Example: with 20 items loaded, a total of 50 and offset 0, binding item 19 sets
            // offset to LIMIT and requests it; if LIMIT is 20, rebinding item 19 before that page
            // arrives finds offset 20 not below 20, so no second request is made.
            offset += Const.LIMIT;
            listener.loadMorePsychics(offset);
        }
        // The lambda captures this row's psychic, so a recycled holder reports the item from its
        // latest bind.
        holder.itemView.setOnClickListener(view -> listener.clickPsychic(psychic));
    }

    @Override
    public int getItemCount() {
        return psychicsList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView avatar;
        private final TextView tvName;
        private final TextView tvSkills;
        private final TextView tvDescription;
        private final MaterialRatingBar stars;

        ViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            tvName = view.findViewById(R.id.tvName);
            tvSkills = view.findViewById(R.id.tvSkills);
            tvDescription = view.findViewById(R.id.tvDescription);
            stars = view.findViewById(R.id.stars);
        }
    }
}
