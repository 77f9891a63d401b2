/*
 * Shows the packs of the currently selected pack type as a list, with a side drawer listing the
 * pack types to switch between. onCreateView binds the views, applies any saved type id, then
 * builds the headers, the drawer and the pack list in that order; all of them read global Game
 * state and are rebuilt when the type changes or an AppEvent arrives on the EventBus. Picking a
 * pack either downloads it and opens the logos screen, or, in multiple choice mode, goes through
 * onPackSelected, which may show a perfect score or retake dialog before opening the pager at the
 * saved progress. Refreshes that arrive within 2.5 seconds of the first list load are delayed on a
 * Handler. onDestroyView removes those pending tasks, the tooltips, the tutorial and the
 * subscriptions.
 */
package com.telvevel.logocore.views;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvevel.logocore.helpers.AchievementDetector;
import com.telvevel.logocore.helpers.LanguageHelper;
import com.telvevel.logocore.helpers.PackDownloadHelper;
import com.telvevel.logocore.helpers.SoundPlayer;
import com.telvevel.logocore.helpers.ToastHelper;
import com.telvevel.logocore.helpers.TutorialHelper;
import com.telvevel.logocore.helpers.ads.AdManager;
import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.helpers.services.analytics.ScreenTracker;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.sync.CurrentAttempt;
import com.telvevel.logocore.models.sync.GameData;
import com.telvevel.logocore.models.sync.MCGameData;
import com.telvevel.logocore.models.sync.MCPackData;
import com.telvevel.logocore.models.types.Pack;
import com.telvevel.logocore.models.types.PackType;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.CrashLog;
import com.telvevel.logocore.utils.EventBus;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.CompletionCallback;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.adapters.PackListAdapter;
import com.telvevel.logocore.views.adapters.SimplePackListAdapter;
import com.telvevel.logocore.views.adapters.PackTypeAdapter;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;
import com.telvevel.logocore.views.dialogs.AnimationAdapter;
import com.telvevel.logocore.views.dialogs.PackListenerHost;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import app.resources.AnimRes;
import app.resources.ColorIds;
import app.resources.DrawableRes;
import app.resources.EventRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;
import app.rate.AppHost;

import io.reactivex.disposables.CompositeDisposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * This class implements the Packs fragment which displays a list
 * of available logo packs to the user.
 */
public class PacksFragment extends BaseFragment implements PackListenerHost.PackListener {

    /**
     * Bound in onCreateView; setupPacksList gives it a new adapter on every rebuild.
     */
    ListView packsList;

    /**
     * Drawer list of pack types; when the layout lacks it, setupTypeList returns without doing
     * anything.
     */
    ListView typeList;

    TextView titleText;

    TextView progressText;

    ImageView typeImage;

    /**
     * Only written inside the completedBox null check, so it is taken to be present whenever that
     * box is.
     */
    TextView completedText;

    LinearLayout completedBox;

    /**
     * Null when the layout has no drawer; isDrawerOpen and closeDrawerIfOpen then both return
     * false.
     */
    DrawerLayout drawerLayout;

    ImageView drawerButton;

    /**
     * While this is enabled, opening a pack shows no interstitial, the solved count is not
     * reported and the offline dialog is held back.
     */
    private TutorialHelper tutorial;

    /**
     * The click listener indexes this list by row position, so it must be the same list that the
     * current type adapter was given.
     */
    private ArrayList<PackType> packTypes;

    /**
     * Replaced by setupPacksList; onPacksChanged only notifies it, and onDestroyView releases it
     * when it is a PackListAdapter.
     */
    private ArrayAdapter<Pack> packAdapter;

    // Time of the first list load. Refreshes requested shortly
    // after it are delayed so the list animation can finish.
    private long lastLoadTime = 0;
    /**
     * False until the first setupPacksList call; after that, rebuilt lists skip the entry
     * animation.
     */
    private boolean listLoaded = false;

    /**
     * Set by onPackSelected and read by openLogoPager and retryPack, so those two must only run
     * after a pack has been selected.
     */
    private Pack selectedPack;

    // When set, the next list setup restores the saved position
    // in the pack list.
    public static boolean restoreScroll = false;
    // Subscriptions
    private CompositeDisposable disposables;

    /**
     * Taken from the hosting MainActivity; stays null when there is no activity at view creation,
     * and canOpenPack then returns false.
     */
    PackDownloadHelper packLoader;

    /**
     * Rebuilds the pack list later while holding only a weak reference, so a queued task never
     * keeps the fragment alive and does nothing once the fragment is collected, detached or
     * hidden.
     */
    private static class PacksRefreshTask implements Runnable {
        private WeakReference<PacksFragment> fragmentRef;

        public PacksRefreshTask(PacksFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            PacksFragment fragment = fragmentRef.get();
            if (fragment != null) {
                if (!fragment.isAdded() || !fragment.isVisible()) return;
                fragment.setupPacksList();
            }
        }
    }

    // Handler
    private Handler uiHandler;

    /**
     * The parent must be a PackTabsFragment or null, and the activity must implement
     * ScreenTracker.InterstitialScreen, or the casts throw. In multiple choice mode the header
     * names the selected type when there are several types, and otherwise shows the generic packs
     * header.
     */
    private void updateParentHeader() {
        int typeId = Game.getTypeId();
        PackTabsFragment packTabsFragment = (PackTabsFragment) getParentFragment();

        if (packTabsFragment != null && packTabsFragment.getView() != null) {
            View headerBackground = packTabsFragment.getView().findViewById(IdRes.header_background);
            if (headerBackground != null) headerBackground.setBackgroundColor(ResourceUtils.getColor(ColorIds.packs_header_background));
            packTabsFragment.clearHeader();
            if (Config.multiple_choice_mode) {
                packTabsFragment.setHeaderType(typeId);
                // Header text for the selected pack type.
                String header = Game.packTypesViewModel.hasMultiple() ? ResourceUtils.getString(ResourceIds.packs_type_header).replace("[object_plural]", ResourceUtils.getString(ResourceIds.object_plural))
                        .replace("[type_name]", Game.packTypesViewModel.getNameById(typeId)) : ResourceUtils.getString(ResourceIds.packs_header).replace("[object_plural_lower]", ResourceUtils.getString(ResourceIds.object_plural_lower));
                packTabsFragment.setHeader(header);
            }
        }
        if (getActivity() != null) (((ScreenTracker.InterstitialScreen) getActivity())).getScreenTracker().trackScreen("PacksFragment");
    }

    /**
     * Updates the list of pack types in the drawer list. Each item is represented
     * by a button that allows the selection of the type of logo packs to show.
     */
    private void setupTypeList() {
        if (typeList == null) return;

        // The order comes from the view model for the current language; the checked row and the
        // click listener both use indices into this list.
        packTypes = Game.packTypesViewModel.getPrioritizedTypesList(LanguageHelper.getLanguage());

        PackTypeAdapter adapter = new PackTypeAdapter(getActivity(), LayoutRes.pack_type_item, packTypes);
        typeList.setAdapter(adapter);
        // Set up the click listener.
        typeList.setOnItemClickListener((parent, view, position, id) -> {
            // The tapped type becomes the global type, the headers and this list are redrawn, and
            // then the packs are rebuilt; the row is checked last because onTypeChanged has just
            // replaced the adapter.
            drawerLayout.closeDrawer(Gravity.START);
            int typeId = packTypes.get(position).getTid();
            Game.setTypeId(typeId);
            onTypeChanged();
            setupPacksList();

            typeList.setItemChecked(position, true);
        });

        // The counter is incremented before each comparison, so on a match it equals that type's
        // index. It stays -1 only for an empty type list; with no match it ends at the last index,
        // so the type there is checked again before it is marked.
        int typeId = Game.getTypeId();
        int selectedType = -1;
        for (PackType packType : packTypes) {
            selectedType++;
            if (packType.getTid() == typeId) {
                break;
            }
        }

        // The id is compared again because the loop leaves the last index when nothing matches:
        // with types [3, 7] and id 5 the index ends at 1, 7 differs from 5, and no row is checked.
        if (selectedType > -1 && packTypes.get(selectedType).getTid() == typeId) {
            typeList.setItemChecked(selectedType, true);
        }
    }

    /**
     * Reports the single-player solved count through the activity, which must implement AppHost.
     */
    private void reportSolvedCount() {
        if (getActivity() != null)
            ((AppHost) getActivity()).getScoreReporter().reportSolved(User.getInstance().getSpStats().getLogosSolved());
    }

    private void refreshAdapter() {
        // Only redraws rows from the current list; refiltering or rebuilding it is done by
        // setupPacksList.
        if (packAdapter != null) packAdapter.notifyDataSetChanged();
    }

    /**
     * Set the currently selected pack type.
     *
     * @param typeId pack type id.
     * @return A new instance of fragment PacksFragment.
     */
    public static PacksFragment newForType(int typeId) {
        // Because the type is stored globally before creation, the fragment opens on it unless a
        // saved state in onCreateView overrides it.
        Game.setTypeId(typeId);
        return new PacksFragment();
    }

    private void selectPack(Pack pack) {

        // Multiple choice goes through onPackSelected with the source "list"; any other mode opens
        // the logos screen directly by pack id.
        if (Config.multiple_choice_mode) {
            openPackFromList(pack);
        } else openLogosFragment(pack.getPid());
    }

    private Handler showTipHandler;
    private Handler hideTipHandler;
    private Runnable showTipTask;
    private Runnable hideTipTask;
    private ToolTipView tooltip;

    /**
     * The hide task is removed only when a tooltip exists, since both are created together in
     * showPackTooltip; the pending show task is removed in either case.
     */
    private void cancelTooltipTasks() {
        if (tooltip != null) {
            tooltip.remove();
            if (hideTipHandler != null) hideTipHandler.removeCallbacks(hideTipTask);
        }
        if (showTipHandler != null) showTipHandler.removeCallbacks(showTipTask);
    }

    /**
     * Create a new instance of PacksFragment.
     *
     * @return A new instance of fragment PacksFragment.
     */
    public static PacksFragment newInstance() {
        return new PacksFragment();
    }

    /**
     * Finds or creates the saved multiple choice data for the selected pack, then opens the pager
     * at the current attempt's progress. A pack with no data starts at index 0.
     */
    private void openLogoPager() {
        final int packId = selectedPack.getPid();
        int initialIndex = 0;

        MCGameData mcGameData = GameData.getInstance().getMCGameData();

        MCPackData packData = mcGameData.getPackData(packId);

        // First open: the new data is appended and saved at once, so the next call finds it.
        if (packData == null) {
            packData = MCPackData.create(packId);
            List<MCPackData> packDataList = mcGameData.getPackDataList();
            packDataList.add(packData);
            mcGameData.saveGameDataInPref(true);

            CrashLog.log("PacksFragment", "PackData created and saved in preference for PackId: " + packId);
        } else {
            CurrentAttempt currentAttempt = packData.getCurrentAttempt();
            boolean complete = currentAttempt.isComplete();
            // A finished attempt is counted and reset before its progress is read, so the pager
            // starts from the new attempt.
            if (complete) {
                packData.incrementAttempts();
                currentAttempt.reset();
            }

            initialIndex = currentAttempt.getProgress();

            CrashLog.log("PacksFragment", "PackData already present! PackId: " + packId);
        }

        // The pack data is already saved by this point even when there is no fragment manager to
        // open the pager.
        if (getFragmentManager() == null) return;

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit,
                AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit);
        LogoPagerFragment pagerFragment = LogoPagerFragment.newInstance(packId, initialIndex);
        transaction.replace(IdRes.fragment_container, pagerFragment, "LogoPagerFragment");
        transaction.addToBackStack("LogoPagerFragment");
        transaction.commit();

        boolean isTutorialActive = tutorial != null && tutorial.isEnabled();
        if (!isTutorialActive) {
            if (getActivity() instanceof AdManager.AdManagerProvider) {
                AdManager adManager = ((AdManager.AdManagerProvider) getActivity()).getAdManager();
                if (adManager != null) adManager.showPackOpenInterstitial();
            }
        }

        // Clears the parent's search text once the pager has been opened.
        Fragment packTabsFragment = getParentFragment();
        if (packTabsFragment instanceof PackTabsFragment) {
            ((PackTabsFragment) packTabsFragment).setSearchText("");
        }
    }

    /**
     * Set up, that is, hook up the drawer and its toggle button.
     */
    @SuppressLint({"InlinedApi", "RtlHardcoded"})
    private void setupDrawer() {
        // Without a drawer there is no type list to fill and no tooltip is scheduled.
        if (drawerLayout == null) return;

        // Unlock the drawer so it can be opened.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // set a custom shadow that overlays the main content when the drawer opens
        drawerLayout.setDrawerShadow(DrawableRes.drawer_shadow, Gravity.START);

        // Set up the list of categories.
        setupTypeList();

        // Make button to toggle drawer.
        if (drawerButton != null) {
            drawerButton.setOnClickListener(v -> {
                if (!drawerLayout.isDrawerOpen(Gravity.START))
                    drawerLayout.openDrawer(Gravity.START);
                else drawerLayout.closeDrawer(Gravity.START);
                // Any use of the button marks the types tooltip as done and removes it if it is
                // showing.
                dismissTooltips();
            });
        }
        // A tooltip that is still pending is shown 2 seconds later.
        scheduleTooltip();
        CrashLog.log("PacksFragment", "setDrawerLayout");
    }

    private void refreshPacks() {
        // Goes through runWhenReady, so a refresh right after the first load waits for the
        // animation to finish.
        runWhenReady(new PacksRefreshTask(this));
    }

    /**
     * Rebuilds the list for the global type id. It filters by the search text, may append a
     * placeholder row, picks the adapter from config, wraps it for animation and restores the
     * scroll position.
     */
    void setupPacksList() {
        CrashLog.log("PacksFragment", "setPacksList");

        int typeId = Game.getTypeId();
        // The loop walks the model's list and removes from this copy, so no list is changed while
        // it is being iterated.
        ArrayList<Pack> packList = new ArrayList<>(Game.packs.getPacksListByType(typeId));
        // Only the packs whose name holds the parent's search text are listed.
        String query = getParentFragment() instanceof PackTabsFragment ? ((PackTabsFragment) getParentFragment()).getSearchQuery() : "";
        // Names are lowercased in the root locale and the query is used as given, so "Cars"
        // matches "car"; an empty query keeps every pack.
        for (Pack pack : Game.packs.getPacksListByType(typeId)) if (!pack.getName().toLowerCase(Locale.ROOT).contains(query)) packList.remove(pack);

        // The adapters receive this as a null last item.
        if (Config.packs_more_soon_message_enabled) packList.add(null); // placeholder item.
        // Clear the type's notification count.
        PackType.clearNotificationsCount(typeId);
        // The value 101 selects SimplePackListAdapter. Any other value uses PackListAdapter, and only
        // 102 also installs the item click listener below.
        if (Config.pack_list_adapter == 101) {
            packAdapter = new SimplePackListAdapter(this, packList, typeId);
        } else packAdapter = new PackListAdapter(this, packList, typeId);

        // prepare anim adapter
        AnimationAdapter animationAdapter = new AnimationAdapter(packAdapter);
        animationAdapter.setListView(packsList);
        // The entry animation starts after 250 ms and runs for 300 ms.
        animationAdapter.getViewAnimator().setInitialDelayMillis(250);
        animationAdapter.getViewAnimator().setAnimationDurationMillis(300);
        // Only the first build animates; later builds, after a type change or a refresh, turn
        // animations off. The first build also stamps lastLoadTime for runWhenReady.
        if (listLoaded) {
            animationAdapter.getViewAnimator().disableAnimations();
        } else {
            listLoaded = true;
            lastLoadTime = System.currentTimeMillis();
        }

        packsList.setAdapter(animationAdapter);

        // Set up the click listener for pack view.
        if (Config.pack_list_adapter == 102) {
            packsList.setOnItemClickListener((parent, view, position, id) -> {
                SoundPlayer.getInstance().play(EventRes.button_click);

                // Account for the scrollable subheader row.
                int packPosition = position;
                // With the subheader at row 0, row 3 maps to pack index 2; view types are still
                // looked up by the raw row position.
                if (Config.scrollable_subheader) packPosition -= 1;

                // Pack cells open the pack, locked cells show a toast.
                if (packAdapter.getItemViewType(position) == 0 || packAdapter.getItemViewType(position) == 4 || packAdapter.getItemViewType(position) == 5) {
                    // The raw row position is what gets stored for restoring the scroll.
                    if (Config.pack_list_remember_last_open) {
                        AppPreferences.setLastPackOpened(position);
                    }
                    // openPack waits for the download before the pack is selected.
                    openPack(packList.get(packPosition));

                } else if (packAdapter.getItemViewType(position) == 2) {
                    // The remaining answer count fills the format string; a pack unlocked by
                    // another method replaces this text with its HTML unlock message, converted to
                    // plain text.
                    String toast = String.format(Locale.US, ResourceUtils.getString(ResourceIds.pack_unlock_remaining), packAdapter.getItem(packPosition).getUnlockRemainingAnswersCount())
                            .replace("[pack_object]", ResourceUtils.getString(ResourceIds.pack_object))
                            .replace("[object_plural]", ResourceUtils.getString(ResourceIds.object_plural));
                    // A pack unlocked by level says what its row says.
                    if (packAdapter.getItem(packPosition).getUnlockMethod() != Pack.UNLOCK_BY_ANSWERS)
                        toast = Html.fromHtml(packAdapter.getItem(packPosition).getUnlockMessage()).toString();
                    ToastHelper.show(getContext(), toast);
                }
            });
        }

        // 1 - Restore list position operation.
        if (Config.pack_list_remember_last_open && !restoreScroll) {
            // Posted to the list so the selection is applied after layout; this runs on every
            // rebuild unless a one-off restore is pending.
            final int firstVisiblePosition = AppPreferences.getLastPackOpened(typeId);
            packsList.post(() -> packsList.setSelection(firstVisiblePosition));
        }

        // 2. Restore list position operation.
        if (restoreScroll) {
            // Cleared so that this restore happens only once and later rebuilds use the branch
            // above.
            restoreScroll = false;
            final int firstVisiblePosition = AppPreferences.getLastPackOpened(typeId);
            // Skipped when the saved row is at or past the count of all packs, not only this
            // type's packs; for example 12 with 10 packs.
            if (firstVisiblePosition < Game.packs.getPacksList().size()) {
                packsList.post(() -> packsList.setSelection(firstVisiblePosition));
            }
        }
        // Set up the scroll listener. Image loading is paused neither
        // on scroll nor on fling.
        PauseOnScrollListener scrollListener = new PauseOnScrollListener(ImageLoader.getInstance(), false, false);
        // Both flags are false, so images keep loading while the list scrolls or flings.
        packsList.setOnScrollListener(scrollListener);

    }

    private void updateTypeHeader() {
        // Set current pack type cover image
        int typeId = Game.getTypeId();
        PackType typeHeader = Game.packTypesViewModel.getTypeList().get(typeId);
        if (typeImage != null) ImageLoader.getInstance().displayImage(typeHeader.getImageUrl(), typeImage);

        if (titleText != null) {
            if (Game.packTypesViewModel.hasMultiple()) titleText.setText(Game.packTypesViewModel.getNameById(typeId));
            else
                titleText.setText(getResources().getString(ResourceIds.packs_title).replace("[pack_object_plural]", getResources().getString(ResourceIds.pack_object_plural)));
        }

        if (progressText != null) {
            String score;
            if (Config.multiple_choice_mode) {
                // Multiple choice shows a percentage, so 15 answers out of 60 logos gives 25.0;
                // any other mode shows the plain fraction 15/60.
                float percent = Game.answers.getTypeAnswersCount(typeId) * 100f / Game.packs.getTypeLogoCount(typeId);
                score = String.format(Locale.US, ResourceUtils.getString(ResourceIds.type_progress_percent), percent);
            } else score = Game.answers.getTypeAnswersCount(typeId) + "/" + Game.packs.getTypeLogoCount(typeId);
            progressText.setText(score);
        }

        if (completedBox != null) {
            // Shows completed over total packs, such as 3/8, and opens the completed packs dialog
            // when tapped; the box is hidden for a type with no packs.
            int packsCount = Game.packs.getPacksListByType(typeId).size();
            int completedCount = Game.packs.getCompletedPacksCountByType(typeId);
            if (packsCount > 0) {
                completedText.setText(completedCount + "/" + packsCount);
                completedBox.setVisibility(View.VISIBLE);
                completedBox.setOnClickListener(view -> {
                    AchievementDialogs.showCompletedPacks(getChildFragmentManager());
                });
            } else completedBox.setVisibility(View.GONE);
        }
    }

    /**
     * Redraws everything tied to the type except the pack list, which callers rebuild separately.
     */
    private void onTypeChanged() {
        updateParentHeader();
        if (!Config.scrollable_subheader) updateTypeHeader();
        setupTypeList();
    }

    @Override
    public void onPacksChanged() {
        // Only redraws the rows; a change to which packs are listed needs setupPacksList.
        refreshAdapter();
    }

    public boolean isDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Returns whether it actually closed the drawer, so a caller can tell whether anything was
     * handled.
     */
    public boolean closeDrawerIfOpen() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CrashLog.log("PacksFragment", "OnCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(LayoutRes.fragment_packs, container, false);
        packsList = view.findViewById(IdRes.packs_list);
        typeList = view.findViewById(IdRes.pack_types_list);
        titleText = view.findViewById(IdRes.type_title);
        progressText = view.findViewById(IdRes.type_progress);
        typeImage = view.findViewById(IdRes.type_image);
        completedText = view.findViewById(IdRes.completed_packs_count);
        completedBox = view.findViewById(IdRes.completed_packs_box);
        drawerLayout = view.findViewById(IdRes.drawer_layout);
        drawerButton = view.findViewById(IdRes.drawer_button);

        // Created on the thread that runs onCreateView and used by runWhenReady for delayed
        // refreshes.
        uiHandler = new Handler();

        // Unsubscribed in onDestroyView, so events are only handled while the view exists.
        EventBus.subscribe(this, AppEvent.class, this::onAppEvent);
        disposables = new CompositeDisposable();

        if (getActivity() != null)
            packLoader = ((MainActivity) getActivity()).getPackDownloadHelper();

        // A saved type id replaces the global one before any view is built from it.
        if (savedInstanceState != null) {
            Game.setTypeId(savedInstanceState.getInt("typeId"));
        }

        // The headers come first, then the drawer with its type list and tooltip, then the pack
        // list, whose first build animates and sets lastLoadTime.
        updateParentHeader();
        if (!Config.scrollable_subheader) updateTypeHeader();
        setupDrawer();
        setupPacksList();

        TutorialHelper tutorial = new TutorialHelper(this, "tutorial");
        tutorial.shouldShow();
        tutorial.setListView(packsList);
        // The tutorial points at row 1 when the scrollable subheader takes row 0.
        tutorial.setListItemIndex(!Config.scrollable_subheader ? 0 : 1);
        tutorial.setStyle("packs");
        tutorial.show();
        this.tutorial = tutorial;

        // The solved count is reported only in multiple choice mode and only when no tutorial is
        // showing.
        if (!tutorial.isEnabled()) {
            if (Config.multiple_choice_mode) {
                reportSolvedCount();
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Fragment packTabsFragment = getParentFragment();
        if (packTabsFragment != null)
            if (packTabsFragment.getView() != null) {
                View headerBackground = packTabsFragment.getView().findViewById(IdRes.header_background);
                // 0 is a transparent color, which undoes the header color set in
                // updateParentHeader.
                if (headerBackground != null) headerBackground.setBackgroundColor(0);
            }
        cancelTooltipTasks();
        if (tutorial != null) tutorial.dismiss();
        if (packAdapter instanceof PackListAdapter) {
            ((PackListAdapter) packAdapter).release();
        }
        if (disposables != null) {
            Logger.log("MainActivity", "PacksFragment Total disposable instances: " + disposables.size());
            disposables.dispose();
        }
        if (tutorial != null) {
            tutorial.dismiss();
            tutorial.release();
            tutorial = null;
        }
        // Drops refresh tasks still waiting from runWhenReady.
        if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);
        EventBus.unsubscribe(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof AdManager.AdManagerProvider) {
            AdManager adManager = ((AdManager.AdManagerProvider) getActivity()).getAdManager();
            if (adManager != null) adManager.resumeAds();
        }

        // Resume achievement detection
        if (Config.multiple_choice_mode) {
            AchievementDetector.flushQueue(getActivity());
        }

        boolean isTutorialActive = tutorial != null && tutorial.isEnabled();
        // The offline dialog needs the feature to be enabled, offline mode to be off, no network,
        // the dialog not seen before and no active tutorial; the seen flag is stored only if the
        // dialog was actually shown.
        if (Config.is_offline_mode_enabled && !Config.offline_mode && !AppUtils.isNetworkAvailable()) {
            if (!AppPreferences.isOfflineModeDialogSeen()) {
                if (!isTutorialActive) {
                    if (AchievementDialogs.showOfflineMode(getChildFragmentManager())) {
                        AppPreferences.setOfflineModeDialogSeen(true);
                        Analytics.logEvent(getActivity(), "offline_mode_dialog_show", "source", "packs_screen");
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreateView so a recreated fragment opens on the same type.
        outState.putInt("typeId", Game.getTypeId());
        super.onSaveInstanceState(outState);
    }

    // Tooltips.
    protected void dismissTooltips() {
        // Marks the tooltip as done even when it was never shown, so neither scheduleTooltip nor
        // an already queued show task will display it.
        AppPreferences.setPackTypesTooltipDone();
        cancelTooltipTasks();
    }

    protected void showPackTooltip() {
        PackTabsFragment packTabsFragment = (PackTabsFragment) getParentFragment();
        if (packTabsFragment != null && packTabsFragment.getView() != null) {
            if (drawerButton == null) return;
            // No tooltip is shown while the parent's search is active.
            if (packTabsFragment.isSearchActive()) return;
            String tipText = ResourceUtils.getString(ResourceIds.pack_types_tooltip).replace("[object_plural]", ResourceUtils.getString(ResourceIds.object_plural)).replace("[pack_type_object_plural_lower]", ResourceUtils.getString(ResourceIds.pack_type_object_plural_lower));

            int yOffset = (int) AppUtils.dpToPx(-14.0F, getActivity());
            ToolTip toolTip = new ToolTip();
            toolTip.withText(tipText);
            toolTip.withTextColor(ResourceUtils.getColor(ColorIds.tooltip_text));
            toolTip.withColor(ResourceUtils.getColor(ColorIds.tooltip_background));
            // supertooltips 3.0.0 has no position or offset: it puts the tip below the button by
            // itself when there is no room above (the button is at the top of the screen).
            toolTip.withAnimationType(ToolTip.AnimationType.FROM_TOP);
            ToolTipRelativeLayout toolTipRelativeLayout = packTabsFragment.getView().findViewById(IdRes.tooltip_layout);
            tooltip = toolTipRelativeLayout.showToolTipForView(toolTip, drawerButton);
            tooltip.setOnToolTipViewClickedListener(new ToolTipView.OnToolTipViewClickedListener() {
                @Override
                public void onToolTipViewClicked(ToolTipView toolTipView) {
                    // Tapping the tip acts like the drawer button, which also dismisses it.
                    drawerButton.performClick();
                }
            });

            hideTipTask = () -> {
                if (tooltip != null) tooltip.remove();
            };

            hideTipHandler = new Handler();
            // A tooltip still on screen is removed after 30 seconds.
            hideTipHandler.postDelayed(hideTipTask, 30000);
        }
    }

    public void scheduleTooltip() {
        // Checked when scheduling and again when the 2 second delay ends, because the drawer
        // button may have been used in between.
        if (AppPreferences.isPackTypesTooltipPending()) {
            showTipTask = () -> {
                if (AppPreferences.isPackTypesTooltipPending()) showPackTooltip();
            };

            showTipHandler = new Handler();
            showTipHandler.postDelayed(showTipTask, 2000);
        }
    }

    public void openPack(Pack pack) {
        CrashLog.log("PacksFragment", "loadPack");
        // The pack is selected only from the download helper's callback; packLoader must already
        // be set.
        packLoader.downloadPack(pack, () -> selectPack(pack));
    }

    public boolean isPackOpen(Pack pack) {
        // True only while a download for this same pack id is running.
        return packLoader.getCurrentPid() == pack.getPid() && packLoader.isDownloading();
    }

    public void openPackFromList(Pack pack) {
        onPackSelected(pack, "list");
    }

    private void openLogosFragment(int packId) {
        if (getFragmentManager() != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit,
                    AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit);
            LogosFragment logosFragment = LogosFragment.newInstance(packId);
            transaction.replace(IdRes.fragment_container, logosFragment, "LogosFragment");
            transaction.addToBackStack("LogosFragment");
            transaction.commit();

            boolean isTutorialActive = tutorial != null && tutorial.isEnabled();
            if (!isTutorialActive) {
                if (getActivity() instanceof AdManager.AdManagerProvider) {
                    AdManager adManager = ((AdManager.AdManagerProvider) getActivity()).getAdManager();
                    if (adManager != null) adManager.showPackOpenInterstitial();
                }
            }
        }
    }

    public void retryPack(final String source) {
        if (selectedPack == null) return;

        // Resets the retry counter to 0, then logs the answered share as a percent: 18 of 24 logos
        // gives 75.0.
        Game.packs.setPackRetryTimeCounter(selectedPack.getPid(), 0);
        if (getActivity() != null) {
            final double score = ((float) selectedPack.getAnswersCount()) / selectedPack.getLogosCount() * 100;
            HashMap<String, Object> values = new HashMap<String, Object>() {{
                put("pack", selectedPack.getNameEnglish());
                put("source", source);
                put("score", score);
                put("elapsed_time", (int) AppPreferences.getMinutesSincePackStart(selectedPack.getPid()));
            }};
            Analytics.logEventWithParams(getActivity(), "pack_retry", values);
        }
        // The pager resets the completed attempt, so the retry starts a new one.
        openLogoPager();
    }

    // Pack loading logic.
    public boolean canOpenPack(Pack pack) {
        // Besides the download check, packLoader must exist.
        return packLoader != null && PackDownloadHelper.isPackDownloaded(pack.getPid());
    }

    public void loadPackData(Pack pack, ArrayList<Pack> packsList, CompletionCallback onPackLoadedListener, PackDownloadHelper.DownloadListener downloadListener) {
        if (packLoader == null) return;
        // Does nothing without a download helper, so neither callback is invoked then.
        packLoader.startPackDownload(pack, packsList, onPackLoadedListener, downloadListener);
    }

    /**
     * An incomplete pack opens at once. A completed one shows the perfect score dialog, or a
     * countdown dialog while the retake wait is above 0, or is otherwise retried with eventExtra
     * as the source.
     */
    public void onPackSelected(Pack pack, String eventExtra) {
        selectedPack = pack;
        if (pack.isCompleted()) {
            if (MCGameData.isPackPerfectScore(pack.getPid())) AchievementDialogs.showPerfectScore(this);
            else {
                // Track if pack retry is available.
                long retakeIn = MCGameData.calcRetakeAvailableIn(selectedPack.getPid());
                if (retakeIn > 0) {
                    AchievementDialogs.showRetakeCountdown(this, selectedPack);
                    if (getActivity() != null) {
                        HashMap<String, Object> values = new HashMap<String, Object>() {{
                            put("pack", pack.getNameEnglish());
                            put("source", "dialog");
                            // Unlike retryPack, this score is cut to a whole percent, so 2 of 3
                            // logos gives 66.
                            put("score", (int) (((float) pack.getAnswersCount()) / pack.getLogosCount() * 100));
                        }};
                        Analytics.logEventWithParams(getActivity(), "pack_retry_dialog_open", values);
                    }
                } else retryPack(eventExtra); // Retake available.
            }
        } else openLogoPager();
    }

    /**
     * If the first load happened less than 2.5 s ago, the task waits for the rest of that time:
     * loaded 1000 ms ago, it runs after 1500 ms. Before any load, listLoaded is false and the task
     * runs at once.
     */
    private void runWhenReady(Runnable task) {
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - lastLoadTime;
        boolean listLoadedRecently = listLoaded && elapsed < 2500L;
        if (listLoadedRecently) {
            uiHandler.postDelayed(task, 2500L - elapsed);
        } else {
            task.run();
        }
    }

    private void onAppEvent(AppEvent event) {
        // Type changes redraw the headers and the type list, pack changes rebuild the list, and
        // answer changes do both; any other event is ignored.
        if (event == AppEvent.PACK_TYPES_UPDATED) {
            // Pack types have changed: refresh the display.
            onTypeChanged();
            Logger.log(EventBus.TAG, "Event: " + event + " -- PacksFragment");
        } else if (event == AppEvent.PACKS_UPDATED) {
            // PACKS have changed: we must refresh the list.
            refreshPacks();
            Logger.log(EventBus.TAG, "Event: " + event + " -- PacksFragment");
        } else if (event == AppEvent.ANSWERS_UPDATED) {
            // Answers have changed.
            onTypeChanged();
            refreshPacks();
            Logger.log(EventBus.TAG, "Event: " + event + " -- PacksFragment");
        }

    }
}
