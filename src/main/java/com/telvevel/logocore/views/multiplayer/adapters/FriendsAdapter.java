/*
 * Shows a filterable list of friends and reports taps to the listener. Two lists are kept:
 * allFriends, the full data, and shownFriends, which is what gets bound and is always derived from
 * allFriends by matching against the last published query. setFriends and the Filter's
 * publishResults both replace shownFriends. updateStatus changes the MPFriend objects themselves,
 * which both lists share. The Filter computes matches in performFiltering and swaps them in on
 * publishResults, following the Android Filter contract.
 */
package com.telvevel.logocore.views.multiplayer.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.models.multiplayer.MPFriend;
import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.socket.StatusObject;

import java.util.ArrayList;
import java.util.Locale;

import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * The user's friends on the invite screen, as a grid of pictures and names with a presence dot.
 * Tapping a friend challenges them; the search box filters by name.
 */
public class FriendsAdapter extends RecyclerView.Adapter<FriendsAdapter.FriendHolder> implements Filterable {

    public interface FriendSelectListener {
        void onFriendSelected(MPFriend friend);
    }

    private final FriendSelectListener listener;
    /**
     * Held by reference: the caller's list is the one read and, through updateStatus, whose
     * elements are changed.
     */
    private ArrayList<MPFriend> allFriends;
    private ArrayList<MPFriend> shownFriends;
    /**
     * The last published search text, reapplied in setFriends so a new friend list keeps the
     * current search.
     */
    private CharSequence query = "";

    public FriendsAdapter(FriendSelectListener listener, ArrayList<MPFriend> friends) {
        this.listener = listener;
        this.allFriends = friends != null ? friends : new ArrayList<>();
        // A separate list, so that replacing or filtering shownFriends never alters allFriends.
        this.shownFriends = new ArrayList<>(allFriends);
    }

    public void setFriends(ArrayList<MPFriend> friends) {
        allFriends = friends != null ? friends : new ArrayList<>();
        shownFriends = matching(query);
        notifyDataSetChanged();
    }

    /**
     * Stores the friend's new presence and redraws their cell.
     */
    public void updateStatus(StatusObject status) {
        if (status == null || status.getId() == null) {
            return;
        }
        // Every friend with this id is updated. Because shownFriends holds the same objects, the
        // visible entries change too.
        for (MPFriend friend : allFriends) {
            if (status.getId().equals(friend.getId())) {
                friend.setStatus(status.getStatus());
            }
        }
        // Only rows currently shown are redrawn; a friend filtered out keeps the new status and
        // shows it once the filter lets it back in.
        for (int i = 0; i < shownFriends.size(); i++) {
            if (status.getId().equals(shownFriends.get(i).getId())) {
                notifyItemChanged(i);
            }
        }
    }

    private ArrayList<MPFriend> matching(CharSequence constraint) {
        // The text is trimmed and lowercased in the default locale, and then tested as a
        // substring. For example, "  Ann " becomes "ann" and matches "Joanna". A null or blank
        // constraint keeps every friend, and a friend with a null name only appears then.
        String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
        ArrayList<MPFriend> result = new ArrayList<>();
        for (MPFriend friend : allFriends) {
            String name = friend.getName() == null ? "" : friend.getName().toLowerCase(Locale.getDefault());
            if (text.isEmpty() || name.contains(text)) {
                result.add(friend);
            }
        }
        return result;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<MPFriend> filtered = matching(constraint);
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The query is recorded only when results are published, so setFriends reapplies
                // what the user actually sees.
                query = constraint == null ? "" : constraint;
                shownFriends = (ArrayList<MPFriend>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @NonNull
    @Override
    public FriendHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_mp_friend, parent, false);
        return new FriendHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FriendHolder holder, int position) {
        final MPFriend friend = shownFriends.get(position);
        holder.nameText.setText(friend.getName());
        MPPlayer.setProfileRoundImageView(holder.avatarView, friend.getPicture(), 100);
        holder.statusView.setBackgroundColor(PresenceColors.forStatus(friend.getStatus()));
        // The lambda captures this row's friend object, so the listener gets the friend as it was
        // at bind time.
        holder.itemView.setOnClickListener(v -> listener.onFriendSelected(friend));
    }

    @Override
    public int getItemCount() {
        return shownFriends.size();
    }

    static class FriendHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final TextView nameText;
        final View statusView;

        FriendHolder(View view) {
            super(view);
            avatarView = view.findViewById(IdRes.friend_avatar);
            nameText = view.findViewById(IdRes.friend_name);
            statusView = view.findViewById(IdRes.friend_status);
        }
    }
}
