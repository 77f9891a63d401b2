/*
 * Manages one tutorial overlay on a fragment, keyed by a tag whose shown/seen flag lives in the
 * default shared preferences, where true means it is still to be shown. Setters are chained to set
 * the target, and then show() is called. When a list view is set, show() waits until the list is
 * attached, picks the child at listItemIndex, blocks list scrolling and, if that item is still
 * animating, defers drawing. Otherwise show() uses a target view from the setter or the callback.
 * performDrawTutorial either passes control to the callback or plays a pointer and overlay built
 * from resources named by the style prefix. dismiss and nextStep tear down the overlay and restore
 * touch, certain EventBus sync events reset the tutorial, and release drops view references and
 * unsubscribes.
 */
package com.telvevel.logocore.helpers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.CrashLog;
import com.telvevel.logocore.utils.EventBus;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.LogoPagerFragment;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.ViewAnimator;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.TourGuide;

/**
 * Simple class to standardize the logic for showing/hiding tutorials/overlays.
 * Tutorial helper allows you to bind to AbsListView to disable scroll and reset padding,
 * and will call back to provided tutorial handler with a view and this object.
 * Invoke setListItemIndex(int) to mark the correct view.
 */
public class TutorialHelper {

    /**
     * Used as the preference key that records whether this tutorial was seen.
     */
    private String tag;
    private boolean enabled = true;
    /**
     * Records that this helper itself set FLAG_NOT_TOUCHABLE, so enableScreenInteractions clears
     * the flag only in that case.
     */
    private boolean screenInteractionsDisabled = false;

    private Fragment fragment;
    private FragmentActivity activity;
    private View targetView;
    private AbsListView listView;
    private TourGuide overlay = null;
    private TutorialCallback callback;
    private TutorialStyle style = null;

    private int listItemIndex = 0;
    /**
     * Steps count from 1; nextStep moves currentStep toward maxSteps.
     */
    private int maxSteps = 1;
    private int currentStep = 1;
    /**
     * A delay in milliseconds, applied only on the custom target-view path.
     */
    private int delay = 0;

    private Handler handler;

    public TutorialHelper(Fragment fragment, String tag) {
        this(fragment, tag, null);
    }

    public TutorialHelper(Fragment fragment, String tag, TutorialCallback callback) {
        this.tag = tag;
        this.fragment = fragment;
        // The activity is captured once; if the fragment is not attached yet, it stays null and
        // the preference is not read, so enabled keeps its default of true.
        this.activity = fragment.getActivity();
        this.callback = callback;

        if (getActivity() != null) {
            this.enabled = isTutorialEnabled(getActivity(), this.tag);
        }

        // This subscription lasts until release() is called.
        EventBus.subscribe(this, AppEvent.class, (e) -> onSyncEvent(e));
        // The handler uses the looper of the thread that builds the helper; delayed draws run
        // there.
        this.handler = new Handler();
    }


    public static void setTutorialSeen(Activity activity, String tag) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Writing false marks the tag as seen; isTutorialEnabled defaults to true when nothing was
        // written.
        prefs.edit().putBoolean(tag, false).apply();
    }

    public static boolean isTutorialEnabled(Activity activity, String tag) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        return prefs.getBoolean(tag, true);
    }

    private void resetTutorial() {
        this.dismiss();
        // For a LogoPagerFragment, a reset also marks the tutorial as seen, so it does not come
        // back.
        if (fragment instanceof LogoPagerFragment) {
            this.disableTutorial();
        }
    }

    public TutorialHelper setListItemIndex(int index) {
        this.listItemIndex = index;
        return this;
    }

    public TutorialHelper setTargetView(View targetView) {
        this.targetView = targetView;
        return this;
    }

    public TutorialHelper setListView(AbsListView listView) {
        this.listView = listView;
        return this;
    }

    public TutorialHelper setMaxSteps(int maxSteps) {
        // Values of 1 or less are ignored, so maxSteps never drops below 1.
        if (maxSteps > 1)
            this.maxSteps = maxSteps;
        return this;
    }

    public TutorialHelper setStyle(String prefPrefix) {
        this.style = new TutorialStyle(prefPrefix);
        return this;
    }

    public TutorialHelper setDelay(int delay) {
        // Values of 0 or less are ignored, so once set, the delay cannot be cleared through this
        // setter.
        if (delay > 0) {
            this.delay = delay;
        }
        return this;
    }

    private void disableListViewScroll() {
        log("disableListViewScroll() called");
        listView.setOnTouchListener(new View.OnTouchListener() {

            private Rect touchRect;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Drags are swallowed. A DOWN records the bounds of the highlighted child and is
                // swallowed. An UP is passed on only when it ends inside those bounds, and any
                // other action is passed on.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    return touchRect == null || !touchRect.contains((int) event.getX(), (int) event.getY());
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final View listItem = listView.getChildAt(listItemIndex);
                    if (listItem != null) {
                        // The child's edges and the event coordinates are both relative to the
                        // list, so they can be compared directly.
                        touchRect = new Rect(listItem.getLeft(), listItem.getTop(), listItem.getRight(), listItem.getBottom());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    final void enableListViewScroll() {
        log("enableListViewScroll() called");
        if (listView != null)
            listView.setOnTouchListener(null);
    }

    public TutorialHelper disableScreenInteractions() {
        log("disableScreenInteractions() called");
        if (this.enabled) {
            if (!screenInteractionsDisabled && getActivity() != null) {
                // This flag blocks touches on the whole activity window, not just the list. It is
                // cleared by enableScreenInteractions, which dismiss, performDrawTutorial and the
                // failed list lookup call.
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                screenInteractionsDisabled = true;
            }
        }
        return this;
    }

    public TutorialHelper enableScreenInteractions() {
        log("enableScreenInteractions() called");
        if (screenInteractionsDisabled && getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            screenInteractionsDisabled = false;
        }
        return this;
    }

    final boolean performDrawTutorial() {
        boolean success;
        // A null overlay means dismiss() ran before a deferred or delayed draw got here, so
        // nothing is drawn.
        if (overlay != null && fragment.isVisible()) {

            if (style != null) {
                overlay.setPointer(style.buildPointer(targetView));
                overlay.setOverlay(style.buildOverlay(targetView));
            }

            // The callback takes precedence. When a style is also set, its pointer and overlay are
            // already applied to the TourGuide, but playing it is left to the callback.
            if (callback != null)
            { callback.onTutorialReady(this); }
            else if (style != null)
            { overlay.playOn(targetView); }
            else
            { throw new RuntimeException("Cannot draw tutorial! Missing mTutorialHandler and mTutorialStyle—at least one must be supplied."); }
            success = true;
            log("performDrawTutorial() succeeded");
        } else {
            success = false;
            log("performDrawTutorial() failed! dismiss() has already been called.");
        }
        // Touch is restored whether or not the draw succeeded.
        enableScreenInteractions();
        return success;
    }

    private void drawTutorialForListView() {
        // Trim the list's top padding when the style asks for it
        if (listItemIndex == 0 && style != null && style.trimListPadding())
            listView.setPadding(listView.getPaddingLeft(), 0, listView.getPaddingRight(), listView.getPaddingBottom());

        AppUtils.runWhenAttached(listView, () -> {
            // The deferred code rechecks listView because release() may have cleared it in the
            // meantime.
            if (listView == null) return;
            // getChildAt indexes the currently visible children, so listItemIndex is a position on
            // screen, not an adapter position.
            targetView = listView.getChildAt(listItemIndex);
            if (targetView == null) {
                Log.e("TutorialHelper", "Cannot draw tutorial, list/grid item not found!");
                enableScreenInteractions();
                return;
            }
            disableListViewScroll();
            if (listView.getAdapter() instanceof AnimationAdapter) {
                ViewAnimator viewAnimator = ((AnimationAdapter) listView.getAdapter()).getViewAnimator();
                // The item's running appearance animator is looked up by the view's hash code;
                // when one is found, the draw is left to the listener attached to it.
                if (viewAnimator != null && TutorialDrawListener.getRunningAnimator(viewAnimator, targetView.hashCode()) != null) {
                    // Wait for the item's animation before drawing
                    TutorialDrawListener.getRunningAnimator(viewAnimator, targetView.hashCode()).addListener(new TutorialDrawListener(this));
                } else {
                    performDrawTutorial();
                }
            } else {
                performDrawTutorial();
            }
        });
    }

    private void drawTutorialCustom() {
        log("drawTutorialCustom() called");
        if (targetView == null) {
            // A view set with setTargetView wins; the callback is asked only when none was set.
            if (callback != null)
                targetView = callback.getTutorialView(this);
            if (targetView == null) {
                // Without a callback, a missing target is an exception rather than a reported
                // failure.
                if (callback != null)
                { callback.onTutorialFailed(this, false); }
                else
                { throw new NullPointerException("Target view not set! use withTargetView() or implement getTutorialView()"); }
                return;
            }
        }

        AppUtils.runWhenAttached(targetView, () -> {
            if (delay > 0) {
                // If dismiss() or release() runs before the delay ends, performDrawTutorial finds
                // no overlay, or the callback is removed, and nothing is drawn.
                handler.postDelayed(() -> performDrawTutorial(), delay);
            } else {
                performDrawTutorial();
            }
        });
    }

    public TutorialHelper disableTutorial() {
        this.enabled = false;
        if (getActivity() != null)
            setTutorialSeen(getActivity(), this.tag);
        return this;
    }

    /**
     * show tutorial for item at the index currently set.
     */
    public TutorialHelper show() {
        // A disabled or seen tutorial is a no-op; the overlay is made once and reused until
        // dismiss() clears it.
        if (!enabled) return this;

        if (overlay == null && getActivity() != null) {
            // With no activity the overlay stays null, so the later draw reports failure.
            overlay = TourGuide.init(getActivity());
        }

        if (listView != null) {
            drawTutorialForListView();
        } else {
            drawTutorialCustom();
        }
        return this;
    }

    public void nextStep() {
        this.dismiss();
        // With maxSteps 3, calls at steps 1 and 2 show steps 2 and 3, and the call at step 3 only
        // dismisses; currentStep is never reset.
        if (this.currentStep < this.maxSteps) {
            this.currentStep++;
            this.show();
        }
    }

    public void dismiss() {
        log("dismiss() called");
        this.enableScreenInteractions();
        if (listView != null) {
            this.enableListViewScroll();
        }
        if (overlay != null)
        {
            overlay.cleanUp();
            // Clearing the overlay is what makes any pending performDrawTutorial give up.
            overlay = null;
        }
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public int getMaxSteps() {
        return maxSteps;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * check if tutorial can be shown on this activity
     * @return true if not viewed/not disabled else false
     */
    public boolean shouldShow() {
        // Rereads the preference, so a disableTutorial call on another helper with the same tag is
        // seen here.
        if (getActivity() != null)
            this.enabled = isTutorialEnabled(getActivity(), this.tag);
        return enabled;
    }

    private void onSyncEvent(AppEvent event) {
        // After any of these sync events, the current overlay is torn down.
        if (event == AppEvent.USER_SYNC_COMPLETED
                || event == AppEvent.USER_CHANGED
                || event == AppEvent.LOGOS_SYNC_COMPLETED
                ) {
            this.resetTutorial();
            Logger.log(EventBus.TAG, "Event: " + event + " -- TutorialHelper");
        }
    }

    @Nullable public FragmentActivity getActivity() {
        if (activity != null)
            return activity;
        else {
            // A missing activity is sent to the crash log and then returned as null.
            CrashLog.log("TutorialHelper", "Activity is null");
            return null;
        }
    }

    /**
     * Undoing our damage
     */
    public void release() {
        // View references are cleared only when an activity is still held, but pending handler
        // posts and the EventBus subscription are dropped in every case.
        if (getActivity() != null) {
            activity = null;
            listView = null;
            targetView = null;
        }
        if (handler != null) handler.removeCallbacksAndMessages(null);
        EventBus.unsubscribe(this);
    }

    public TourGuide getOverlay() {
        return overlay;
    }

    // Debug logging is switched off
    private void log(String msg) {}

    /**
     * getTutorialView supplies a target when none was set. onTutorialReady replaces the default
     * playOn. The failure call shown here always passes false for animationRunning.
     */
    public interface TutorialCallback {
        void onTutorialReady(TutorialHelper tutorial);
        void onTutorialFailed(TutorialHelper tutorial, boolean animationRunning);
        View getTutorialView(TutorialHelper tutorial);
    }

    /**
     * Reads tutorial layout from resources named by the prefix; for example, prefix "home" looks
     * up the dimen "home_tutorial_pointer_width".
     */
    private static class TutorialStyle {

        private String prefix;

        public TutorialStyle(String prefPrefix) {
            this.prefix = prefPrefix;
        }

        public boolean trimListPadding() {
            int id = ResourceUtils.getIdentifier(prefix + "_tutorial_trim_list_padding", "bool");
            return ResourceUtils.getBoolean(id);
        }

        public Pointer buildPointer(View parentView) {
            int pointerTargetId = ResourceUtils.getIdentifier(prefix + "_tutorial_pointer_target", "string");
            int pointerPositionArrayId = ResourceUtils.getIdentifier(prefix + "_tutorial_pointer_position", "array");
            int pointerPositionTypeId = ResourceUtils.getIdentifier(prefix + "_tutorial_pointer_position_type", "integer");
            int pointerWidthId = ResourceUtils.getIdentifier(prefix + "_tutorial_pointer_width", "dimen");
            int pointerHeightId = ResourceUtils.getIdentifier(prefix + "_tutorial_pointer_height", "dimen");

            // The string resource holds the name of a view id, which is then found inside the
            // given parent view.
            int targetResId = ResourceUtils.getIdentifier(ResourceUtils.getString(pointerTargetId), "id");
            View target = parentView.findViewById(targetResId);

            // The first two array entries are read as the pointer's x and y floats.
            TypedArray pointerPosFloat = ResourceUtils.getTypedArray(pointerPositionArrayId);
            TypedValue tempVal = new TypedValue();
            pointerPosFloat.getValue(0, tempVal);
            float xPos = tempVal.getFloat();
            pointerPosFloat.getValue(1, tempVal);
            float yPos = tempVal.getFloat();
            pointerPosFloat.recycle();

            int posType = (int) ResourceUtils.getInteger(pointerPositionTypeId);
            // Dimensions come back as floats and are truncated to whole pixels.
            int width = (int) ResourceUtils.getDimension(pointerWidthId);
            int height = (int) ResourceUtils.getDimension(pointerHeightId);

            Pointer pointer = new Pointer();

            // 0 and 1 take whole values, 2 and 3 take fractional ones
            switch (posType) {
                case 0:
                    pointer.setOffset((int) xPos, (int) yPos);
                    break;
                case 1:
                    pointer.setCenterOffset((int) xPos, (int) yPos);
                    break;
                case 2:
                    pointer.setRelativePosition(xPos, yPos);
                    break;
                case 3:
                    pointer.setRelativeCenter(xPos, yPos);
                    break;
            }
            pointer.setSize(width, height);
            pointer.setTarget(target);

            return pointer;
        }

        public Overlay buildOverlay(View parentView) {
            int overlayTargetId = ResourceUtils.getIdentifier(prefix + "_tutorial_overlay_target", "string");
            int overlayRadiusId = ResourceUtils.getIdentifier(prefix + "_tutorial_overlay_radius", "dimen");
            int overlayTypeId = ResourceUtils.getIdentifier(prefix + "_tutorial_overlay_type", "integer");
            // The padding array holds left, top, right and bottom dimensions in that order, and
            // missing entries default to 0.
            int overlayPaddingId = ResourceUtils.getIdentifier(prefix + "_tutorial_overlay_padding", "array");
            int overlayBackgroundId = ResourceUtils.getIdentifier(prefix + "_tutorial_overlay_background", "color");

            int targetResId = ResourceUtils.getIdentifier(ResourceUtils.getString(overlayTargetId), "id");
            View target = parentView.findViewById(targetResId);

            int radius = (int) ResourceUtils.getDimension(overlayRadiusId);
            int type = (int) ResourceUtils.getInteger(overlayTypeId);
            TypedArray padding = ResourceUtils.getTypedArray(overlayPaddingId);
            int left = (int) padding.getDimension(0, 0f);
            int top = (int) padding.getDimension(1, 0f);
            int right = (int) padding.getDimension(2, 0f);
            int bottom = (int) padding.getDimension(3, 0f);
            padding.recycle();

            Overlay overlay = new Overlay();
            overlay.setHoleType(type);
            overlay.setHoleRadius(radius);
            overlay.setHolePadding(left, top, right, bottom);
            overlay.setHoleTarget(target);
            // The background color is set only when its resource lookup returns a nonzero id.
            if (overlayBackgroundId != 0)
                overlay.setBackgroundColorResource(overlayBackgroundId);
            return overlay;
        }
    }
}
