/*
 * Shows a solved logo's name in its answer view, scaling it in when the logo was just solved.
 */
package com.telvevel.logocore.helpers.renderers;

import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.telvevel.logocore.models.types.Logo;

/**
 * Draws the answer of a solved logo on its page (Config.answer_renderer). The answer view is a
 * text view that gets the logo's name; with reveal (the logo was solved just now) the name grows
 * into place.
 */
public class AnswerRenderer {

    public void render(boolean reveal, View answerView, Logo logo) {
        // Any other view type or a null logo leaves the view as it is.
        if (!(answerView instanceof TextView) || logo == null) {
            return;
        }
        TextView answerText = (TextView) answerView;
        answerText.setText(logo.getName());
        // Made visible every time, as the view may have been hidden while the logo was unsolved.
        answerText.setVisibility(View.VISIBLE);
        if (reveal) {
            // Grows from 30% to full size on both axes around the view's centre, over 400 ms.
            ScaleAnimation grow = new ScaleAnimation(0.3f, 1f, 0.3f, 1f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            grow.setDuration(400);
            answerText.startAnimation(grow);
        }
    }
}
