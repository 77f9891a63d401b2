/*
 * Turns a list of OpponentMatch into a flat list of rows (headers, matches and "show more") that
 * RecyclerView positions index into. The raw matches list is the source. Every change to it
 * (setMatches, addMatch, refreshMatchById) ends in buildRows and notifyDataSetChanged, so rows and
 * positions never fall out of step. Presence updates from the socket are cached in statusById and
 * win over a player's stored status at bind time. release nulls the activity and fragment manager,
 * and every path that needs them checks for null first.
 */
package com.telvevel.logocore.views.multiplayer.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.helpers.network.AuthManager;
import com.telvevel.logocore.helpers.network.FriendsFetcher;
import com.telvevel.logocore.helpers.sorting.MatchSorter;
import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.multiplayer.OpponentMatch;
import com.telvevel.logocore.models.responses.MatchesResponse;
import com.telvevel.logocore.models.socket.MatchInviteObject;
import com.telvevel.logocore.models.socket.StatusObject;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.multiplayer.dialogs.MatchDetailDialogFragment;
import com.telvevel.logocore.views.multiplayer.dialogs.MatchPanelFragment;
import com.telvevel.logocore.views.multiplayer.history.HistoryFragment;
import com.telvevel.logocore.views.multiplayer.history.HistoryFragmentTags;

import java.util.ArrayList;
import java.util.HashMap;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

/**
 * The user's matches. As MATCHES (the home list) the rows are grouped under "Requests",
 * "Progress" and "Finished" headers, with a "show more" row when the server holds more of a group;
 * as HISTORY (one group, all of it) the rows come without headers. Tapping a request joins that
 * match; tapping any other match opens the head-to-head dialog.
 */
public class MatchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public enum Type {
        MATCHES,
        HISTORY
    }

    /**
     * These are the view types: getItemViewType returns them and onCreateViewHolder picks the
     * layout by them.
     */
    private static final int ROW_HEADER = 0;
    private static final int ROW_MATCH = 1;
    private static final int ROW_MORE = 2;
    /**
     * This order is the order of the sections in MATCHES mode. A match whose group is not one of
     * these strings gets no row there, though HISTORY mode still lists it.
     */
    private static final String[] GROUPS = {"Requests", "Progress", "Finished"};

    private static class Row {
        final int kind;
        final String group;
        final OpponentMatch match;

        Row(int kind, String group, OpponentMatch match) {
            this.kind = kind;
            this.group = group;
            this.match = match;
        }
    }

    private Activity activity;
    private FragmentManager fragmentManager;
    private final Type type;
    private ArrayList<OpponentMatch> matches;
    /**
     * Maps a group to whether the server holds more of it; a missing or null entry counts as
     * false.
     */
    private HashMap<String, Boolean> moreByGroup = new HashMap<>();
    /**
     * Player id mapped to the latest presence received. It is never cleared, so the values outlive
     * setMatches and apply to rows built later.
     */
    private final HashMap<String, String> statusById = new HashMap<>();
    private final ArrayList<Row> rows = new ArrayList<>();

    /**
     * No moreByGroup is taken here, so no "show more" rows appear until setMatches supplies one.
     */
    public MatchListAdapter(Activity activity, FragmentManager fragmentManager, Type type, ArrayList<OpponentMatch> matches) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.type = type;
        // The caller's list is used as is and later changed in place by addMatch and removeById.
        this.matches = matches != null ? matches : new ArrayList<>();
        buildRows();
    }

    /**
     * Drops the references to the screen that is going away.
     */
    public void release() {
        activity = null;
        fragmentManager = null;
    }

    public void setMatches(HashMap<String, Boolean> moreByGroup, ArrayList<OpponentMatch> matches) {
        this.moreByGroup = moreByGroup != null ? moreByGroup : new HashMap<>();
        this.matches = matches != null ? matches : new ArrayList<>();
        buildRows();
        notifyDataSetChanged();
    }

    /**
     * The match must be non-null (its id is read at once); updateMatch is the null-checked entry
     * point.
     */
    public void addMatch(OpponentMatch match) {
        // Any earlier entry with the same id is removed first, so an update replaces the row
        // instead of adding a duplicate. The list is re-sorted before the rows are rebuilt.
        removeById(match.getId());
        matches.add(match);
        new MatchSorter().sort(matches, null);
        buildRows();
        notifyDataSetChanged();
    }

    public void updateMatch(OpponentMatch match) {
        if (match == null) {
            return;
        }
        addMatch(match);
    }

    /**
     * Reloads the list and takes the server's current state of that match: its row is replaced,
     * or removed when the server no longer lists it.
     */
    public void refreshMatchById(final String matchId) {
        // After release there is no activity to fetch with, so nothing happens.
        if (activity == null || matchId == null) {
            return;
        }
        FriendsFetcher.fetchMatches(activity, new AuthManager.ResultCallback<MatchesResponse>() {
            @Override
            public void onSuccess(MatchesResponse result) {
                // release may run while the request is in flight; this check discards the late
                // result.
                if (activity == null) {
                    return;
                }
                // Only this match is taken from the response: every entry with its id is added
                // back, and if there is none the match disappears. The other matches in the
                // response are ignored. A failed request leaves the list unchanged.
                removeById(matchId);
                for (OpponentMatch match : result.getOpponentMatches()) {
                    if (matchId.equals(match.getId())) {
                        matches.add(match);
                    }
                }
                new MatchSorter().sort(matches, null);
                buildRows();
                notifyDataSetChanged();
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    /**
     * The status is cached even when no row shows that player, so rows bound later still pick it
     * up.
     */
    public void onStatusUpdated(StatusObject status) {
        if (status == null || status.getId() == null) {
            return;
        }
        statusById.put(status.getId(), status.getStatus());
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row.kind == ROW_MATCH) {
                // The status is also written into each matching opponent, and each hit redraws its
                // row.
                for (MPPlayer player : row.match.getOpponents()) {
                    if (status.getId().equals(player.getId())) {
                        player.setStatus(status.getStatus());
                        notifyItemChanged(i);
                    }
                }
            }
        }
    }

    private void removeById(String matchId) {
        // The loop runs backwards, so removing an entry does not shift the indexes still to be
        // visited.
        for (int i = matches.size() - 1; i >= 0; i--) {
            if (matches.get(i).getId() != null && matches.get(i).getId().equals(matchId)) {
                matches.remove(i);
            }
        }
    }

    /**
     * Example: matches [P1 Progress, R1 Requests, F1 Finished, F2 Finished] with moreByGroup
     * {Finished: true} give the rows Requests header, R1, Progress header, P1, Finished header,
     * F1, F2, Finished "more". Within a group, matches keep their list order. An empty group gets
     * no header and no "more" row, even when its flag is true.
     */
    private void buildRows() {
        rows.clear();
        if (type == Type.HISTORY) {
            for (OpponentMatch match : matches) {
                rows.add(new Row(ROW_MATCH, match.getGroup(), match));
            }
            return;
        }
        for (String group : GROUPS) {
            boolean headerAdded = false;
            for (OpponentMatch match : matches) {
                if (group.equals(match.getGroup())) {
                    if (!headerAdded) {
                        rows.add(new Row(ROW_HEADER, group, null));
                        headerAdded = true;
                    }
                    rows.add(new Row(ROW_MATCH, group, match));
                }
            }
            if (headerAdded && Boolean.TRUE.equals(moreByGroup.get(group))) {
                rows.add(new Row(ROW_MORE, group, null));
            }
        }
    }

    /**
     * Any group other than Requests and Progress takes the Finished title.
     */
    private static int groupTitle(String group) {
        switch (group) {
            case "Requests":
                return ResourceIds.group_requests;
            case "Progress":
                return ResourceIds.group_progress;
            default:
                return ResourceIds.group_finished;
        }
    }

    /**
     * Requests and Progress rows show a fixed status text; any other group shows the score, mine
     * first, for example "3 - 1".
     */
    private String statusLine(OpponentMatch match) {
        if ("Requests".equals(match.getGroup())) {
            return ResourceUtils.getString(ResourceIds.match_request_status);
        }
        if ("Progress".equals(match.getGroup())) {
            return ResourceUtils.getString(ResourceIds.match_progress_status);
        }
        return match.getMyScore() + " - " + match.getOpponentScore();
    }

    private void openMatch(OpponentMatch match) {
        // Both the dialog show and the transaction below would throw after the state is saved, and
        // after release there is no manager at all.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        if ("Requests".equals(match.getGroup())) {
            // A request is joined by building an invite from the match itself.
            MatchPanelFragment.newJoinInstance(MatchInviteObject.forMatch(match))
                    .show(fragmentManager, MatchPanelFragment.class.getSimpleName());
        } else {
            MatchDetailDialogFragment.newInstance(match)
                    .show(fragmentManager, MatchDetailDialogFragment.class.getSimpleName());
        }
    }

    private void openHistory(String group) {
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        // Replaces whatever is in the container with the history of that group; the back stack
        // entry brings the previous screen back.
        fragmentManager.beginTransaction()
                .replace(IdRes.fragment_container, HistoryFragment.newInstance(group), HistoryFragmentTags.HISTORY)
                .addToBackStack(HistoryFragmentTags.HISTORY)
                .commit();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).kind;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == ROW_MATCH) {
            return new MatchHolder(inflater.inflate(LayoutRes.item_mp_match, parent, false));
        }
        return new TextHolder(inflater.inflate(viewType == ROW_HEADER ? LayoutRes.item_mp_match_header : LayoutRes.item_mp_match_more, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Row row = rows.get(position);
        // Headers and "more" rows share TextHolder but are different view types, so a header
        // holder never picks up a "more" row's click listener.
        if (row.kind == ROW_HEADER) {
            ((TextHolder) holder).text.setText(ResourceUtils.getString(groupTitle(row.group)));
        } else if (row.kind == ROW_MORE) {
            ((TextHolder) holder).text.setText(ResourceUtils.getString(ResourceIds.show_more_matches));
            holder.itemView.setOnClickListener(v -> openHistory(row.group));
        } else {
            MatchHolder matchHolder = (MatchHolder) holder;
            // With no single opponent, the name is blank, the picture gets null and the presence
            // color is computed from null.
            MPPlayer opponent = MPPlayer.getSingleOpponent(row.match.getOpponents());
            matchHolder.nameText.setText(opponent != null ? opponent.getName() : "");
            MPPlayer.setProfileRoundImageView(matchHolder.avatarView, opponent != null ? opponent.getPicture() : null, 100);
            matchHolder.statusText.setText(statusLine(row.match));
            // containsKey rather than a null test, because a cached null status still overrides
            // the player's own value.
            String presence = opponent == null ? null
                    : statusById.containsKey(opponent.getId()) ? statusById.get(opponent.getId()) : opponent.getStatus();
            matchHolder.presenceView.setBackgroundColor(PresenceColors.forStatus(presence));
            // Set on every bind, because holders are reused for other matches.
            holder.itemView.setOnClickListener(v -> openMatch(row.match));
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class TextHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TextHolder(View view) {
            super(view);
            text = view.findViewById(IdRes.row_text);
        }
    }

    static class MatchHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final TextView nameText;
        final TextView statusText;
        final View presenceView;

        MatchHolder(View view) {
            super(view);
            avatarView = view.findViewById(IdRes.match_avatar);
            nameText = view.findViewById(IdRes.match_opponent_name);
            statusText = view.findViewById(IdRes.match_status_text);
            presenceView = view.findViewById(IdRes.match_presence);
        }
    }
}
