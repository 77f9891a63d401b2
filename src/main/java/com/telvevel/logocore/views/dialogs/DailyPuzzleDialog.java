/*
 * Lets the player answer today's daily puzzle or, when none is available, shows only the time
 * until the next one. A correct answer records completion, awards Config.daily_hints_amount hints,
 * posts DAILY_UPDATED, reschedules notifications through the host activity, closes this dialog and
 * opens the hints-awarded dialog. A wrong answer shows a message and leaves the dialog open for
 * another try.
 */
package com.telvevel.logocore.views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvevel.logocore.helpers.NotificationsHelper;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.models.viewModels.DailyPuzzleViewModel;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.EventBus;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

import java.util.Locale;

/**
 * Today's daily puzzle: the logo, its free letters and an answer field. The right answer (case,
 * spaces and punctuation ignored) marks today's puzzle solved and gives Config.daily_hints_amount
 * hints; while none is waiting it shows when the next one comes.
 */
public class DailyPuzzleDialog extends BaseDialogFragment {

  /**
   * Lowercases with a fixed locale and drops every character that is not a Unicode letter or
   * digit, so "Ab-C 1" and "abc1" both become "abc1".
   */
  private static String normalize(String text) {
    return text.toLowerCase(Locale.US).replaceAll("[^\\p{L}\\p{N}]", "");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View root = inflater.inflate(LayoutRes.daily_puzzle_dialog, container, false);
    ImageView image = root.findViewById(IdRes.daily_logo_image);
    TextView letters = root.findViewById(IdRes.daily_letters_text);
    final EditText answer = root.findViewById(IdRes.daily_answer_input);
    final TextView result = root.findViewById(IdRes.daily_result_text);
    final View submit = root.findViewById(IdRes.dialog_ok_button);
    root.findViewById(IdRes.dialog_cancel_button).setOnClickListener(v -> dismissAllowingStateLoss());

    // A null logo covers both no daily available and no current daily, and switches the dialog to
    // its locked layout.
    final Logo logo = Game.daily_puzzle.isDailyAvailable() ? Game.daily_puzzle.getCurrentDaily() : null;
    if (logo == null) {
      image.setVisibility(View.GONE);
      letters.setVisibility(View.GONE);
      answer.setVisibility(View.GONE);
      submit.setVisibility(View.GONE);
      result.setText(ResourceUtils.getString(ResourceIds.daily_puzzle_locked_message)
          .replace("[time]", Game.daily_puzzle.getTimeTillDailyUnlockText()));
      return root;
    }

    ImageLoader.getInstance().displayImage(logo.getImageUrl(), image, AppUtils.diskCacheOptions().build());
    letters.setText(DailyPuzzleViewModel.getLogoFreeLettersUnderscored(logo));
    submit.setOnClickListener(v -> {
      // Both sides go through normalize, so case, spaces and punctuation in either the input or
      // the stored name do not matter.
      if (normalize(answer.getText().toString()).equals(normalize(logo.getName()))) {
        AppPreferences.setDailyChallengeCompletion();
        User.getInstance().awardHints(Config.daily_hints_amount);
        EventBus.post(AppEvent.DAILY_UPDATED);
        ((NotificationsHelper.HasNotificationsHelper) getActivity()).getNotificationsHelper().reschedule();
        dismissAllowingStateLoss();
        // A null manager only skips the award dialog; the hints were already given above.
        if (getFragmentManager() != null) {
          AchievementDialogs.showHintsAwarded(getFragmentManager(), Config.daily_hints_amount);
        }
      } else {
        result.setText(ResourceUtils.getString(ResourceIds.daily_puzzle_wrong_message));
      }
    });
    return root;
  }
}
