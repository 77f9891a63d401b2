/*
 * Shows a ranked list of Friend entries in a RecyclerView, one row each with avatar, name, rank,
 * level and a score line. onCreateViewHolder inflates a row, and FriendViewHolder looks up its
 * child views once so rebinding can reuse them; onBindViewHolder then fills those views from the
 * entry at that position. The adapter keeps the list it is given rather than a copy, and
 * setFriends swaps it for a new one and redraws every row.
 */
package com.telvevel.logocore.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.helpers.AuthStateUtils;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.types.Friend;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.CrashLog;

import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

import java.util.ArrayList;

public class ScoreListAdapter extends RecyclerView.Adapter<ScoreListAdapter.FriendViewHolder> {

    /**
     * Read on every bind and count, so changes made to this list from outside show up at the next
     * redraw.
     */
    private ArrayList<Friend> friends;
    public Context context;

    public ScoreListAdapter(Context context, ArrayList<Friend> friends) {
        this.context = context;
        this.friends = friends;
    }

    public static class FriendViewHolder extends RecyclerView.ViewHolder {
        public View background;
        public ImageView avatar;
        public TextView nameText;
        public TextView levelText;
        public TextView scoreText;
        public TextView rankText;

        public FriendViewHolder(View v) {
            super(v);

            // background, rankText and levelText are null-checked in onBindViewHolder, so the
            // layout may leave them out; nameText and scoreText are used without a check and must
            // exist.
            background = v.findViewById(IdRes.score_item_background);
            avatar = v.findViewById(IdRes.score_avatar);
            nameText = v.findViewById(IdRes.score_name);
            levelText = v.findViewById(IdRes.score_level);
            scoreText = v.findViewById(IdRes.score_text);
            rankText = v.findViewById(IdRes.score_rank);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull FriendViewHolder holder, int position) {
        CrashLog.log("ScoresListAdapter", "OnBindViewHolder");
        // position comes from getItemCount, so it always falls within the list's range.
        Friend friend = friends.get(position);

        // Set avatar
        AppUtils.displayPlayerImage(friend.getPicture(), holder.avatar);

        // Set name
        String name = friend.getName();
        holder.nameText.setText(name);

        // Color my own list row.
        if (holder.background != null) {
            // Both branches set a background, so a recycled row never keeps the highlight from an
            // earlier bind. A list with only one entry never highlights, even when that entry is
            // the current user.
            if (friends.size() > 1 && friend.getId().equals(User.getInstance().getId())) {
                holder.background.setBackgroundResource(DrawableRes.bg_score_item_self);
            } else {
                holder.background.setBackgroundResource(DrawableRes.bg_score_item);
            }
        }

        // Set rank
        if (holder.rankText != null) {
            // Reset on every bind because a recycled holder may still be hidden by the rank check
            // below.
            holder.rankText.setVisibility(View.VISIBLE);
            // Defaults to the 1-based position, e.g. position 0 shows "#1".
            String rank = String.valueOf(position + 1);

            if(AuthStateUtils.isLoggedIn()) {

                // Past the first 25 rows, show the current user's own rank instead of the row position.
                if (position >= 25 && friend.getId().equals(User.getInstance().getId())) {
                    // E.g. the current user at position 30 with a stored rank of 142 shows "#142"
                    // instead of "#31".
                    rank = String.valueOf(friend.getRank());
                }

                // Only when logged in: a rank of zero or less hides the text but keeps its space,
                // since INVISIBLE still takes up layout room.
                if (friend.getRank() <= 0) {
                    holder.rankText.setVisibility(View.INVISIBLE);
                }
            }

            holder.rankText.setText("#" + rank);
        }

        // Set level
        if (holder.levelText != null) {
            holder.levelText.setText("" + friend.getLevel());
        }

        // User score text
        if (Config.user_significant_value == 2) {
            String message = context.getString(ResourceIds.score_solved_format);
            message = message.replace("[score]", "" + friend.getSolvedCount());
            holder.scoreText.setText(message);
        } else {
            String message = context.getString(ResourceIds.score_points_format);
            message = message.replace("[score]", "" + friend.getScore());
            holder.scoreText.setText(message);
        }
    }

    @Override
    public int getItemCount() {
        return friends.size();
    }

    @NonNull
    @Override
    public FriendViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CrashLog.log("ScoresListAdapter", "OnCreateViewHolder");
        View listItem = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.score_list_item, parent, false);

        // Return with view holder
        return new FriendViewHolder(listItem);
    }

    /**
     * notifyDataSetChanged rebinds every visible row, because no per-item diff is done.
     */
    public void setFriends(ArrayList<Friend> friends) {
        this.friends = friends;
        notifyDataSetChanged();
    }
}
