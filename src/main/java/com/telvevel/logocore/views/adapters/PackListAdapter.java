/*
 * Backs a list screen of packs for one pack type, turning each list position into one of six row
 * kinds: a type subheader, a regular, locked, completed or in-progress pack row, or a closing
 * "more soon" message. getView picks the kind through getItemViewType, inflates or reuses a row
 * with its view holder kept in the row tag, and hands pack rows to bindPackItem, which fills text,
 * progress, colors and the download controls. Completed multiple-choice rows that are not perfect
 * register their retake buttons by position, and one repeating one-second timer refreshes those
 * buttons. The owning fragment supplies download state and loading, and release must be called to
 * stop the timer and drop the fragment.
 */
package com.telvevel.logocore.views.adapters;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.LayoutConfig;
import com.telvevel.logocore.models.sync.MCGameData;
import com.telvevel.logocore.models.types.Pack;
import com.telvevel.logocore.models.types.PackType;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.utils.views.LImageView;
import com.telvevel.logocore.utils.views.LTextView;
import com.telvevel.logocore.views.PacksFragment;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PackListAdapter extends ArrayAdapter<Pack> {
	/**
	 * Owning fragment; set to null by release, after which download binding, download state
	 * updates and the header click do nothing.
	 */
	PacksFragment host;
	private ArrayList<Pack> packs;
    /**
     * Color key of the pack type, used to build the drawable name of the row background.
     */
    private String colorName;
    private boolean scrollableSubheader;
    /**
     * List position, already shifted for the subheader, of the last pack with at least one answer,
     * or -1 if none has answers.
     */
    private int lastAnsweredPosition;
    /**
     * Pack count taken at construction; getCount uses it rather than the current list size.
     */
    private int packCount;

	//retake timer
	private CountDownTimer countDownTimer;
	/**
	 * Cycles from 0 to 6, one step per timer round, and decides whether retake buttons show a
	 * countdown or their label.
	 */
	private int tickCount = 0;
	/**
	 * Packs whose retake button is shown, keyed by list position; refreshRetakeButtons reads the
	 * remaining time from these.
	 */
	private HashMap<Integer, Pack> packsByPosition = new HashMap<>();
	/**
	 * Retake button currently bound at each list position; an entry is removed when its button is
	 * rebound to another row.
	 */
	private HashMap<Integer, Button> retakeButtons = new HashMap<>();

	public PackListAdapter(PacksFragment fragment, ArrayList<Pack> packs, int typeId) {
		// The layout id -1 is never inflated by the base class, because getView inflates every row
		// itself.
		super(fragment.getContext(), -1, packs);
		host = fragment;
        colorName = Game.packTypesViewModel.getColor(typeId);
        packCount = packs.size();
        this.packs = packs;
        scrollableSubheader = Config.scrollable_subheader;

		lastAnsweredPosition = -1;
		// Keeps overwriting, so the last answered pack wins; e.g. with a subheader and answers
		// only on packs 0 and 2, the value ends at 3.
		for (int i = 0; i < packs.size(); i++){
			if (packs.get(i) != null && packs.get(i).getAnswersCount() > 0)
				lastAnsweredPosition = i + (scrollableSubheader?1:0);
		}
	}

	@Override
	public int getViewTypeCount(){
		// Row kinds 0 to 5 returned by getItemViewType, so the list keeps separate recycle pools
		// for each layout.
		return 6;
	}

    @Override
    public int getCount(){
        // One extra position at the top when the subheader scrolls with the list.
        return packCount + (scrollableSubheader?1:0);
    }

	@Override
	public int getItemViewType(int position) {
        // Checks run in order, so the more-soon row and the subheader win over any pack, and the
        // in-progress check comes before completed and locked.
        if (Config.packs_more_soon_message_enabled && position == getCount()-1)
            return 3;
		if (scrollableSubheader && position == 0)
			return 1;
        // Shifts back by one when position 0 is the subheader.
        Pack pack = getItem(scrollableSubheader?position-1:position);
		if (Config.multiple_choice_mode && MCGameData.isPackStartedAndInProgress(pack))
			return 5; //multiple choice packs in progress
		if (pack.isCompleted())
            return 4;
        // A locked pack at or before the last answered position still gets a regular row; e.g.
        // with lastAnsweredPosition 3, a locked pack at position 2 is shown as type 0.
        if (pack.isLocked() && position > lastAnsweredPosition)
            return 2;
		return 0; //regular packs
	}

	@Override
	public boolean isEnabled(int position) {
		// Only the more-soon row is not clickable; all rows are enabled when that message is
		// turned off.
		return !Config.packs_more_soon_message_enabled || (position != getCount()-1);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		PackViewHolder pvh;
		Context c = getContext();

		// Each case inflates its own layout on a fresh row and stores a holder in the tag, or
		// reads the holder back from a recycled row of the same type.
		switch (getItemViewType(position)) {
		case 0: //regular packs
            if (view == null) {
                view = ((LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(LayoutRes.packListItem, parent, false);
				ImageView imageView = view.findViewById(IdRes.packImage);
				imageView.setContentDescription(ResourceUtils.getString(ResourceIds.packImageDescription).replace("[pack_object]", ResourceUtils.getString(ResourceIds.packObject)));
				// The holder class follows the game mode, so the recycled cast below matches the
				// one made here.
				pvh = Config.multiple_choice_mode ? new MultipleChoiceViewHolder(view) : new PackItemViewHolder(view);
                view.setTag(pvh);
            }
			else {
				pvh = Config.multiple_choice_mode ? (MultipleChoiceViewHolder) view.getTag() : (PackItemViewHolder) view.getTag();
			}
			bindPackItem(position, pvh);
			break;
		case 1: //game type subheader
			TypeHeaderViewHolder thvh;
			if (view == null) {
				view = ((LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(LayoutRes.packListSubheader, parent, false);
				thvh = new TypeHeaderViewHolder(view);
				view.setTag(thvh);
			}
			else {
				thvh = (TypeHeaderViewHolder)view.getTag();
			}
			bindTypeHeader(thvh);
			break;
		case 2:
			UnlockViewHolder uvh;
			if (view == null) {
				view = ((LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(LayoutRes.packListItemLocked, parent, false);
				ImageView imageView = view.findViewById(IdRes.packImage);
				imageView.setContentDescription(ResourceUtils.getString(ResourceIds.packImageDescription).replace("[pack_object]", ResourceUtils.getString(ResourceIds.packObject)));
				uvh = new UnlockViewHolder(view);
				view.setTag(uvh);
			}
			else {
				uvh = (UnlockViewHolder)view.getTag();
			}
			bindPackItem(position, uvh);
			break;
		case 3:
			// Text is filled only when the row is inflated, since the message does not depend on
			// position or pack state.
			if (view == null) {
				view = ((LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(LayoutRes.packListMoreSoon, parent, false);
				((LTextView)view.findViewById(IdRes.moreSoonText)).setText(getContext().getResources()
                        .getString(ResourceIds.packsMoreSoon).replace("[pack_object_plural]", getContext().getResources().getString(ResourceIds.packObjectPlural)));
			}
			break;
		case 4:
			if (view == null) {
				view = ((LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(LayoutRes.packListItemCompleted, parent, false);
				ImageView imageView = view.findViewById(IdRes.packImage);
				imageView.setContentDescription(ResourceUtils.getString(ResourceIds.packImageDescription).replace("[pack_object]", ResourceUtils.getString(ResourceIds.packObject)));
				pvh = Config.multiple_choice_mode?new MultipleChoiceViewHolder(view):new PackItemViewHolder(view);
				view.setTag(pvh);
			}
			else {
				// Falls back to PackItemViewHolder when the tag is not a multiple-choice holder.
				pvh = Config.multiple_choice_mode && view.getTag() instanceof MultipleChoiceViewHolder?(MultipleChoiceViewHolder)view.getTag():(PackItemViewHolder)view.getTag();
			}
			bindPackItem(position, pvh);
			break;
		case 5:
			if (view == null) {
				view = ((LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(LayoutRes.packListItemInProgress, parent, false);
				ImageView imageView = view.findViewById(IdRes.packImage);
				imageView.setContentDescription(ResourceUtils.getString(ResourceIds.packImageDescription).replace("[pack_object]", ResourceUtils.getString(ResourceIds.packObject)));
				pvh = new MultipleChoiceViewHolder(view);
				view.setTag(pvh);
			}
			else {
				pvh = (MultipleChoiceViewHolder)view.getTag();
			}
			bindPackItem(position, pvh);
			break;
		}

		return view;
	}

	private void bindTypeHeader(TypeHeaderViewHolder thvh){
		int typeId = Game.getTypeId();
		PackType type = Game.packTypesViewModel.getTypeList().get(typeId);
		int answeredCount;

		// Each header view is optional: a layout without that id leaves the field null and the
		// step is skipped.
		if (thvh.typeImage != null)
			ImageLoader.getInstance().displayImage(type.getImageUrl(), thvh.typeImage);
		if (thvh.typeName != null){
			if (Game.packTypesViewModel.hasMultiple())
				thvh.typeName.setText(Game.packTypesViewModel.getNameById(typeId));
			else {
                String s = ResourceUtils.getString(ResourceIds.allPacksTitle).replace("[pack_object_plural]", ResourceUtils.getString(ResourceIds.packObjectPlural));
				thvh.typeName.setText(s);
			}
		}
		if (thvh.typeProgress != null) {
			String s;
			int total = Game.packs.getTypeLogoCount(typeId);
			if (Config.multiple_choice_mode){
				answeredCount = Game.answers.getTypeAnswersCount(typeId);
				// Percentage of answered logos in the whole type; e.g. 30 answered out of 120
				// gives 25.0, formatted with the percent resource in US locale.
				float percent = (answeredCount * 100.00f) / total;
				s = String.format(Locale.US, ResourceUtils.getString(ResourceIds.typeProgressPercent), percent);
			}
			else {
				answeredCount = Game.answers.getTypeAnswersCount(typeId);
				// Without multiple choice the progress shows a plain count such as "30/120".
				s = answeredCount + "/" + total;
			}
			thvh.typeProgress.setText(s);
		}
		if (thvh.typeLayout != null) {
			int packCount = Game.packs.getPacksListByType(typeId).size();
			int completedCount = Game.packs.getCompletedPacksCountByType(typeId);
			// The pack-count block is hidden when the type has no packs; otherwise it shows
			// completed over total and opens the settings dialog through the host's child fragment
			// manager.
			if (packCount > 0) {
				thvh.typePackCount.setText(completedCount + "/" + packCount);
				thvh.typeLayout.setVisibility(View.VISIBLE);
				thvh.typeLayout.setOnClickListener(v -> {
					if (host != null)
						AchievementDialogs.showSettings(host.getChildFragmentManager());
				});
			}
			else
				thvh.typeLayout.setVisibility(View.GONE);
		}
	}

	private void startRetakeTimer(){
		// Only one timer is ever created; later calls while it exists do nothing, and after
		// release the cancelled timer stays set, so no new one starts.
		if (countDownTimer == null) {
			// Runs for one second and restarts itself in onFinish, giving one refresh per second.
			countDownTimer = new CountDownTimer(1000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					//dont do anything
				}

				@Override
				public void onFinish() {
					tickCount++;
					// Wraps so values run 0 to 6; values 0 and 1 show the retake label and 2 to 6
					// show the remaining time, so each seven-second cycle shows the label for two
					// seconds and the countdown for five.
					if (tickCount == 7)
						tickCount = 0;
					refreshRetakeButtons(tickCount >= 2);
					start();
				}
			}.start();
		}
	}

	private void bindPackItem(int position, PackViewHolder pvh){
		Context c = getContext();
		Pack pack = getItem(scrollableSubheader?position-1:position);
		// An empty list entry leaves the row as it was and skips the download controls.
		if (pack == null)
			return;
		int answerCount = pack.getAnswersCount();
        int count = pack.getLogosCount();

		if (pvh.itemImage != null)
			ImageLoader.getInstance().displayImage(pack.getImageUrl(), pvh.itemImage);
		if (pvh.itemName != null)
			pvh.itemName.setText(pack.getName());
		if (pvh.newFlag != null)
			pvh.newFlag.setVisibility(pack.hasNewFlag() && pack.getAnswersCount() == 0? View.VISIBLE : View.GONE);

		if (LayoutConfig.has_pack_color) {
            // getIdentifier returns 0 when no drawable has that name, so the next line falls back
            // to the default row background.
            int bgResId = c.getResources().getIdentifier("bg_packs_list_item_" + colorName, "drawable", c.getPackageName());
            bgResId = bgResId <= 0 ? DrawableRes.packListItemBackground : bgResId;
            // Padding is saved and reapplied because setting a background resource can reset the
            // view's padding to the drawable's own.
            int[] padding = new int[]{
                    pvh.itemLayout.getPaddingLeft(),
                    pvh.itemLayout.getPaddingTop(),
                    pvh.itemLayout.getPaddingRight(),
                    pvh.itemLayout.getPaddingBottom()
            };
			pvh.itemLayout.setBackgroundResource(bgResId);
            pvh.itemLayout.setPadding(padding[0], padding[1], padding[2], padding[3]);
		}

		if (pvh instanceof PackItemViewHolder) {
			PackItemViewHolder pivh = (PackItemViewHolder)pvh;
            // Float division before scaling; e.g. 7 of 20 answered gives 0.35, so 35, shown as
            // "35%" and used as the layout weight of the second progress segment.
            int percentProgress = (int)(answerCount / (float) count * 100);
			if (pvh.itemStats != null)
				pvh.itemStats.setText(answerCount + "/" + count);
			if (pivh.percentText != null)
				pivh.percentText.setText(percentProgress + "%");
			if (pivh.secondDivider != null) {
				LinearLayout.LayoutParams secondDividerParams =
						new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, percentProgress);
				pivh.secondDivider.setLayoutParams(secondDividerParams);
				// The segment turns to the complete style once answers reach the logo count.
				if (answerCount >= count)
					pivh.secondDivider.setBackgroundResource(DrawableRes.progressBarComplete);
				else
					pivh.secondDivider.setBackgroundResource(DrawableRes.progressBarIncomplete);
			}
		}
		else if (pvh instanceof MultipleChoiceViewHolder) {
			MultipleChoiceViewHolder mcpvh = (MultipleChoiceViewHolder)pvh;
			// A recycled row's button leaves the position it was bound at before, so the timer
			// writes on it only the countdown of the pack it shows now.
			if (retakeButtons != null)
				retakeButtons.values().remove(mcpvh.retakeButton);
			// Format resource taking the logo count, with the plural object word substituted
			// afterwards.
			String logosText = ResourceUtils.getString(ResourceIds.packObjectsCount);
			if (pvh.itemStats != null)
                pvh.itemStats.setText(String.format(Locale.US, logosText, count).replace("[object_plural]", ResourceUtils.getString(ResourceIds.objectPlural)));

			if (MCGameData.isPackStartedAndInProgress(pack)) {
				if (mcpvh.progressText != null) {
					// Remaining logos in the running attempt; e.g. 10 logos with progress 7 leaves
					// 3 and the plural text, while exactly 1 takes the singular string.
					int logosLeft = count - MCGameData.getPackProgress(pack.getPid());
					String s;
					if (logosLeft == 1)
						s = ResourceUtils.getString(ResourceIds.oneObjectLeft).replace("[object]", ResourceUtils.getString(ResourceIds.objectSingular));
					else {
						s = String.format(Locale.US, ResourceUtils.getString(ResourceIds.objectsLeft), logosLeft)
								.replace("[object_plural]", ResourceUtils.getString(ResourceIds.objectPlural));
					}
					mcpvh.progressText.setVisibility(View.VISIBLE);
					mcpvh.progressText.setText(s);
				}
			} else if (pack.isCompleted() && mcpvh.checkIcon != null && mcpvh.retakeButton != null){
				// A perfect score shows the check mark; any other result shows the retake button
				// instead.
				if (MCGameData.isPackPerfectScore(pack.getPid())) {
					mcpvh.checkIcon.setVisibility(View.VISIBLE);
					mcpvh.retakeButton.setVisibility(View.GONE);
				}
				else {
					mcpvh.checkIcon.setVisibility(View.GONE);
					mcpvh.retakeButton.setVisibility(View.VISIBLE);
					long ms = MCGameData.calcRetakeAvailableIn(pack.getPid());
					mcpvh.retakeButton.setText(ResourceUtils.getString(ResourceIds.retake));
					mcpvh.retakeButton.setAlpha(1f);
					// Registers the pack and button under this list position so the timer can
					// update the button text later.
					if (packsByPosition != null)
						packsByPosition.put(position, pack);
					if (retakeButtons != null)
						retakeButtons.put(position, mcpvh.retakeButton);
					// The timer starts only when a retake is still waiting; otherwise the button
					// keeps the plain retake label.
					if (ms > 0)
						startRetakeTimer();
				}
				if (mcpvh.progressText != null){
					int score = MCGameData.getPackResult(pack.getPid());
					// Score is clamped to 0..100 before it is formatted and colored.
					if (score > 100)
						score = 100;
					else if (score < 0)
						score = 0;
					String s = String.format(Locale.US, ResourceUtils.getString(ResourceIds.packScore), score);
					mcpvh.progressText.setText(s);
					mcpvh.progressText.setTextColor(AppUtils.getScoreColor(score));
				}
				if (mcpvh.scoreText != null) {
					// When the layout has a score view, it is cleared and the answered-of-total
					// text goes into the stats line instead.
					mcpvh.scoreText.setText("");
					String s2 = String.format(Locale.US, ResourceUtils.getString(ResourceIds.packAnswersOfTotal), answerCount, count);
					mcpvh.itemStats.setText(s2);
				}
			}
		}
		else if (pvh instanceof UnlockViewHolder){
			UnlockViewHolder uvh = (UnlockViewHolder)pvh;
			if (pvh.itemStats != null)
				pvh.itemStats.setText(answerCount + "/" + count);
			if (uvh.unlockMessage != null){
				String m = pack.getUnlockMessage();
				// The unlock message is rendered as HTML, so markup in it becomes styled text.
				uvh.unlockMessage.setText(Html.fromHtml(m));
			}
		}

		// Runs for every row kind that reaches this point, so download controls follow the pack's
		// current state.
		bindDownloadState(pack, pvh);
	}

	public void applyDownloadState(DownloadState state, PackViewHolder pvh){
		if (host == null || host.getActivity() == null)
			return;
		// Posted to the UI thread because it is also called from download callbacks; it returns
		// early when the host or its activity is gone.
		host.getActivity().runOnUiThread(() -> {
			switch (state) {
				case NOT_DOWNLOADED:
				// An error looks the same as not downloaded, so the download button shows again
				// for another try.
				case ERROR:
					setVisibleIfPresent(pvh.primaryImage, View.VISIBLE);
					setVisibleIfPresent(pvh.progressBar, View.GONE);
					setVisibleIfPresent(pvh.secondaryImage, View.GONE);
					break;
				case DOWNLOADING:
					setVisibleIfPresent(pvh.primaryImage, View.GONE);
					setVisibleIfPresent(pvh.progressBar, View.VISIBLE);
					setVisibleIfPresent(pvh.secondaryImage, View.GONE);
					break;
				case DOWNLOADED:
					setVisibleIfPresent(pvh.primaryImage, View.GONE);
					setVisibleIfPresent(pvh.progressBar, View.GONE);
					setVisibleIfPresent(pvh.secondaryImage, View.VISIBLE);
					break;
			}
		});
	}

	private void bindDownloadState(Pack pack, PackViewHolder pvh){
		if (host == null)
			return;
		// With offline mode off, all three download controls are hidden and no click handler is
		// set.
		if (!Config.isOfflineModeEnabled()) {
			setVisibleIfPresent(pvh.progressBar, View.GONE);
			setVisibleIfPresent(pvh.primaryImage, View.GONE);
			setVisibleIfPresent(pvh.secondaryImage, View.GONE);
			return;
		}

		if (pvh.primaryImage != null)
		pvh.primaryImage.setOnClickListener(v -> {
			if (host.canOpenPack(pack))
				applyDownloadState(DownloadState.DOWNLOADED, pvh);
			else
				host.loadPackData(pack, packs, () -> applyDownloadState(DownloadState.DOWNLOADED, pvh), new PackDownloadCallback(this, pvh, pack));
		});

		// Initial state: openable means downloaded, a pack the host reports as open means
		// downloading, anything else not downloaded.
		if (host.canOpenPack(pack))
			applyDownloadState(DownloadState.DOWNLOADED, pvh);
		else if (host.isPackOpen(pack))
			applyDownloadState(DownloadState.DOWNLOADING, pvh);
		else
			applyDownloadState(DownloadState.NOT_DOWNLOADED, pvh);
	}

	/**
	 * Null views are skipped, since layouts may lack any of the optional controls.
	 */
	void setVisibleIfPresent(View v, int visibility){
		if (v != null) v.setVisibility(visibility);
	}

	private void refreshRetakeButtons(boolean showRemainingTime){
		// Walks registered positions and updates only those that still have a button in
		// retakeButtons; positions whose button was rebound elsewhere are skipped.
		for (Map.Entry<Integer, Pack> entry: packsByPosition.entrySet()){
			Button btn = retakeButtons != null ? retakeButtons.get(entry.getKey()) : null;
			if (btn != null) {
				Pack pack = entry.getValue();
				long ms = MCGameData.calcRetakeAvailableIn(pack.getPid());
				// While time remains, the text alternates between countdown and label by the timer
				// phase; once it reaches zero the label stays.
				if (ms > 0) {
					btn.setAlpha(1f);
					if (showRemainingTime)
						btn.setText(AppUtils.formatHoursMinutesSeconds(ms));
					else
						btn.setText(ResourceUtils.getString(ResourceIds.retake));
				}
				else {
					btn.setAlpha(1f);
					btn.setText(ResourceUtils.getString(ResourceIds.retake));
				}
			}
		}
	}

	/**
	 * Stops the retake timer and detaches the fragment; call when the list is torn down.
	 */
	public void release(){
		if (countDownTimer != null)
			countDownTimer.cancel();
		if (host != null)
			host = null;
	}

    /**
     * Caches the subheader views; any id missing from the layout leaves its field null.
     */
    public static class TypeHeaderViewHolder {
        private ImageView typeImage;
        private TextView typeName;
        private TextView typeProgress;
        private LinearLayout typeLayout;
        private TextView typePackCount;

        public TypeHeaderViewHolder(View v){
            typeImage = v.findViewById(IdRes.typeImage);
            typeName = v.findViewById(IdRes.typeName);
            typeProgress = v.findViewById(IdRes.typeProgress);
            typeLayout = v.findViewById(IdRes.typeLayout);
            typePackCount = v.findViewById(IdRes.typePackCount);
        }
    }

    /**
     * Views shared by every pack row kind; fields stay null when the inflated layout lacks the id,
     * which the bind code checks.
     */
    public static class PackViewHolder {
        public RelativeLayout itemLayout;
        public ImageView itemImage;
        TextView newFlag;
        public TextView itemName;
        public TextView itemStats;
		public LImageView primaryImage;
		public LImageView secondaryImage;
		public ProgressBar progressBar;

        public PackViewHolder(View v){
            itemLayout = v.findViewById(IdRes.itemLayout);
            itemImage = v.findViewById(IdRes.packImage);
            itemName = v.findViewById(IdRes.itemName);
            newFlag = v.findViewById(IdRes.newFlag);
            itemStats = v.findViewById(IdRes.itemStats);
            progressBar = v.findViewById(IdRes.downloadProgress);
			primaryImage = v.findViewById(IdRes.downloadButton);
			secondaryImage = v.findViewById(IdRes.downloadedIcon);
        }
    }

    /**
     * Holder for regular and completed rows outside multiple-choice mode, adding the percentage
     * text and progress segments.
     */
    public static class PackItemViewHolder extends PackViewHolder {
		LImageView downloadButton;

		TextView percentText;
        public View firstDivider;
        View secondDivider;

        public ImageView checkIcon;
        public TextView progressText;
        public Button retakeButton;

        PackItemViewHolder(View v){
            super(v);
            firstDivider = v.findViewById(IdRes.firstDivider);
            secondDivider = v.findViewById(IdRes.secondDivider);
            percentText = v.findViewById(IdRes.percentText);

            checkIcon = v.findViewById(IdRes.checkIcon);
            progressText = v.findViewById(IdRes.progressText);
            retakeButton = v.findViewById(IdRes.retakeButton);
			downloadButton = v.findViewById(IdRes.downloadButton);
        }
    }

    /**
     * Holder for multiple-choice rows, adding the check mark, progress and score texts and the
     * retake button.
     */
    public static class MultipleChoiceViewHolder extends PackViewHolder {
        public ImageView checkIcon;
        public TextView progressText;
        public TextView scoreText;
        public Button retakeButton;
        public ImageView downloadButton;

        public MultipleChoiceViewHolder(View v){
            super(v);
            checkIcon = v.findViewById(IdRes.checkIcon);
            progressText = v.findViewById(IdRes.progressText);
            scoreText = v.findViewById(IdRes.scoreText);
            retakeButton = v.findViewById(IdRes.retakeButton);
            downloadButton = v.findViewById(IdRes.downloadButton);
        }
    }

    /**
     * Holder for locked rows, adding the unlock message and tooltip container.
     */
    public static class UnlockViewHolder extends PackViewHolder {
        public TextView unlockMessage;
        public ToolTipRelativeLayout tooltipLayout;

        public UnlockViewHolder(View v){
            super(v);
            unlockMessage = v.findViewById(IdRes.unlockMessage);
            tooltipLayout = v.findViewById(IdRes.tooltipLayout);
        }
    }

	/**
	 * Display states for the download controls, mapped to view visibility by applyDownloadState.
	 */
	enum DownloadState {
    	NOT_DOWNLOADED,
		DOWNLOADING,
		DOWNLOADED,
		ERROR
	}
}
