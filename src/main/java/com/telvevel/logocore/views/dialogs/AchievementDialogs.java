/*
 * Static entry points that build and show the app's dialogs. Plain message dialogs go through
 * AchievementDialog, with text loaded by resource id and placeholders such as [number], [score] or
 * [type] replaced; other dialogs use their own classes. Dialogs raised from a LogoViewHolder or a
 * fragment use its child manager, achievements use the activity's support manager, and the rest
 * use the caller's manager. Tags let isShowing find open dialogs, which ensureHintsAwardedShown
 * and showOfflineMode use to avoid duplicates.
 */
package com.telvevel.logocore.views.dialogs;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.ServerMessage;
import com.telvevel.logocore.models.multiplayer.MPFriend;
import com.telvevel.logocore.models.multiplayer.MPPlayer;
import com.telvevel.logocore.models.socket.ChallengeRequestObject;
import com.telvevel.logocore.models.socket.MatchCancelObject;
import com.telvevel.logocore.models.socket.MatchFinishedObject;
import com.telvevel.logocore.models.socket.MatchInviteObject;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.models.types.Pack;
import com.telvevel.logocore.models.types.PackType;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.LogoPagerFragment;
import com.telvevel.logocore.views.PacksFragment;
import com.telvevel.logocore.views.adapters.LogoViewHolder;
import com.telvevel.logocore.views.multiplayer.dialogs.ErrorMessageDialog;
import com.telvevel.logocore.views.multiplayer.dialogs.InviteShareDialog;
import com.telvevel.logocore.views.multiplayer.dialogs.MatchDetailDialogFragment;
import com.telvevel.logocore.views.multiplayer.dialogs.MatchPanelFragment;
import com.telvevel.logocore.views.multiplayer.dialogs.MessageDialogFragment;

import app.resources.ResourceIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app's dialogs. Each dialog is tagged with its class simple name (hints-awarded dialogs
 * also with their amount), so isShowing can find it.
 */
public class AchievementDialogs {

  /**
   * Shorthand for a resource string by id, used for every title and message template below.
   */
  private static String text(int id) {
    return ResourceUtils.getString(id);
  }

  /** True while a fragment with this tag is in the manager. */
  public static boolean isShowing(String tag, FragmentManager fragmentManager) {
    // A null manager counts as not showing, so callers need no null check of their own.
    return fragmentManager != null && fragmentManager.findFragmentByTag(tag) != null;
  }

  /**
   * Adding the amount gives each award its own tag: awards of 5 and 10 get the class simple name
   * followed by 5 and by 10, so one open award does not hide the other from isShowing.
   */
  private static String hintsTag(int amount) {
    return HintsDialog.class.getSimpleName() + amount;
  }

  /**
   * Makes sure the hints-awarded dialog for this amount is up (AdManager keeps an award until this
   * is true): true when it is showing or was just opened, false while the manager cannot show a
   * dialog (state saved, e.g. behind a video ad, or gone).
   */
  public static boolean ensureHintsAwardedShown(FragmentManager fragmentManager, int amount) {
    // Checked before the state test, so a dialog that is already open counts as shown even while
    // state is saved.
    if (isShowing(hintsTag(amount), fragmentManager)) {
      return true;
    }
    // A manager that has saved its state or been destroyed cannot commit the show, so the caller
    // gets false and can try again later.
    if (fragmentManager == null || fragmentManager.isStateSaved() || fragmentManager.isDestroyed()) {
      return false;
    }
    showHintsAwarded(fragmentManager, amount);
    return true;
  }

  public static void showHintsAwarded(FragmentManager fragmentManager, int amount) {
    // Unlike ensureHintsAwardedShown, this shows without checking for an open duplicate or the
    // manager's state.
    HintsDialog.newInstance(amount).show(fragmentManager, hintsTag(amount));
  }

  /** The upgrade (remove ads) promo, queued behind any other queued dialog. */
  public static void showPackPromo(FragmentManager fragmentManager, String source) {
    new PackPromoDialog().show(fragmentManager, PackPromoDialog.class.getSimpleName());
  }

  public static void showSettings(FragmentManager fragmentManager) {
    new SettingsDialog().show(fragmentManager, SettingsDialog.TAG);
  }

  public static void showStoreDialog(FragmentActivity activity) {
    new StoreDialog().show(activity.getSupportFragmentManager(), StoreDialog.TAG);
  }

  /**
   * Hint, clue and reveal dialogs live in the holder's child manager, so they belong to that page
   * rather than to the activity.
   */
  public static void showHintDialog(LogoViewHolder holder, int usedCount) {
    HintDialog.newInstance(holder, usedCount).show(holder.getChildFragmentManager(), HintDialog.TAG);
  }

  public static void showClueDialog(LogoViewHolder holder, int clueNumber) {
    // Clue dialogs are tagged with the class simple name, while hint and reveal dialogs use their
    // TAG constants.
    ClueDialog.newInstance(holder, clueNumber).show(holder.getChildFragmentManager(), ClueDialog.class.getSimpleName());
  }

  public static void showRevealDialog(LogoViewHolder holder) {
    RevealDialog.newInstance(holder).show(holder.getChildFragmentManager(), RevealDialog.TAG);
  }

  public static void showFreeHintDialog(FragmentManager fragmentManager) {
    new FreeHintDialog().show(fragmentManager, FreeHintDialog.TAG);
  }

  public static void showWatchVideoDialog(FragmentManager fragmentManager, WatchVideoDialog.Listener listener) {
    WatchVideoDialog.newInstance(listener).show(fragmentManager, WatchVideoDialog.TAG);
  }

  /** Shows the text of an already used clue again. */
  public static void showClue(FragmentManager fragmentManager, int clueNumber, String clue) {
    // The title template's [number] becomes the clue number, and the clue text is the message.
    AchievementDialog.newInstance(text(ResourceIds.clue_title).replace("[number]", "" + clueNumber), clue)
        .show(fragmentManager);
  }

  public static void showImageCredits(FragmentManager fragmentManager, List<Logo.ImageCredit> credits, boolean solved) {
    StringBuilder message = new StringBuilder();
    // Credits are joined with two HTML line breaks between them and none before the first, and the
    // html flag makes AchievementDialog render the tags; an empty list gives an empty message.
    for (Logo.ImageCredit credit : credits) {
      if (message.length() > 0) message.append("<br><br>");
      message.append(credit.getAttributionText(solved));
    }
    AchievementDialog.newInstance(text(ResourceIds.image_credits_title), message.toString(), true)
        .show(fragmentManager);
  }

  public static void showFullscreenImage(FragmentManager fragmentManager, Logo logo, boolean solved) {
    LogoImageDialog.newInstance(logo, solved).show(fragmentManager);
  }

  public static void showSolvedDialog(LogoPagerFragment fragment, LogoViewHolder holder, Logo logo) {
    // Closing it moves the pager on and shows the page solved (LogoViewHolder.scheduleAdvance).
    AchievementDialog.newInstance(text(ResourceIds.solved_dialog_title), text(ResourceIds.solved_dialog_message))
        .setCloseAction(() -> holder.scheduleAdvance(0))
        .show(fragment.getChildFragmentManager());
  }

  public static void showPackResult(FragmentActivity activity, Pack pack, int score) {
    // The pack name is the title, and [score] in the message template becomes the given score.
    AchievementDialog.newInstance(pack.getName(), text(ResourceIds.pack_result_message).replace("[score]", "" + score))
        .show(activity.getSupportFragmentManager());
  }

  /**
   * Returns the shown dialog so the caller keeps a handle to it.
   */
  public static PackDownloadDialog showProgressDialog(FragmentManager fragmentManager, int maxLogos, int progress) {
    PackDownloadDialog dialog = PackDownloadDialog.newInstance(maxLogos, progress);
    dialog.show(fragmentManager);
    return dialog;
  }

  /** A pack with a perfect score asks before it is played again. */
  public static void showPerfectScore(PacksFragment fragment) {
    ConfirmDialog.newInstance().show(fragment.getChildFragmentManager());
  }

  public static void showRetakeCountdown(PacksFragment fragment, Pack pack) {
    PackRetryDialog.newInstance(pack).show(fragment.getChildFragmentManager());
  }

  /** Returns true when the dialog was opened (false while it is already open). */
  public static boolean showOfflineMode(FragmentManager fragmentManager) {
    // The tag checked is the class simple name that BaseDialogFragment.show(FragmentManager) uses,
    // so a dialog opened below is found here next time.
    if (isShowing(OfflineModeDialog.class.getSimpleName(), fragmentManager)) {
      return false;
    }
    new OfflineModeDialog().show(fragmentManager);
    return true;
  }

  public static void showLoginDialog(FragmentManager fragmentManager, String via) {
    SessionExpiredDialog.newInstance(via).show(fragmentManager);
  }

  // ------------------------------ achievements ------------------------------ //

  private static void showAchievement(FragmentActivity owner, int title, String message) {
    // Every achievement dialog goes to the activity's support manager, not to the manager of the
    // fragment that raised it.
    AchievementDialog.newInstance(text(title), message).show(owner.getSupportFragmentManager());
  }

  public static void showDailyAchievement(FragmentActivity owner) {
    showAchievement(owner, ResourceIds.achievement_daily_title, text(ResourceIds.achievement_daily_message));
  }

  public static void showLevelAchievement(FragmentActivity owner, int level) {
    // [level] becomes the new level number.
    showAchievement(owner, ResourceIds.achievement_level_title,
        text(ResourceIds.achievement_level_message).replace("[level]", "" + level));
  }

  public static void showPackUnlocked(FragmentActivity owner, Pack pack) {
    // [pack] becomes the pack's name, in the same template scheme as the other achievements.
    showAchievement(owner, ResourceIds.achievement_pack_unlocked_title,
        text(ResourceIds.achievement_pack_unlocked_message).replace("[pack]", pack.getName()));
  }

  public static void showPackCompleted(FragmentActivity owner, Pack pack) {
    showAchievement(owner, ResourceIds.achievement_pack_completed_title,
        text(ResourceIds.achievement_pack_completed_message).replace("[pack]", pack.getName()));
  }

  private static String typeName(int tid) {
    // An unknown type id gives an empty name, so [type] is replaced by nothing instead of failing.
    PackType type = Game.packTypesViewModel.getByTid(tid);
    return type != null ? type.getName() : "";
  }

  public static void showTypeCompleted(FragmentActivity owner, int tid) {
    showAchievement(owner, ResourceIds.achievement_type_completed_title,
        text(ResourceIds.achievement_type_completed_message).replace("[type]", typeName(tid)));
  }

  public static void showTypeUnlocked(FragmentActivity owner, int tid) {
    showAchievement(owner, ResourceIds.achievement_type_unlocked_title,
        text(ResourceIds.achievement_type_unlocked_message).replace("[type]", typeName(tid)));
  }

  public static void showMultipleChoiceType(FragmentActivity owner, PackType type) {
    showAchievement(owner, ResourceIds.achievement_multiple_choice_title,
        text(ResourceIds.achievement_multiple_choice_message).replace("[type]", type.getName()));
  }

  public static void showAllComplete(FragmentActivity owner) {
    showAchievement(owner, ResourceIds.achievement_all_complete_title, text(ResourceIds.achievement_all_complete_message));
  }

  public static void showAchievements(FragmentManager fragmentManager) {
    // [amount] is the player's solved logo count from single-player stats, read when the dialog is
    // built.
    AchievementDialog.newInstance(text(ResourceIds.achievements_title),
        text(ResourceIds.achievements_message).replace("[amount]", "" + User.getInstance().getSpStats().getLogosSolved()))
        .show(fragmentManager);
  }

  public static void showCompletedPacks(FragmentManager fragmentManager) {
    AchievementDialog.newInstance(text(ResourceIds.completed_packs_title), text(ResourceIds.completed_packs_message))
        .show(fragmentManager);
  }

  // ------------------------------ information ------------------------------ //

  public static void showNoConnectionDialog(FragmentManager fragmentManager) {
    AchievementDialog.newInstance(text(ResourceIds.no_connection_title), text(ResourceIds.no_internet_message))
        .show(fragmentManager);
  }

  /** Asks before syncing; OK runs the sync. */
  public static void showSync(FragmentManager fragmentManager, Runnable sync) {
    // The sync runs only on OK; the cancel button and Back close without syncing.
    AchievementDialog.newInstance(text(ResourceIds.sync_title), text(ResourceIds.sync_message))
        .setConfirmAction(sync)
        .show(fragmentManager);
  }

  public static void showInfo(FragmentManager fragmentManager) {
    AchievementDialog.newInstance(text(ResourceIds.info_title), text(ResourceIds.info_message))
        .show(fragmentManager);
  }

  public static void showFeature(FragmentManager fragmentManager) {
    AchievementDialog.newInstance(text(ResourceIds.feature_title), text(ResourceIds.feature_message))
        .show(fragmentManager);
  }

  public static void showMultipleChoice(FragmentManager fragmentManager) {
    AchievementDialog.newInstance(text(ResourceIds.multiple_choice_title), text(ResourceIds.multiple_choice_message))
        .show(fragmentManager);
  }

  public static void showDailyPuzzle(FragmentManager fragmentManager) {
    new DailyPuzzleDialog().show(fragmentManager);
  }

  public static void showContactSupport(FragmentManager fragmentManager) {
    AchievementDialog.newInstance(text(ResourceIds.contact_support_title),
        text(ResourceIds.contact_support_message).replace("[email]", Config.support_email))
        .show(fragmentManager);
  }

  public static void showPrivacyPolicy(FragmentManager fragmentManager) {
    AchievementDialog.newInstance(text(ResourceIds.privacy_policy_title), text(ResourceIds.privacy_policy_message))
        .show(fragmentManager);
  }

  // ------------------------------ multiplayer ------------------------------ //

  /** The new game / invite screen. */
  public static void showInviteShare(FragmentManager fragmentManager) {
    InviteShareDialog.newInstance().show(fragmentManager, InviteShareDialog.class.getSimpleName());
  }

  public static void showChallenge(FragmentManager fragmentManager, ArrayList<MPFriend> friends, ChallengeRequestObject challenge, int matchSize) {
    // Create, rematch and join panels share the MatchPanelFragment tag, so isShowing finds any of
    // them under one name.
    MatchPanelFragment.newCreateInstance(friends, challenge, matchSize).show(fragmentManager, MatchPanelFragment.class.getSimpleName());
  }

  public static void showRematch(FragmentManager fragmentManager, MPPlayer opponent) {
    MatchPanelFragment.newRematchInstance(opponent).show(fragmentManager, MatchPanelFragment.class.getSimpleName());
  }

  /** An invite is shown over the given top fragment, in its child manager. */
  public static void showMatchInvite(Fragment host, MatchInviteObject invite) {
    MatchPanelFragment.newJoinInstance(invite).show(host.getFragmentManager(), MatchPanelFragment.class.getSimpleName());
  }

  public static void showMatchFinished(FragmentManager fragmentManager, MatchFinishedObject matchFinished) {
    // Only the opponent's match from the finished object is handed to the detail dialog.
    MatchDetailDialogFragment.newInstance(matchFinished.getOpponentMatch())
        .show(fragmentManager, MatchDetailDialogFragment.class.getSimpleName());
  }

  public static void showMatchCancelled(FragmentManager fragmentManager, MatchCancelObject matchCancel) {
    showMessage(fragmentManager, text(ResourceIds.match_cancelled_message));
  }

  /** Returns true when a message was shown. */
  public static boolean showServerMessage(FragmentManager fragmentManager, ServerMessage message) {
    // A null message shows nothing and returns false, so the caller can fall back on its own text.
    if (message == null) {
      return false;
    }
    ErrorMessageDialog.newInstance(message).show(fragmentManager, ErrorMessageDialog.class.getSimpleName());
    return true;
  }

  public static void showMessage(FragmentManager fragmentManager, String message) {
    // Every plain message shares one tag, so isShowing cannot tell two open messages apart.
    MessageDialogFragment.newInstance(message).show(fragmentManager, MessageDialogFragment.class.getSimpleName());
  }

  public static void showInviteSent(FragmentManager fragmentManager) {
    showMessage(fragmentManager, text(ResourceIds.invite_sent_message));
  }
}
