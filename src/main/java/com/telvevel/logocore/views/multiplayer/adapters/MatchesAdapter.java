/*
 * Lists the matches against one opponent for a dialog. Each row shows a result worked out by
 * comparing the match's winner id with that opponent, and a relative date. The list is replaced
 * whole by setMatches. Rows only react to taps on matches that are not finished, by asking the
 * listener to dismiss.
 */
package com.telvevel.logocore.views.multiplayer.adapters;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.multiplayer.Match;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.multiplayer.dialogs.MultiplayerDialogs;

import java.util.ArrayList;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

/**
 * The matches the user played against one opponent (head-to-head dialog): when, and who won. A
 * match still running is on the match list, so tapping it closes the dialog.
 */
public class MatchesAdapter extends RecyclerView.Adapter<MatchesAdapter.MatchHolder> {
    private final MultiplayerDialogs.Listener listener;
    /**
     * The won/lost decision compares against this player; when it is null, any non-empty winner
     * counts as a win for the user.
     */
    private final MPPlayer opponent;
    private ArrayList<Match> matches;

    public MatchesAdapter(MultiplayerDialogs.Listener listener, MPPlayer opponent, ArrayList<Match> matches) {
        this.listener = listener;
        this.opponent = opponent;
        this.matches = matches != null ? matches : new ArrayList<>();
    }

    public void setMatches(ArrayList<Match> matches) {
        this.matches = matches != null ? matches : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Won, lost or draw for a finished match; otherwise its status.
     */
    private String resultText(Match match) {
        // Example: winner id equal to the opponent's id gives lost, any other non-empty id gives
        // won, and an empty or null id gives draw.
        if ("Finished".equals(match.getStatus())) {
            if (TextUtils.isEmpty(match.getWinnerId())) {
                return ResourceUtils.getString(ResourceIds.match_result_draw);
            }
            boolean opponentWon = opponent != null && match.getWinnerId().equals(opponent.getId());
            return ResourceUtils.getString(opponentWon ? ResourceIds.match_result_lost : ResourceIds.match_result_won);
        }
        // An unfinished match shows its raw status string, or nothing if the status is null.
        return match.getStatus() != null ? match.getStatus() : "";
    }

    @NonNull
    @Override
    public MatchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_mp_opponent_match, parent, false);
        return new MatchHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MatchHolder holder, int position) {
        final Match match = matches.get(position);
        holder.resultText.setText(resultText(match));
        // A createdAt of zero or less shows no date. Otherwise the time is measured against now in
        // milliseconds, with minutes as the smallest unit.
        holder.dateText.setText(match.getCreatedAt() > 0
                ? DateUtils.getRelativeTimeSpanString(match.getCreatedAt(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
                : "");
        holder.itemView.setOnClickListener(v -> {
            // Finished rows ignore taps; a null listener also makes taps do nothing.
            if (!"Finished".equals(match.getStatus()) && listener != null) {
                listener.onDismissRequested();
            }
        });
    }

    @Override
    public int getItemCount() {
        return matches.size();
    }

    static class MatchHolder extends RecyclerView.ViewHolder {
        final TextView resultText;
        final TextView dateText;

        MatchHolder(View view) {
            super(view);
            resultText = view.findViewById(IdRes.match_result);
            dateText = view.findViewById(IdRes.match_date);
        }
    }
}
