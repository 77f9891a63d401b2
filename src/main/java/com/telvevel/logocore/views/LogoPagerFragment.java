/*
 * Runs one pack's logo pager: a horizontal RecyclerView whose adapter binds each logo to a
 * LogoViewHolder, with a PagerSnapHelper snapping one page into place. The shown page is tracked
 * in currentPosition and announced through showPage, called after the first completed layout
 * (pendingFirstPage) and whenever scrolling goes idle. The layout manager allows a user swipe only
 * while swiping is enabled and not locked, but always lets moveTo's smooth scroll through by way
 * of autoScrolling, which the idle state clears. boundHolders records which holders are bound, so
 * each binding gets exactly one onUnbind, on rebind, recycle or view destruction.
 */
package com.telvevel.logocore.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.sync.CurrentAttempt;
import com.telvevel.logocore.models.sync.GameData;
import com.telvevel.logocore.models.sync.MCPackData;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.views.adapters.LogoViewHolder;

import java.util.ArrayList;
import java.util.HashSet;

import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * The logos of one pack, one page each (a LogoViewHolder), side by side in a horizontal pager. It
 * opens at the given index. A page is told when it becomes the shown one (onPageShown) and when it
 * is recycled (onUnbind). Swiping between pages can be turned off (multiple choice pages move on
 * by themselves) and locked for a moment (while an answer is being handled); the pages' own
 * prev/next buttons and showNext/showPrevious move the pager either way.
 */
public class LogoPagerFragment extends Fragment {

    private static final String ARG_PACK_ID = "pack_id";
    private static final String ARG_INITIAL_INDEX = "initial_index";

    private int packId;
    /**
     * NO_POSITION until a page is announced; showPage ignores a position equal to it, so a page is
     * announced once per arrival.
     */
    private int currentPosition = RecyclerView.NO_POSITION;
    private boolean swipeEnabled = true;
    private boolean swipeLocked;
    /** Set while the pager itself moves to a page, which swiping settings do not stop. */
    private boolean autoScrolling;
    /** The page to show once the pager has laid out its first pages, or -1. */
    private int pendingFirstPage = -1;
    /**
     * Replaced in onCreateView by the pack's logos; the adapter, every bounds check and
     * hasNext/hasPrevious read this list.
     */
    private ArrayList<Logo> logos = new ArrayList<>();
    private RecyclerView pager;
    private LinearLayoutManager layoutManager;
    /**
     * Holders bound and not yet unbound; onDestroyView uses it to unbind the pages still on
     * screen.
     */
    private final HashSet<LogoViewHolder> boundHolders = new HashSet<>();

    /**
     * Pack and start index go through the arguments Bundle, so they survive the fragment being
     * recreated.
     */
    public static LogoPagerFragment newInstance(int packId, int initialIndex) {
        LogoPagerFragment fragment = new LogoPagerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PACK_ID, packId);
        args.putInt(ARG_INITIAL_INDEX, initialIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.logo_pager_fragment, container, false);
        Bundle args = getArguments();
        // Missing arguments fall back to pack 0 at index 0.
        packId = args != null ? args.getInt(ARG_PACK_ID) : 0;
        int initialIndex = args != null ? args.getInt(ARG_INITIAL_INDEX) : 0;
        logos = Game.logos.getPackLogosArray(packId);

        pager = view.findViewById(IdRes.logo_pager);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                // autoScrolling is checked first, so moveTo can move the pager while swiping is
                // off or locked.
                return autoScrolling || (swipeEnabled && !swipeLocked);
            }

            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);
                // A page can only be announced once its holder exists, which is after a layout;
                // pendingFirstPage is cleared first so later layouts do not announce it again.
                if (pendingFirstPage >= 0 && pager != null) {
                    final int first = pendingFirstPage;
                    pendingFirstPage = -1;
                    // Not during the layout pass: the page changes its views when shown.
                    pager.post(() -> showPage(first));
                }
            }
        };
        pager.setLayoutManager(layoutManager);
        pager.setAdapter(new LogoPagerAdapter());
        // Snaps a drag or fling to a whole page, so after settling one page is fully visible.
        new PagerSnapHelper().attachToRecyclerView(pager);
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Idle means a drag, fling or moveTo has ended; clearing autoScrolling here makes
                // the swipe settings apply again from then on.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    autoScrolling = false;
                    onPageSettled();
                }
            }
        });

        // Index 0 is where the pager starts anyway, and an index outside the list is not scrolled
        // to.
        if (initialIndex > 0 && initialIndex < logos.size()) {
            layoutManager.scrollToPosition(initialIndex);
        }
        // Reset because a view recreated on the way back from the back stack must announce its
        // page again.
        currentPosition = RecyclerView.NO_POSITION;
        // The start page clamped to the list, e.g. index 4 of 10 logos stays 4 and a negative
        // index becomes 0; an empty pack keeps -1, so nothing is announced.
        pendingFirstPage = logos.isEmpty() ? -1 : Math.max(0, Math.min(initialIndex, logos.size() - 1));
        return view;
    }

    @Override
    public void onDestroyView() {
        // A copy is iterated, so the set can be cleared afterwards; pages still bound when the
        // pager is dropped get their onUnbind here.
        for (LogoViewHolder holder : new ArrayList<>(boundHolders)) {
            holder.onUnbind();
        }
        boundHolders.clear();
        // A null pager marks the view as gone; onPageSettled, showPage and moveTo then do nothing.
        pager = null;
        super.onDestroyView();
    }

    private void onPageSettled() {
        if (pager == null) {
            return;
        }
        // After a snap one page is fully visible; NO_POSITION (still between pages) announces
        // nothing.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position != RecyclerView.NO_POSITION) {
            showPage(position);
        }
    }

    private void showPage(int position) {
        if (pager == null || position == currentPosition || position < 0 || position >= logos.size()) {
            return;
        }
        // The holder is null while that page is not laid out; currentPosition then stays
        // unchanged, so a later call can still announce it.
        RecyclerView.ViewHolder holder = pager.findViewHolderForAdapterPosition(position);
        if (holder instanceof LogoViewHolder) {
            // currentPosition is set before onPageShown, so the page already counts as current
            // (isLastLogo, showNext) while it reacts.
            currentPosition = position;
            ((LogoViewHolder) holder).onPageShown();
        }
    }

    /** The running multiple choice attempt of this pack; null in keyboard mode. */
    public CurrentAttempt getCurrentAttempt() {
        // Read on every call, so it follows the current mode and the stored pack data.
        if (!Config.multiple_choice_mode) {
            return null;
        }
        MCPackData packData = GameData.getInstance().getMCGameData().getPackData(packId);
        return packData != null ? packData.getCurrentAttempt() : null;
    }

    public boolean isLastLogo() {
        // Compares the announced page, not the page a holder is bound to; e.g. with 10 logos it is
        // true only at 9.
        return currentPosition == logos.size() - 1;
    }

    public boolean hasNext(int position) {
        // Takes the asking page's own position, so it answers for a page that is not the shown
        // one; e.g. with 10 logos hasNext(9) is false.
        return position < logos.size() - 1;
    }

    public boolean hasPrevious(int position) {
        return position > 0;
    }

    public void showNext() {
        // Relative to the announced page; before any announcement (NO_POSITION, -1) showNext
        // targets page 0 and showPrevious is ignored.
        moveTo(currentPosition + 1);
    }

    public void showPrevious() {
        moveTo(currentPosition - 1);
    }

    private void moveTo(int position) {
        if (pager == null || position < 0 || position >= logos.size()) {
            return;
        }
        // Lets the layout manager scroll despite the swipe settings until the scroll goes idle,
        // when onPageSettled announces the page reached.
        autoScrolling = true;
        pager.smoothScrollToPosition(position);
    }

    public void setSwipeEnabled(boolean enabled) {
        // Enabled and locked are kept apart, so lifting a lock does not turn swiping back on for a
        // page that had it off.
        swipeEnabled = enabled;
    }

    public void setSwipeLocked(boolean locked) {
        swipeLocked = locked;
    }

    private class LogoPagerAdapter extends RecyclerView.Adapter<LogoViewHolder> {

        @NonNull
        @Override
        public LogoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.logo_item, parent, false);
            return new LogoViewHolder(getActivity(), view, LogoPagerFragment.this);
        }

        @Override
        public void onBindViewHolder(@NonNull LogoViewHolder holder, int position) {
            // A holder rebound without being recycled first is unbound from its old logo before
            // taking the new one.
            if (boundHolders.contains(holder)) {
                holder.onUnbind();
            }
            // The position is passed so the page can ask hasNext and hasPrevious about itself.
            holder.bindLogo(logos.get(position), position);
            boundHolders.add(holder);
        }

        @Override
        public void onViewRecycled(@NonNull LogoViewHolder holder) {
            // remove is false for a holder already unbound (e.g. after onDestroyView cleared the
            // set), so no second onUnbind.
            if (boundHolders.remove(holder)) {
                holder.onUnbind();
            }
        }

        @Override
        public int getItemCount() {
            return logos.size();
        }
    }
}
