/*
 * Shows one group of the user's matches in a list, with a title chosen by the group name passed in
 * through newInstance. onCreateView wires the views and an adapter and then starts refresh, which
 * first waits for DeviceInfo and then queries the server for that group. The Retrofit callbacks
 * sort the returned matches into the adapter, or show a text for an empty result or an error. The
 * adapter field doubles as a liveness flag: onDestroyView nulls it, and late callbacks stop when
 * they find it null.
 */
package com.telvevel.logocore.views.multiplayer.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.helpers.network.MPNetworkService;
import com.telvevel.logocore.helpers.network.NetworkServiceFactory;
import com.telvevel.logocore.helpers.sorting.MatchSorter;
import com.telvevel.logocore.models.DeviceInfo;
import com.telvevel.logocore.models.responses.MatchesResponse;
import com.telvevel.logocore.utils.ApiUrls;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.multiplayer.adapters.MatchListAdapter;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All the user's matches of one group ("Finished", "Progress" or "Requests"), opened from the
 * "show more" row of the match list.
 */
public class HistoryFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the group name that getGroup reads back.
     */
    private static final String ARG_GROUP = "group";

    private RecyclerView list;
    private ProgressBar progressBar;
    private TextView messageText;
    private MatchListAdapter adapter;

    public static HistoryFragment newInstance(String group) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_GROUP, group);
        fragment.setArguments(args);
        return fragment;
    }

    private String getGroup() {
        // With no arguments, or no group in them, the group is "Finished", so the screen always
        // has a valid group to show and request.
        return getArguments() != null ? getArguments().getString(ARG_GROUP, "Finished") : "Finished";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_mp_history, container, false);
        list = view.findViewById(IdRes.history_list);
        progressBar = view.findViewById(IdRes.history_progress);
        messageText = view.findViewById(IdRes.history_message);
        TextView titleText = view.findViewById(IdRes.history_title);
        // Any group other than "Requests" or "Progress", including an unknown one, gets the
        // finished title, although the raw group text is still what goes to the server.
        switch (getGroup()) {
            case "Requests":
                titleText.setText(ResourceUtils.getString(ResourceIds.group_requests));
                break;
            case "Progress":
                titleText.setText(ResourceUtils.getString(ResourceIds.group_progress));
                break;
            default:
                titleText.setText(ResourceUtils.getString(ResourceIds.group_finished));
                break;
        }
        view.findViewById(IdRes.history_back).setOnClickListener(v -> {
            // Popping the back stack after the state is saved would throw an
            // IllegalStateException, so a click that late does nothing.
            if (getFragmentManager() != null && !getFragmentManager().isStateSaved()) {
                getFragmentManager().popBackStack();
            }
        });
        // The HISTORY type and the null last argument set up the adapter for this screen; it is
        // released again in onDestroyView.
        adapter = new MatchListAdapter(getActivity(), getFragmentManager(), MatchListAdapter.Type.HISTORY, null);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        // Here getView() is still null, because the view has not been returned yet, so it is the
        // list field being set that lets this first load through the guard in refresh.
        refresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing the adapter and nulling the field marks the view as gone, and both callbacks
        // in refresh check for this before they touch the views.
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
    }

    /**
     * Loads the group again from the server.
     */
    public void refresh() {
        // Returns only when neither the view nor the list exists, meaning onCreateView has not run
        // yet.
        if (getView() == null && list == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Hides the message left by an earlier load, so a reload that succeeds with matches shows
        // only the list.
        messageText.setVisibility(View.GONE);
        final String group = getGroup();
        // The request waits for DeviceInfo to be ready, and its JSON form is sent with the group
        // and the auth token. The group is read once beforehand, so every step of this load uses
        // the same value.
        DeviceInfo.getInstance(deviceInfo -> {
            MPNetworkService service = NetworkServiceFactory.getInstance().createService(MPNetworkService.class);
            service.findMatches(ApiUrls.matchesFindByUrl, group, deviceInfo.toJsonString(), AppPreferences.getAuthToken())
                    .enqueue(new Callback<MatchesResponse>() {
                        @Override
                        public void onResponse(Call<MatchesResponse> call, Response<MatchesResponse> response) {
                            // The response can arrive after onDestroyView; a null adapter means
                            // the views are gone, so nothing is updated.
                            if (adapter == null) {
                                return;
                            }
                            progressBar.setVisibility(View.GONE);
                            if (response.isSuccessful() && response.body() != null) {
                                // The server's list is sorted in place before it goes to the
                                // adapter, so rows appear in MatchSorter's order.
                                new MatchSorter().sort(response.body().getOpponentMatches(), null);
                                adapter.setMatches(null, response.body().getOpponentMatches());
                                // An empty but successful result still clears the list through
                                // setMatches and then explains itself with the no-matches text.
                                if (response.body().getOpponentMatches().isEmpty()) {
                                    showMessage(ResourceUtils.getString(ResourceIds.no_matches_message));
                                }
                            } else {
                                // An HTTP error or an empty body counts as a connection error,
                                // just as a failed call does in onFailure.
                                showMessage(ResourceUtils.getString(ResourceIds.connection_error));
                            }
                        }

                        @Override
                        public void onFailure(Call<MatchesResponse> call, Throwable t) {
                            if (adapter == null) {
                                return;
                            }
                            progressBar.setVisibility(View.GONE);
                            showMessage(ResourceUtils.getString(ResourceIds.connection_error));
                        }
                    });
        });
    }

    /**
     * Puts a text into the message view and shows it, under the list area.
     */
    private void showMessage(String message) {
        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
    }
}
