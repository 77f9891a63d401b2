/*
 * Shows the wait before a finished pack can be replayed. The player can shorten the wait by
 * watching a rewarded video, or replay the pack once the wait has run out. onCreateView fills the
 * texts from Config and MCGameData and registers the dialog as the ad manager's rewarded listener;
 * onResume starts a one-second countdown, and onPause and onDestroyView stop it. A completed or
 * unavailable video sets rewardGranted. animatePenaltyIn then slides in the penalty text, and
 * animatePenaltyOut moves the pack's completion time back, reschedules the reminder and clears the
 * flags.
 */
package com.telvevel.logocore.views.dialogs;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevel.logocore.helpers.NotificationsHelper;
import com.telvevel.logocore.helpers.ads.AdManager;
import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.sync.MCGameData;
import com.telvevel.logocore.models.types.Pack;
import com.telvevel.logocore.models.types.PackType;
import com.telvevel.logocore.utils.AnimationListenerBase;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.LimitedClickListener;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.utils.views.LImageView;
import com.telvevel.logocore.utils.views.LTextView;
import com.telvevel.logocore.views.PacksFragment;

import app.resources.AnimRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class PackRetryDialog extends BaseDialogFragment implements AdManager.RewardedVideoListener {

  Animation resetAnimation;

  private PacksFragment parentCallback;

  private Pack pack;
  private AdManager adManager;
  private CountDownTimer timer;

  /**
   * Set when a reward or its fallback is earned; together with penaltyShown it gates
   * animatePenaltyIn. Both flags reset after the penalty is applied, on close and on destroy.
   */
  boolean rewardGranted = false;
  boolean penaltyShown = false;

  View timerLayer;
  LTextView retryLabel;
  LTextView countdownText;
  LTextView penaltyText;
  LTextView hintText;
  LImageView icon;
  View retryButton;

  private void dismissSafely() {
    // Dismisses only while the dialog exists and the fragment is attached, so callbacks that
    // arrive after teardown do nothing.
    if (dialog != null && isAdded()) {
      dismissAllowingStateLoss();
    }
  }

  private void openPack() {
    if (pack == null) {
      return;
    }

    // Any pending replay reminder for this pack is cancelled before the pack opens, since the wait
    // is over.
    NotificationsHelper.cancelNotification(pack.getPid());

    dismissSafely();
    parentCallback.onPackSelected(pack, "dialog");
  }

  private void updatePenaltyText() {
    // Converts the interval, in seconds, and its decrement share into whole minutes: an interval
    // of 3600 with a decrement of 0.25 gives 3,600,000 × 0.25 / 60,000 = 15, shown as "-15m".
    long penaltyInMinutes = Math.round((double) (Config.pack_retry_interval * 1000L) * Config.pack_retry_time_decrement_by / (60 * 1000));
    penaltyText.setText("-" + penaltyInMinutes + "m");
  }

  private void recordHurryRetry() {
    int packHurryRetryCount = Game.packs.getPackRetryTimeCounter(pack.getPid());
    // The counter is incremented and then read back, so the logged count is the stored value after
    // the increment.
    Game.packs.setPackRetryTimeCounter(pack.getPid(), packHurryRetryCount + 1);

    // Get the number of retries
    final int retryCount = Game.packs.getPackRetryTimeCounter(pack.getPid());

    // Get the percent correct
    if (getActivity() != null) {
      // Percent correct is answers over logos times 100, so 12 of 20 gives 60.0; it is sent both
      // as the score field and as the event value.
      final double percent = ((float) pack.getAnswersCount() / pack.getLogosCount() * 100);
      Analytics.logEvent(getActivity(), "pack_retry_dialog_hurry_timer", new HashMap<String, Object>() {{
        put("pack", pack.getNameEnglish());
        put("count", retryCount);
        put("score", percent);
      }}, percent);
    }
  }

  @Override
  public void onRewardedVideoUnavailable() {
    // A missing video counts as earned. With an ad manager an interstitial is shown instead, and
    // the penalty is left to the next onResume call to animatePenaltyIn; without one it animates
    // now.
    rewardGranted = true;

    if (adManager != null) {
      adManager.showInterstitialCounted("pack_retry_fallback");
    } else {
      animatePenaltyIn();
    }
  }

  public void animatePenaltyOut() {

    if (getActivity() != null) {
      resetAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), AnimRes.pack_timer_reset);
    }

    // Slides the penalty text right by its own width after a one-second pause; the end callback
    // applies the reduction.
    TranslateAnimation animation = new TranslateAnimation(0.0f, penaltyText.getWidth(), 0.0f, 0.0f);
    animation.setAnimationListener(new AnimationListenerBase() {
      @Override public void onAnimationEnd(Animation animation) {
        // Hide penalty
        penaltyText.setVisibility(View.GONE);

        // Calculate the new completed time
        long newCompletedAt = MCGameData.getCompletedAt(pack.getPid()) - (long) (Config.pack_retry_interval * Config.pack_retry_time_decrement_by);
        MCGameData.setCompletedAt(pack.getPid(), newCompletedAt );

        NotificationsHelper helper = getNotificationsHelper();
        if (helper != null) {
          long availableIn = MCGameData.calcRetakeAvailableIn(pack.getPid());
          // A reminder is scheduled only while time remains, availableIn seconds from now; a host
          // without a notifications helper gets no reminder.
          if (availableIn > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, (int) availableIn);
            helper.scheduleReplayReminder(pack.getPid(), pack.getName(), calendar.getTimeInMillis());
          }
        }



        // Animate the countdown to its new value
        if (resetAnimation != null) {
          countdownText.startAnimation(resetAnimation);
        }

        // Clearing both flags lets a later reward play the penalty again.
        rewardGranted = false;
        penaltyShown = false;
      }
    });
    animation.setDuration(150); // duration in ms
    animation.setFillAfter(true);
    animation.setStartOffset(1000);

    penaltyText.startAnimation(animation);
  }

  public NotificationsHelper getNotificationsHelper() {
    if (getActivity() instanceof NotificationsHelper.HasNotificationsHelper) {
      return ((NotificationsHelper.HasNotificationsHelper) getActivity()).getNotificationsHelper();
    }
    return null;
  }

  public void animatePenaltyIn() {
    // The text is hidden first so that a call returning early leaves no penalty showing.
    penaltyText.setVisibility(View.GONE);

    // Runs only after a reward, and only once per reward; because onResume calls this too, a
    // reward that arrives while the dialog is paused plays on return.
    if (!rewardGranted || penaltyShown) {
      return;
    }

    // Update the text of the penalty text
    updatePenaltyText();

    // Animate the penalty text
    TranslateAnimation animation = new TranslateAnimation(penaltyText.getWidth(), 0.0f, 0.0f, 0.0f);
    animation.setInterpolator(new AccelerateInterpolator());
    animation.setDuration(300); // duration in ms
    // Starts off to the right and slides in over 300 ms after an 800 ms delay; penaltyShown is set
    // when the slide actually starts, and its end chains into animatePenaltyOut.
    animation.setStartOffset(800);
    animation.setFillAfter(true);
    animation.setAnimationListener(new AnimationListenerBase() {
      @Override public void onAnimationEnd(Animation animation) {
        animatePenaltyOut();
      }

      @Override public void onAnimationStart(Animation animation) {
        super.onAnimationStart(animation);
        penaltyText.setVisibility(View.VISIBLE);
        penaltyShown = true;
      }
    });

    penaltyText.startAnimation(animation);
  }

  public void resetAndDismiss() {
    rewardGranted = false;
    penaltyShown = false;
    dismissSafely();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Assign parent callback
    parentCallback = (PacksFragment) getParentFragment();

    if (getArguments() != null) {
      pack = (Pack) getArguments().getSerializable("pack");
    }

    dialog = getDialog();

    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCanceledOnTouchOutside(true);
    setCancelable(true);

    View root = inflater.inflate(LayoutRes.dialog_pack_retry, container, false);

    TextView retryTitle = root.findViewById(IdRes.titleText);
    View close = root.findViewById(IdRes.cancelButton);

    hintText = root.findViewById(IdRes.messageText);
    retryButton = root.findViewById(IdRes.confirmButton);

    icon = root.findViewById(IdRes.iconButton);
    retryLabel = root.findViewById(IdRes.retryText);
    timerLayer = root.findViewById(IdRes.timer);
    countdownText = root.findViewById(IdRes.countdownTime);
    penaltyText = root.findViewById(IdRes.penaltyText);

    penaltyText.setVisibility(View.GONE);

    String intervalFormatted = AppUtils.formatDaysHoursMinutesSeconds((int) Config.pack_retry_interval * 1000);

    hintText.setText(String.format(Locale.US,
        ResourceUtils.getString(ResourceIds.pack_retry_hint),
            intervalFormatted,
        Config.pack_retry_hint_amount)
    );
    retryTitle.setText(String.format(Locale.US, ResourceUtils.getString(ResourceIds.pack_retry_title), pack.getName()));

    // The remaining time is in seconds and is multiplied by 1000 for the duration formatter.
    countdownText.setText(AppUtils.formatCompactDuration(MCGameData.calcRetakeAvailableIn(pack.getPid()) * 1000));

    PackType type = Game.packTypesViewModel.getEnglishType(pack.getTid());

    String subtitle = (type != null ? type.getName() + " - " : "") + pack.getNameEnglish();

    // The host activity is cast to AdManagerProvider. With no activity, adManager stays null
    // and the fallback path is used.
    AdManager.AdManagerProvider adManagerProvider = (AdManager.AdManagerProvider) getActivity();
    if (adManagerProvider != null) {
      adManager = adManagerProvider.getAdManager();
    }
    if (adManager != null) {
      // Registers for reward callbacks; onDestroyView unregisters again.
      adManager.setRewardedListener(this);
    }

    // Setup click listeners
    retryButton.setOnClickListener(new LimitedClickListener() {
      @Override
      public void onLimitedClick(View v) {
        AppUtils.runIfOnline(getActivity(), () -> {
          if (pack != null) {
            // While time remains, a tap logs a hurry attempt and asks for a rewarded video; once
            // the wait is zero or less, it opens the pack.
            if (MCGameData.calcRetakeAvailableIn(pack.getPid()) > 0) {
              // If there is time on the timer...

              // Record the hurry attempt
              recordHurryRetry();

              // Show the reward video
              if (adManager != null) {
                adManager.showRewardedVideo(0, "pack_retry", PackRetryDialog.this);
              } else {
                onRewardedVideoUnavailable();
              }

            } else {
              // If the timer is up, replay the pack
              openPack();
            }
          }
        });
      }
    });
    close.setOnClickListener(v -> resetAndDismiss());

    return root;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    rewardGranted = false;
    penaltyShown = false;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    cancelTimer();
    // The ad manager outlives this view, so it lets go of the dialog; onCreateView registers it
    // again for a new view.
    if (adManager != null) {
      adManager.setRewardedListener(null);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stopping the timer on pause keeps ticks off hidden views; onResume builds a new timer from
    // the current remaining time.
    cancelTimer();
  }

  @Override
  public void onResume() {
    super.onResume();
    startTimer();
    animatePenaltyIn();
  }

  @Override
  public void onRewardedVideoCompleted() {
    rewardGranted = true;
    animatePenaltyIn();
  }

  public void startTimer() {
    if (pack == null) {
      return;
    }

    // A timer is built only when none exists, and cancelTimer nulls the field, so each start uses
    // a fresh remaining time; with zero remaining, CountDownTimer calls onFinish as soon as it
    // starts.
    if (timer == null) {
      timer = new CountDownTimer(MCGameData.calcRetakeAvailableIn(pack.getPid()) * 1000, 1000) {

        @Override public void onTick(long millisUntilFinished) {
          // Each tick reads the remaining time again instead of millisUntilFinished, so a penalty
          // reduction shows at once and a wait that reaches zero finishes early.
          if (MCGameData.calcRetakeAvailableIn(pack.getPid()) > 0) {
            countdownText.setText(AppUtils.formatCompactDuration(MCGameData.calcRetakeAvailableIn(pack.getPid()) * 1000));
          } else {
            onFinish();
          }
        }

        @Override public void onFinish() {
          // Hide the timer and icon
          timerLayer.setVisibility(View.GONE);
          icon.setVisibility(View.GONE);

          // Hide the hint/fill space text
          hintText.setVisibility(View.GONE);

          // Display the retry label
          LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) retryLabel.getLayoutParams();
          params.setMargins(0,0,0,0);
          retryLabel.setLayoutParams(params);
          retryLabel.setText("RETRY " + pack.getName().toUpperCase());

          // Cancelling and nulling here also stops the timer after an early finish called from
          // onTick.
          cancelTimer();
        }
      };
      timer.start();
    }
  }

  public void cancelTimer() {
    if (timer != null) {
      timer.cancel();
      timer = null;
    }
  }

  public static PackRetryDialog newInstance(Pack pack) {
    Bundle args = new Bundle();
    // The pack goes into the arguments so that a recreated dialog reads it again; onCreateView
    // expects a non-null pack.
    args.putSerializable("pack", pack);

    PackRetryDialog fragment = new PackRetryDialog();
    fragment.setArguments(args);

    return fragment;
  }
}
