/*
 * Full-screen dialog that compares the current user with one multiplayer opponent and lists the
 * matches between them. onCreateView reads the OpponentMatch argument stored by newInstance, fills
 * both player panels and the win-loss record, shows the spinner and requests the match list. The
 * request goes through DeviceInfo and MPNetworkService. OpponentMatchesCallback passes a
 * successful result back to showMatches, which fills the list and hides the spinner. The rematch
 * button closes the dialog, while opponent updates and accepted rematches reload the same list.
 */
package com.telvevel.logocore.views.multiplayer.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.helpers.network.MPNetworkService;
import com.telvevel.logocore.helpers.network.NetworkServiceFactory;
import com.telvevel.logocore.helpers.socket.ActionQueue;
import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.models.DeviceInfo;
import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.multiplayer.Match;
import com.telvevel.logocore.models.multiplayer.OpponentMatch;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.ApiUrls;
import com.telvevel.logocore.utils.views.LButton;
import com.telvevel.logocore.utils.views.LImageView;
import com.telvevel.logocore.utils.views.LTextView;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;
import com.telvevel.logocore.views.dialogs.BaseDialogFragment;
import com.telvevel.logocore.views.multiplayer.adapters.MatchesAdapter;
import com.telvevel.logocore.views.multiplayer.history.HistoryFragment;
import com.telvevel.logocore.views.multiplayer.history.HistoryFragmentTags;
import com.squareup.picasso.Picasso;

import app.resources.DrawableRes;
import app.resources.DimenRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResStyle;

import java.util.ArrayList;

/**
 * Also receives MultiplayerDialogs listener calls, and onDismissRequested simply closes the
 * dialog.
 */
public class MatchDetailDialogFragment extends BaseDialogFragment implements MultiplayerDialogs.Listener {
	private View rootView;

	private LTextView myNameText;
	private LButton myLevelButton;
	private LTextView myCountryText;
	private LImageView myFlagView;
	private LImageView myPictureView;

	private LTextView opponentNameText;
	private LButton opponentLevelButton;
	private LTextView opponentCountryText;
	private LImageView opponentFlagView;
    private LImageView opponentPictureView;

	private LTextView recordText;

	private LButton rematchButton;
	private LImageView closeButton;

    private ProgressBar progressBar;
	private RecyclerView matchList;

	/**
	 * The single opponent taken from the argument in onCreateView. Every request URL and id
	 * comparison below needs it set first.
	 */
	private MPPlayer opponent;
	/**
	 * Called by OpponentMatchesCallback on a successful response. The first call builds a
	 * MatchesAdapter around the list, and later reloads keep that adapter and only replace its
	 * matches. It always ends by hiding the spinner.
	 */
	void showMatches(ArrayList<Match> matches){
		RecyclerView.Adapter adapter = matchList.getAdapter();
		if(adapter == null){
			MatchesAdapter matchesAdapter = new MatchesAdapter(this, opponent, matches);
			matchList.setAdapter(matchesAdapter);
		}
		else {
			MatchesAdapter matchesAdapter = (MatchesAdapter)adapter;
			if(matchesAdapter != null){
				matchesAdapter.setMatches(matches);
			}
		}
		showLoading(false);
	}
	/**
	 * Switches the spinner and the list as a pair, so exactly one of them is visible.
	 */
	private void showLoading(boolean show){
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        matchList.setVisibility(show ? View.GONE : View.VISIBLE);
	}
	/**
	 * Asks a visible HistoryFragment tagged HISTORY to refresh. It does nothing when the dialog
	 * has no fragment manager or no such fragment is visible.
	 */
	private void refreshParentFragment() {
		if(getFragmentManager() != null){
			Fragment fragment = AppUtils.findVisibleFragment(getFragmentManager(), HistoryFragmentTags.HISTORY);
			if(fragment instanceof HistoryFragment){
				((HistoryFragment)fragment).refresh();
			}
		}
	}
	/**
	 * The URL is the matches-with-opponent base plus "/" and the opponent id, so id 42 gives
	 * base/42. Device info JSON and the stored auth token are sent with it. The request starts
	 * only once DeviceInfo supplies its instance and runs asynchronously, so the result arrives
	 * later in OpponentMatchesCallback.
	 */
	private void loadOpponentMatches(){
		DeviceInfo.getInstance((DeviceInfo deviceInfo) -> {
			String url = ApiUrls.matchesWithOpponentUrl + "/" + opponent.getId();
			MPNetworkService service = NetworkServiceFactory.getClient().create(MPNetworkService.class);
			service.getOpponentMatches(url,
				deviceInfo.toJsonString(),
				AppPreferences.getAuthToken()).enqueue(new OpponentMatchesCallback(this));
		});
	}
	private void trackRematch(){
		Analytics.logEvent(getActivity(), "mp_rematch", "source", "history_screen");
	}

	public void closeDialog(){
		dismissAllowingStateLoss();
	}
	/**
	 * Reload hook for rematch and opponent-update events. It does not show the spinner again, so
	 * the old list stays visible until showMatches replaces it.
	 */
	public void reloadMatches(){
	    loadOpponentMatches();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, ResStyle.FullScreenDialog);
		setAnimationStyle(ResStyle.DialogAnimation);
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setFullScreen(true);
		Bundle bundle = this.getArguments();
		// Precondition: the fragment was built by newInstance, and this key must match the one
		// used there.
		OpponentMatch opponentMatch = (OpponentMatch)bundle.getSerializable("opponent_match");
		opponent = MPPlayer.getSingleOpponent(opponentMatch.getOpponents());

		this.rootView = inflater.inflate(LayoutRes.dialog_mp_opponent_matches, container, false);
		//me
		myNameText = this.rootView.findViewById(IdRes.user_name);
		myLevelButton = this.rootView.findViewById(IdRes.user_level);
		myCountryText = this.rootView.findViewById(IdRes.my_country);
		myFlagView = this.rootView.findViewById(IdRes.my_flag);
		myPictureView = this.rootView.findViewById(IdRes.my_picture);
		//opponent
		opponentNameText = this.rootView.findViewById(IdRes.opponent_name);
		opponentLevelButton = this.rootView.findViewById(IdRes.opponent_level);
		opponentCountryText = this.rootView.findViewById(IdRes.opponent_country);
		opponentFlagView = this.rootView.findViewById(IdRes.opponent_flag);
		opponentPictureView = this.rootView.findViewById(IdRes.opponent_picture);
		//match record
        recordText = this.rootView.findViewById(IdRes.record_text);
		//close
        closeButton = this.rootView.findViewById(IdRes.close_button);

		matchList = this.rootView.findViewById(IdRes.matches_list);
		rematchButton = this.rootView.findViewById(IdRes.rematch_button);
        progressBar = this.rootView.findViewById(IdRes.progress_bar);

		User user = User.getInstance();

		ImageView backgroundView = this.rootView.findViewById(IdRes.background_image);
		if(backgroundView != null) {
			Picasso.with(getActivity()).load(DrawableRes.bg_match_history).fit().centerInside().into(backgroundView);
		}

		myNameText.setText(user.getName());
        MPPlayer.setCountryName(myCountryText, user.getCountry());
		MPPlayer.setPlayerLevel(myLevelButton, user.getLevel());
        MPPlayer.setProfileRoundImageView(myPictureView, user.getPicture(), 250);
        MPPlayer.setCountryFlag(myFlagView, user.getCountry());

		opponentNameText.setText(opponent.getName());
        MPPlayer.setCountryName(opponentCountryText, opponent.getCountry());
		MPPlayer.setPlayerLevel(opponentLevelButton, opponent.getLevel());
        MPPlayer.setProfileRoundImageView(opponentPictureView, opponent.getPicture(), 250);
        MPPlayer.setCountryFlag(opponentFlagView, opponent.getCountry());

        // Wins come first, so 3 wins and 5 losses display as "3 - 5".
        recordText.setText(opponentMatch.getMyWins() + " - " + opponentMatch.getMyLosses());
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
	    matchList.setLayoutManager(layoutManager);
	    matchList.setHasFixedSize(true);

		// The spinner is shown before the request, so the list stays hidden until showMatches
		// runs.
		showLoading(true);
		loadOpponentMatches();

        AppUtils.setCompoundDrawablesScaled(rematchButton, (int)ResourceUtils.getDimension(DimenRes.rematch_icon_size), 0);
        rematchButton.setOnClickListener(v -> {
            if(getActivity() != null){
                // Runs only once a connection is available. It then shows the rematch dialog, logs
                // the event, closes this dialog and finally asks the history screen to refresh.
                ActionQueue.getInstance().runWhenConnected(getActivity(), true,
                        () -> {
                            AchievementDialogs.showRematch(getFragmentManager(), opponent);
                            trackRematch();
                            closeDialog();
                            refreshParentFragment();
                        });
            }
        });
		closeButton.setOnClickListener(v -> closeDialog());

		return this.rootView;
	}

	public void onRematchAccepted(String gameId) {
	    reloadMatches();
    }

	/**
	 * Reloads once for each entry whose id equals this dialog's opponent id. Updates that involve
	 * only other players are ignored.
	 */
	public void handleOpponentUpdate(OpponentMatch opponentMatch) {
		for(MPPlayer player : opponentMatch.getOpponents()){
			if(player.getId().equals(opponent.getId())){
				reloadMatches();
			}
		}
	}
	@Override
	public void onDismissRequested() {
		closeDialog();
	}
	/**
	 * Uses the same opponent-id check as handleOpponentUpdate and reloads for each matching entry.
	 */
	public void reloadIfOpponentPresent(OpponentMatch opponentMatch) {
		for(MPPlayer player : opponentMatch.getOpponents()){
			if(player.getId().equals(opponent.getId())){
				reloadMatches();
			}
		}
	}

	/**
	 * Stores the match under the key that onCreateView reads, so the dialog must be created
	 * through this factory.
	 */
	public static MatchDetailDialogFragment newInstance(OpponentMatch opponentMatch) {
		MatchDetailDialogFragment fragment = new MatchDetailDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("opponent_match", opponentMatch);
		fragment.setArguments(args);
		return fragment;
	}
}
