/*
 * Fills the store layout with the rows of the activity's HintManager and the player's hint
 * balance, and keeps both current. show looks up the manager, points the RecyclerView at an
 * adapter over a shared items list, and registers this object with the manager and the EventBus.
 * It then draws once, and every callback after that goes through refresh. destroy undoes each
 * registration made in show and releases the adapter.
 */
package com.telvevel.logocore.views;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.helpers.hints.Hint;
import com.telvevel.logocore.helpers.hints.HintManager;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.EventBus;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.adapters.StoreItemAdapter;

import app.resources.IdRes;
import app.resources.ResourceIds;

import java.util.ArrayList;

/**
 * The store screen over an inflated layout: the player's hints and the visible earn-hints rows of
 * the activity's HintManager (store products among them), refreshed whenever a hint is completed
 * or rewarded or prices change.
 */
public class StoreView implements HintManager.DataChangeListener, HintManager.HintCompletedListener, HintManager.HintRewardListener {

    private final FragmentActivity activity;
    private final View root;
    /**
     * The adapter's backing list; refresh empties and refills this same instance, so the adapter
     * keeps seeing it.
     */
    private final ArrayList<Hint> items = new ArrayList<>();
    /**
     * Null when the activity is not a HintManagerHolder; then the list stays empty and only the
     * balance is updated.
     */
    private HintManager hintManager;
    private StoreItemAdapter adapter;
    private TextView hintsText;

    public StoreView(FragmentActivity activity, View root) {
        this.activity = activity;
        this.root = root;
    }

    public void show() {
        if (activity instanceof HintManager.HintManagerHolder) {
            hintManager = ((HintManager.HintManagerHolder) activity).getHintManager();
        }
        hintsText = root.findViewById(IdRes.store_hints_text);
        RecyclerView list = root.findViewById(IdRes.store_list);
        adapter = new StoreItemAdapter(items, false);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        if (hintManager != null) {
            hintManager.addDataListener(this);
            hintManager.addCompletedListener(this);
            hintManager.addRewardListener(this);
        }
        // Hints also change outside the hint manager (a purchase, a video): the balance follows.
        EventBus.subscribe(this, AppEvent.class, event -> {
            if (event == AppEvent.HINTS_EARNED || event == AppEvent.HINTS_DEDUCTED) {
                refresh();
            }
        });
        refresh();
    }

    /**
     * Needs show to have run first, since it uses the adapter and text view set up there; each
     * call rebuilds the whole list and redraws every row.
     */
    private void refresh() {
        items.clear();
        if (hintManager != null) {
            items.addAll(hintManager.getVisibleHints());
        }
        adapter.notifyDataSetChanged();
        // Replaces the [amount] placeholder with the player's current hint count.
        hintsText.setText(ResourceUtils.getString(ResourceIds.store_hints_text).replace("[amount]", "" + User.getInstance().getHints()));
    }

    @Override
    public void onDataChanged() {
        refresh();
    }

    @Override
    public void onHintCompleted(Hint hint) {
        refresh();
    }

    @Override
    public void onHintRewarded(Hint claimedHint) {
        refresh();
    }

    public void destroy() {
        EventBus.unsubscribe(this);
        if (hintManager != null) {
            hintManager.removeDataListener(this);
            hintManager.removeCompletedListener(this);
            hintManager.removeRewardListener(this);
        }
        // The null check covers destroy being called without a prior show, when no adapter was
        // made.
        if (adapter != null) {
            adapter.release();
        }
    }
}
