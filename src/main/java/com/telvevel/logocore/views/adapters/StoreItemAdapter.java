/*
 * Binds hint rows to a RecyclerView: each row shows a title, a message and a button whose text and
 * enabled state come from the hint's kind and progress. A click claims a completed, unclaimed hint
 * through its click listener, or else runs its action listener, then rebinds every row. One
 * main-thread ticker rebinds all rows each second while any Countdown hint still has time left,
 * and stops re-posting once none does. release drops a pending tick.
 */
package com.telvevel.logocore.views.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.helpers.hints.Claimable;
import com.telvevel.logocore.helpers.hints.Countdown;
import com.telvevel.logocore.helpers.hints.Hint;
import com.telvevel.logocore.helpers.hints.StoreItemHint;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

import java.util.ArrayList;

/**
 * Rows of the store and of the earn-hints list. A finished, unclaimed task is claimed by its
 * button; any other row runs the hint's action (a purchase for store items). Rows with a countdown
 * tick every second. In sale mode store items show the sale's extra hints.
 */
public class StoreItemAdapter extends RecyclerView.Adapter<StoreItemAdapter.ViewHolder> {

    private final ArrayList<Hint> items;
    private final boolean sale;
    /**
     * Main-looper handler, so ticks and the rebinds they cause run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each tick rebinds all rows so countdown texts refresh, then re-posts itself only if some
     * countdown is still running.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
            scheduleTick();
        }
    };

    public StoreItemAdapter(ArrayList<Hint> items, boolean sale) {
        this.items = items;
        this.sale = sale;
        scheduleTick();
    }

    private void scheduleTick() {
        // Removing first keeps at most one tick pending, so calls from the constructor, the ticker
        // and each click never stack ticks that would fire several times a second.
        handler.removeCallbacks(ticker);
        for (Hint hint : items) {
            // One running countdown is enough to keep ticking; with none left, or an empty list,
            // nothing is posted and the ticks stop.
            if (hint instanceof Countdown && ((Countdown) hint).getRemainingMillis() > 0) {
                handler.postDelayed(ticker, 1000);
                return;
            }
        }
    }

    /** Stops the countdown ticks. */
    public void release() {
        handler.removeCallbacks(ticker);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.store_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Hint hint = items.get(position);
        holder.title.setText(hint.getTitle());
        String message = hint.getMessage();
        // Extra = round(amount × multiplier) − amount: amount 10 with multiplier 1.5 gives 15 − 10
        // = 5, added after the message. Applies only in sale mode, only to store items and only
        // while sales are enabled.
        if (sale && hint instanceof StoreItemHint && Config.salesEnabled()) {
            int extra = (int) Math.round(hint.getAmount() * Config.sales_multiplier) - hint.getAmount();
            message += " " + ResourceUtils.getString(ResourceIds.sale_bonus_text).replace("[amount]", "" + extra);
        }
        holder.message.setText(message);

        boolean enabled = true;
        String buttonText;
        // Cases are tried in order: store items always show their price and stay enabled, and a
        // running countdown outranks the done, claim and go states.
        if (hint instanceof StoreItemHint) {
            buttonText = ((StoreItemHint) hint).getProduct().getPrice();
        } else if (hint instanceof Countdown && ((Countdown) hint).getRemainingMillis() > 0) {
            buttonText = ((Countdown) hint).getCountdownText();
            enabled = false;
        } else if (hint.isCompleted() && hint.isClaimed()) {
            buttonText = ResourceUtils.getString(ResourceIds.store_item_done);
            enabled = false;
        } else if (hint.isCompleted()) {
            buttonText = ResourceUtils.getString(ResourceIds.store_item_claim);
        } else {
            buttonText = ResourceUtils.getString(ResourceIds.store_item_go);
        }
        // A Claimable that is not ready disables the button whatever case was chosen above.
        if (hint instanceof Claimable && !((Claimable) hint).isReady()) {
            enabled = false;
        }
        holder.button.setText(buttonText);
        holder.button.setEnabled(enabled);
        // The hint's state is read at click time, so a hint completed after binding is claimed
        // rather than acted on.
        holder.button.setOnClickListener(v -> {
            if (hint.isCompleted() && !hint.isClaimed()) {
                hint.getClickListener().onClick(v);
            } else {
                hint.getActionListener().onClick(v);
            }
            // Rebinding refreshes every button after the action, and rescheduling restarts the
            // ticks if the action started a countdown.
            notifyDataSetChanged();
            scheduleTick();
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView message;
        final TextView button;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(IdRes.store_item_title);
            message = view.findViewById(IdRes.store_item_message);
            button = view.findViewById(IdRes.store_item_button);
        }
    }
}
