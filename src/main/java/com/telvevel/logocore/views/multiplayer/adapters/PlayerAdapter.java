/*
 * Binds a list of MPPlayer to rows showing picture, name, level and a status text colored by the
 * same PresenceColors mapping the other adapters use for their dots. The list is replaced whole by
 * setPlayers; nothing changes individual players here.
 */
package com.telvevel.logocore.views.multiplayer.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.models.multiplayer.MPPlayer;

import java.util.ArrayList;

import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * The players of a match larger than two, on the matchmaking panel: picture, name, level and
 * presence.
 */
public class PlayerAdapter extends RecyclerView.Adapter<PlayerAdapter.PlayerHolder> {
    /**
     * Held by reference; a null list becomes an empty one, so getItemCount is never called on
     * null.
     */
    private ArrayList<MPPlayer> players;

    public PlayerAdapter(ArrayList<MPPlayer> players) {
        this.players = players != null ? players : new ArrayList<>();
    }

    public void setPlayers(ArrayList<MPPlayer> players) {
        this.players = players != null ? players : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PlayerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_mp_player, parent, false);
        return new PlayerHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PlayerHolder holder, int position) {
        MPPlayer player = players.get(position);
        holder.nameText.setText(player.getName());
        MPPlayer.setPlayerLevel(holder.levelText, player.getLevel());
        MPPlayer.setProfileRoundImageView(holder.avatarView, player.getPicture(), 50);
        // A null status shows as blank text, while its color is still taken from PresenceColors
        // for null.
        holder.statusText.setText(player.getStatus() != null ? player.getStatus() : "");
        holder.statusText.setTextColor(PresenceColors.forStatus(player.getStatus()));
    }

    @Override
    public int getItemCount() {
        return players.size();
    }

    static class PlayerHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final TextView nameText;
        final TextView levelText;
        final TextView statusText;

        PlayerHolder(View view) {
            super(view);
            avatarView = view.findViewById(IdRes.player_avatar);
            nameText = view.findViewById(IdRes.player_name);
            levelText = view.findViewById(IdRes.player_level);
            statusText = view.findViewById(IdRes.player_status);
        }
    }
}
