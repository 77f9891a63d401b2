/*
 * Shows a logo's answer choices as a RecyclerView list and reports taps to the logo's holder. The
 * constructor fixes the option order and the right answer's position. A tap stores givenAnswer and
 * calls onAnswerGiven; the page then calls markCorrect or markIncorrect(String), which set marked
 * and redraw the right and wrong backgrounds. markIncorrect(List) adds hinted options to ruledOut.
 * Every bind derives an option's background, alpha and enabled state from marked, givenAnswer and
 * ruledOut.
 */
package com.telvevel.logocore.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.types.Logo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * The answer options of a multiple choice logo page: the logo's name among its wrong options, in
 * an order fixed per logo. A tap gives the option to the page as the answer (once); the page then
 * marks it right or wrong. Options ruled out by hints are greyed and can no longer be chosen.
 */
public class AnswerOptionsAdapter extends RecyclerView.Adapter<AnswerOptionsAdapter.OptionViewHolder> {

    public interface AnswerListener {
        void onAnswerGiven(String answer);

        /** An option was ruled out by a hint. */
        void onHintRevealed(String result);
    }

    public interface LikeDislikeListener {
        /**
         * The answer was given and the like and dislike buttons are to be shown; isVisible tells
         * whether the answer options stay visible beside them.
         */
        void onLikeDislikeToggle(boolean isVisible);
    }

    /**
     * Not final so that release can drop it; every call through it checks for null first.
     */
    private LogoViewHolder listener;
    private final ArrayList<String> options = new ArrayList<>();
    private final HashSet<String> ruledOut = new HashSet<>();
    private final int optionHeight;
    private final int correctPosition;
    private String givenAnswer;
    private boolean marked;

    public AnswerOptionsAdapter(LogoViewHolder listener, Logo logo, int optionHeightPx) {
        this.listener = listener;
        this.optionHeight = optionHeightPx;
        options.add(logo.getName());
        for (String option : logo.getOptions()) {
            // The logo's own name is skipped case-insensitively, but a duplicate wrong option is
            // skipped only when it matches exactly.
            if (!option.equalsIgnoreCase(logo.getName()) && !options.contains(option)) {
                options.add(option);
            }
        }
        // The same logo always shows its options in the same order.
        Collections.shuffle(options, new Random(logo.getLid()));
        // Taken after the shuffle, so it indexes the shuffled list.
        correctPosition = options.indexOf(logo.getName());
    }

    public int getCorrectPosition() {
        return correctPosition;
    }

    /** The given answer was right. */
    public void markCorrect() {
        givenAnswer = options.get(correctPosition);
        marked = true;
        notifyDataSetChanged();
        onAnswerMarked();
    }

    /** The given answer was wrong: it is shown wrong and the right one right. */
    public void markIncorrect(String answer) {
        givenAnswer = answer;
        marked = true;
        notifyDataSetChanged();
        onAnswerMarked();
    }

    /** Hints ruled these options out. */
    public void markIncorrect(List<String> hintedOptions) {
        for (String option : hintedOptions) {
            // Set.add returns false for an option already ruled out, so each option reports
            // onHintRevealed only once, even across calls.
            if (ruledOut.add(option) && listener != null) {
                listener.onHintRevealed(option);
            }
        }
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void release() {
        listener = null;
    }

    private void onAnswerMarked() {
        // The like and dislike buttons are requested only when the config enables them.
        if (Config.like_and_dislike_enabled && listener != null) {
            listener.onLikeDislikeToggle(true);
        }
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.answer_option_item, parent, false);
        // A height of 0 or less keeps the height from the layout file.
        if (optionHeight > 0) {
            view.getLayoutParams().height = optionHeight;
        }
        return new OptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
        final String option = options.get(position);
        holder.optionText.setText(option);

        int background = DrawableRes.answer_option_bg;
        boolean enabled = !marked && !ruledOut.contains(option);
        // The right option is checked first, so a correct answer (givenAnswer equal to it) gets
        // the correct background, not the wrong one. After a wrong answer, both that option and
        // the right one are coloured.
        if (marked && position == correctPosition) {
            background = DrawableRes.answer_option_correct;
        } else if (marked && option.equals(givenAnswer)) {
            background = DrawableRes.answer_option_wrong;
        }
        holder.optionText.setBackgroundResource(background);
        // Ruled-out options are dimmed to 30% whether or not an answer has been marked.
        holder.optionText.setAlpha(ruledOut.contains(option) ? 0.3f : 1f);
        holder.optionText.setEnabled(enabled);
        holder.optionText.setOnClickListener(v -> {
            // givenAnswer is set before the listener is called, so a second tap before the page
            // marks the answer is ignored.
            if (marked || givenAnswer != null || ruledOut.contains(option) || listener == null) {
                return;
            }
            givenAnswer = option;
            listener.onAnswerGiven(option);
        });
    }

    static class OptionViewHolder extends RecyclerView.ViewHolder {
        final TextView optionText;

        OptionViewHolder(View view) {
            super(view);
            optionText = view.findViewById(IdRes.answer_option_text);
        }
    }
}
