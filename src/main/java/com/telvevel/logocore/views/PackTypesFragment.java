/*
 * Shows the available pack types and opens the packs screen for whichever type is tapped.
 * onCreateView binds the views and restores the type id, then calls loadPackTypes. loadPackTypes
 * filters the prioritized type list, can pin one type into lastPlayedView, and lays the rest out
 * either as a weighted row of views or through a list or grid with a fade-in adapter. After
 * loading, it tints the parent's background, notifies the host, shows the multiple-choice hint and
 * starts the tutorial. Pack-type and answer update events from the EventBus trigger a reload,
 * deferred through the handler while the first fade-in is still within its 2500 ms window.
 * onDestroyView undoes this setup.
 */
package com.telvevel.logocore.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.resources.AnimRes;
import app.resources.ColorIds;
import app.resources.EventRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.helpers.LanguageHelper;
import com.telvevel.logocore.helpers.TutorialHelper;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.PackType;
import com.telvevel.logocore.models.viewModels.PackTypesViewModel;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.EventBus;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.adapters.PackTypeAdapter;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PackTypesFragment extends BaseFragment {
    ListView listView;
    GridView gridView;
    LinearLayout packsLayout;
    View lastPlayedView;
    TextView titleView;

    /**
     * Whichever of listView or gridView was found, chosen by selectListView with listView taking
     * precedence; null when the layout has neither, which makes the non-grid branch of
     * loadPackTypes return early.
     */
    private AbsListView packsView;

    /**
     * The adapter most recently created by loadPackTypes; the click handlers read this field at
     * tap time, so their header checks follow the current adapter after a reload.
     */
    PackTypeAdapter adapter;
    private ArrayList<PackType> packTypes;
    private AnimationAdapter animationAdapter;
    private PackTabsFragment host;
    private TutorialHelper tutorial;
    /**
     * The view the tutorial points at; loadPackTypes overwrites it in order: packsView, then
     * lastPlayedView when a type is pinned, then packsLayout in grid mode.
     */
    private View tutorialAnchor = null;
    /**
     * Set on the first list-mode load only; later loads disable the fade-in, and runAfterDelay
     * measures its window from animationStartTime.
     */
    private boolean animationStarted = false;
    private long animationStartTime = 0;
    /**
     * Copied from the adapter at the end of loadPackTypes so startTutorial can skip a header row.
     */
    private boolean showsHeader = false;

    /**
     * Holds deferred RefreshTask posts; onDestroyView removes them.
     */
    final Handler handler = new Handler();

    /**
     * The playMode stored here is read by getInitialTypeId and startTutorial; only the values 1
     * and 2 are handled specially.
     */
    public static PackTypesFragment newInstance(int playMode) {
        PackTypesFragment fragment = new PackTypesFragment();
        Bundle args = new Bundle();
        args.putInt("playMode", playMode);
        fragment.setArguments(args);
        return fragment;
    }

    private void setTutorialAnchor(View tutorialAnchor) {
        this.tutorialAnchor = tutorialAnchor;
    }

    /**
     * Replaces the content of fragmentContainer with a PacksFragment for tid and adds it to the
     * back stack, so Back returns here; does nothing when no fragment manager is available.
     */
    private void showPacksFragment(int tid) {
        if (getFragmentManager() == null) return;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(AnimRes.enter, AnimRes.exit, AnimRes.popEnter, AnimRes.popExit);
        ft.replace(IdRes.fragmentContainer, PacksFragment.newForType(tid), "PacksFragment");
        ft.addToBackStack("PacksFragment");
        ft.commit();

    }

    private void loadPackTypes(int playMode) {
        selectListView();
        setTutorialAnchor(packsView);
        filterPackTypes(getInitialTypeId());

        // Pinning happens only when flag 1 or 8 is set. Flag 8 tries the last played tid first; if
        // the view model does not have that tid and flag 1 is set, the first prioritized type is
        // pinned instead.
        if (AppUtils.hasFlag(Config.types_flags, 1) || AppUtils.hasFlag(Config.types_flags, 8)) {
            PackType pinnedType = null;

            if (AppUtils.hasFlag(Config.types_flags, 8)) {
                // pin last played type
                int tid = PackTypesViewModel.getLastPlayedTid();
                if (Game.packTypesViewModel.has(tid))
                    pinnedType = Game.packTypesViewModel.getByTid(tid);
            }

            if (pinnedType == null && AppUtils.hasFlag(Config.types_flags, 1)) {
                // pin first type of the prioritized list
                pinnedType = packTypes.get(0);
            }

            if (pinnedType != null) {
                // remove the pinned type from the list
                if (AppUtils.hasFlag(Config.types_flags, 2))
                    packTypes.remove(pinnedType);

                // The pinned type is rendered by a one-item adapter bound straight into
                // lastPlayedView; the adapter field is then replaced by the main adapter below, so
                // only the bound view keeps this one in use.
                ArrayList<PackType> pinnedTypes = new ArrayList<>();
                pinnedTypes.add(pinnedType);
                setTutorialAnchor(lastPlayedView);
                adapter = new PackTypeAdapter(getActivity(), 0, pinnedTypes);
                adapter.setHeaderEnabled(false);
                adapter.bindItemView(0, lastPlayedView);
                if (lastPlayedView != null) {
                    lastPlayedView.setVisibility(View.VISIBLE);
                    // pinnedType is reassigned above, so the lambda needs a final copy.
                    final PackType type = pinnedType;
                    // Recording the tap as last played means a later load under flag 8 pins this
                    // type again.
                    lastPlayedView.setOnClickListener(v -> {
                        PackTypesViewModel.setLastPlayedTid(type.getTid());
                        Analytics.getInstance().logEvent(EventRes.packTypeClick);
                        showPacksFragment(type.getTid());

                    });
                }
            }
        }

        // Grid mode needs both the packsLayout view and flag 16; without packsLayout the list/grid
        // path is used even when flag 16 is set.
        boolean gridMode = packsLayout != null && AppUtils.hasFlag(Config.types_flags, 16);

        final PackTypeAdapter listAdapter = adapter = new PackTypeAdapter(getActivity(), gridMode ? LayoutRes.packTypeGridItem : LayoutRes.packTypeItem, packTypes);

        // With headers off, GridView positions map directly onto packTypes.
        if (packsView instanceof GridView) {
            listAdapter.setHeaderEnabled(false);
        }

        if (gridMode) {

            // grid mode
            setTutorialAnchor(packsLayout);
            if (packsView != null)
                packsView.setVisibility(View.GONE);
            packsLayout.setVisibility(View.VISIBLE);
            // Each child gets weight 1 against a sum equal to the type count, so with 4 types
            // every item takes a quarter of the row.
            packsLayout.setWeightSum(packTypes.size());
            // Clears children from an earlier load, so a refresh replaces the row instead of
            // appending a second one.
            packsLayout.removeAllViewsInLayout();
            if (listAdapter != null)
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    // Each item view is built fresh with no recycled view; the cast below requires
                    // the adapter to give it LinearLayout.LayoutParams.
                    final View v = listAdapter.getView(i, null, packsLayout);
                    final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
                    params.weight = 1;
                    v.setLayoutParams(params);
                    // The adapter index, read back by the click handler.
                    v.setTag(i);

                    v.setOnClickListener(view -> {
                        // The tag is the child's index in packsLayout. When the adapter reports a
                        // header, index 0 belongs to it, so the index is shifted down by one to
                        // reach packTypes, and a tap on the header itself is ignored.
                        int tag = (int) view.getTag();
                        PackTypeAdapter current = adapter;
                        if (current != null && current.hasHeader())
                            tag--; // header takes first pos
                        if (tag < 0)
                            return;

                        PackTypesViewModel.setLastPlayedTid(packTypes.get(tag).getTid());
                        Analytics.getInstance().logEvent(EventRes.packTypeClick);
                        showPacksFragment(packTypes.get(tag).getTid());
                    });

                    // Runs after layout, when real sizes are known, then unregisters itself so it
                    // resizes the icon only once.
                    v.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                @SuppressLint("NewApi")
                                public void onGlobalLayout() {
                                    int width = v.getWidth();
                                    v.getHeight();

                                    View icon = v.findViewById(IdRes.packTypeIcon);
                                    View logo = v.findViewById(IdRes.packTypeLogo);
                                    if (icon != null && logo != null) {
                                        // square icon, at most 45% of the item width
                                        int logoH = logo.getHeight();
                                        // Example: a width of 200 gives maxSize 90, so a logo 120
                                        // tall yields a 90 by 90 icon, while a logo 60 tall yields
                                        // 60 by 60.
                                        int maxSize = (int) (width * 0.45F);
                                        if (logoH > maxSize) logoH = maxSize;
                                        ViewGroup.LayoutParams lp = icon.getLayoutParams();
                                        lp.width = logoH;
                                        lp.height = logoH;
                                        icon.setLayoutParams(lp);
                                    }

                                    // Below API 16 only the older removeGlobalOnLayoutListener
                                    // name exists.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    } else {
                                        v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    }
                                }
                            });

                    packsLayout.addView(v);
                }

        } else {

            // list/grid
            if (packsView == null) return;

            // hide grid
            if (packsLayout != null)
                packsLayout.setVisibility(View.GONE);
            packsView.setVisibility(View.VISIBLE);

            if (listAdapter != null) {
                // Wraps the type adapter so rows fade in; it is attached to packsView before its
                // view animator is configured.
                animationAdapter = new AlphaInAnimationAdapter(listAdapter);
            }

            // set animation transition
            if (animationAdapter != null) {
                animationAdapter.setAbsListView(packsView);

                if (animationAdapter.getViewAnimator() != null) {

                    // Fade-ins begin 250 ms after the list is shown.
                    animationAdapter.getViewAnimator().setInitialDelayMillis(250);
                }
            }

            // A negative types_animation_delay keeps the animator's default per-item delay; zero
            // or more replaces it.
            if (Config.types_animation_delay > -1) {
                if (animationAdapter != null && animationAdapter.getViewAnimator() != null)
                    animationAdapter.getViewAnimator().setAnimationDelayMillis(Config.types_animation_delay);
            }

            // animate only the first time
            if (animationStarted) {
                // Event-driven reloads reuse this fragment, so the list is rebuilt without fading
                // in again.
                if (animationAdapter != null && animationAdapter.getViewAnimator() != null)
                    animationAdapter.getViewAnimator().disableAnimations();
            } else {
                animationStarted = true;
                // Start of the 2500 ms window that runAfterDelay waits out.
                animationStartTime = System.currentTimeMillis();
            }

            packsView.setAdapter(animationAdapter);
            // Example: with a header, pos 3 maps to packTypes index 2. The view type is checked
            // with the raw pos, so the header row and locked types do nothing on tap.
            packsView.setOnItemClickListener((parent, view, pos, id) -> {

                PackTypeAdapter current = adapter;
                if (current != null) {
                    int position = current.hasHeader() ? pos - 1 : pos; // header takes first pos

                    int type = current.getItemViewType(pos);

                    if (type != PackTypeAdapter.TYPE_LOCKED && type != PackTypeAdapter.TYPE_HEADER) {
                        PackTypesViewModel.setLastPlayedTid(packTypes.get(position).getTid());
                        Analytics.getInstance().logEvent(EventRes.packTypeClick);
                        showPacksFragment(packTypes.get(position).getTid());
                    }
                }

            });
        }

        // The title text is filled only when the adapter reports no header.
        if (adapter != null) {
            if (!adapter.hasHeader()) {
                updateTitle();
            }
            showsHeader = adapter.hasHeader();
        }
    }

    /**
     * Replaces packTypes with a fresh prioritized list for the current language, flag 4 deciding
     * whether empty types are included, then removes only the first type whose tid equals exclude.
     * An exclude of 0 removes nothing unless some type has tid 0.
     */
    private void filterPackTypes(int exclude) {

        boolean showEmpty = AppUtils.hasFlag(Config.types_flags, 4);
        packTypes = Game.packTypesViewModel.getPrioritizedTypesList(LanguageHelper.getLanguage(), showEmpty);

        // remove former type selected
        for (int i = 0; i < packTypes.size(); i++) {
            if (packTypes.get(i).getTid() == exclude) {
                packTypes.remove(i);
                return;
            }
        }
    }

    /**
     * Mode 1 with primary flag 128 excludes the secondary play type; mode 2 with secondary flag 64
     * excludes the primary one; every other case returns 0.
     */
    private int getInitialTypeId() {

        if (getArguments() != null) {
            int mode = getArguments().getInt("playMode", 0);
            if (mode == 1 && AppUtils.hasFlag(Config.primary_play_flags, 128))
                return Config.secondary_play_type_id;

            if (mode == 2 && AppUtils.hasFlag(Config.secondary_play_flags, 64))
                return Config.primary_play_type_id;
        }

        return 0;
    }

    private void selectListView() {
        if (listView != null)
            packsView = listView;
        else
            packsView = gridView;
    }

    /**
     * Shows the multiple-choice hint in the host, with the [object_plural_lower] token in the
     * string resource replaced by the plural object name.
     */
    private void updateMultipleChoice() {
        if (Config.multiple_choice_mode) {
            host.showInfo();
            host.setInfoText(ResourceUtils.getString(StringRes.multipleChoiceHint).replace("[object_plural_lower]", ResourceUtils.getString(StringRes.objectPluralLower)));
        }
    }

    private void updateTitle() {

        if (titleView != null) {
            // The [pack_type_object] token in the title string is replaced with the pack type
            // object name.
            titleView.setText(ResourceUtils.getString(StringRes.packTypesTitle).replace("[pack_type_object]", ResourceUtils.getString(StringRes.packTypeObject)));
        }
    }

    /**
     * Tints the parent's tabsBackground view; onDestroyView sets it back to transparent.
     */
    private void setParentBackground() {
        // change parent background
        Fragment f = host;
        if (f == null) return;
        if (f.getView() != null) {
            View v = f.getView().findViewById(IdRes.tabsBackground);
            if (v != null)
                v.setBackgroundColor(ResourceUtils.getColor(ColorIds.packTypesBackground));
        }
    }

    /**
     * Runs after loadPackTypes so that tutorialAnchor and showsHeader describe the layout just
     * built; returns without a tutorial when there are no arguments, or in mode 2 when the
     * secondary tutorial is disabled.
     */
    private void startTutorial() {

        if (getArguments() == null) {
            return;
        }

        if (getArguments().getInt("playMode", 0) == 2 && Config.secondary_play_disable_tutorial) {
            return; // don't show in secondary screen
        }

        tutorial = new TutorialHelper(this, "tutorial");
        tutorial.disableScreenInteractions();

        // Index 1 skips the header row so the tutorial points at the first real type.
        int index = showsHeader ? 1 : 0;

        if (tutorialAnchor != null) {
            // A list anchor gets an item index; a LinearLayout row is targeted through its child
            // at that index, with a 500 ms delay; any other anchor, such as lastPlayedView, is
            // targeted directly.
            if (tutorialAnchor instanceof AbsListView) {
                tutorial.setListView((AbsListView) tutorialAnchor);
                tutorial.setListItemIndex(index);
            } else if (tutorialAnchor instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) tutorialAnchor;
                tutorial.setTargetView(layout.getChildAt(index));
                tutorial.setDelay(500);
            } else {
                tutorial.setTargetView(tutorialAnchor);
            }
        }

        tutorial.setStyle("pack_types");

        tutorial.show();
    }

    private void refreshPackTypes() {

        runAfterDelay(new RefreshTask(this));
    }

    private void notifyHostReady() {
        if (host == null)
            return;
        host.onPackTypesShown();
    }

    /**
     * Views and host must be bound before loadPackTypes, and the tutorial starts last, once its
     * anchor exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(LayoutRes.fragmentPackTypes, container, false);

        listView = v.findViewById(IdRes.packTypesList);
        gridView = v.findViewById(IdRes.packTypesGrid);
        packsLayout = v.findViewById(IdRes.packTypesLayout);
        lastPlayedView = v.findViewById(IdRes.lastPlayedType);
        titleView = v.findViewById(IdRes.packTypesTitle);

        // Subscribed once per view; onDestroyView unsubscribes.
        EventBus.subscribe(this, AppEvent.class, this::onEvent);

        listView = v.findViewById(IdRes.packTypesList);
        gridView = v.findViewById(IdRes.packTypesGrid);
        packsLayout = v.findViewById(IdRes.packTypesLayout);
        lastPlayedView = v.findViewById(IdRes.lastPlayedType);
        titleView = v.findViewById(IdRes.packTypesTitle);
        host = (PackTabsFragment) getParentFragment();
        // Restores the type id saved in onSaveInstanceState before the list is loaded.
        if (savedInstanceState != null) {
            Game.setTypeId(savedInstanceState.getInt("typeId"));
        }
        loadPackTypes(Game.getTypeId());
        setParentBackground();
        notifyHostReady();
        updateMultipleChoice();
        startTutorial();


        // The hosting activity must implement InterstitialScreen, or this cast throws.
        if (getActivity() != null) {
            ((com.telvevel.logocore.helpers.share.analytics.AbTestListener.InterstitialScreen) getActivity()).getScreenTracker().onScreenShown("PackTypesFragment");
        }
        return v;
    }

    /**
     * Undoes what onCreateView set up: dismisses the tutorial, clears the parent tint, releases
     * the adapter and detaches it from packsView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (tutorial != null) {
            tutorial.dismiss();
            tutorial.release();
        }

        Fragment f = getParentFragment();
        if (f != null) {
            if (f.getView() != null) {
                View v = f.getView().findViewById(IdRes.tabsBackground);
                if (v != null)
                    v.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        if (adapter != null) {
            adapter.release();
            adapter = null;
        }

        if (animationAdapter != null) {
            animationAdapter = null;
        }

        if (packsView != null) {
            packsView.setAdapter(null);
            packsView = null;
        }

        tutorialAnchor = null;

        // Drops pending RefreshTask posts so none runs after the view is gone.
        handler.removeCallbacksAndMessages(null);
        EventBus.unsubscribe(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Game's type id is global state; saving it lets onCreateView restore it when the fragment
        // is recreated.
        outState.putInt("typeId", Game.getTypeId());
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds the fragment through a weak reference so a pending post does not keep it reachable;
     * reloads only if the fragment is still added and visible.
     */
    private static class RefreshTask implements Runnable {
        private WeakReference<PackTypesFragment> fragment;

        public RefreshTask(PackTypesFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            PackTypesFragment typesFragment = fragment.get();
            if (typesFragment != null && typesFragment.isAdded() && typesFragment.isVisible()) {
                typesFragment.loadPackTypes(Game.getTypeId());
            }
        }
    }

    /**
     * Example: 1000 ms after the first fade-in started, the task is posted 1500 ms later; at 3000
     * ms, or when list mode never ran, it runs at once.
     */
    private void runAfterDelay(Runnable task) {

        // let the first appearance animation finish before reloading
        long elapsed = System.currentTimeMillis() - animationStartTime;
        boolean animationRunning = animationStarted && elapsed < 2500L;

        if (animationRunning) {
            handler.postDelayed(task, 2500L - elapsed);
        } else {
            task.run();
        }
    }

    /**
     * Only pack-type and answer updates cause a reload; other events are ignored.
     */
    private void onEvent(AppEvent event) {

        if (event == AppEvent.PACK_TYPES_UPDATED
                || event == AppEvent.ANSWERS_UPDATED) {
            refreshPackTypes();
            Logger.log(EventBus.TAG, "Event: " + event + " -- PackTypesFragment");
        }
    }
}
