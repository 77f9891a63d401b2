/*
 * A queued dialog with a title, a message that may be HTML, and OK, plus a cancel button when a
 * confirm action is set. newInstance stores the title, message and HTML flag in the arguments
 * bundle, which onCreateView reads back. The confirm and close actions are plain fields, set by
 * chained setters before show. The close action runs at most once, from OK or from a cancel
 * through Back.
 */
package com.telvevel.logocore.views.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * A queued message dialog (title, text, OK) opened by AchievementDialogs. With a confirm action it
 * also has a cancel button, and OK runs the action before it closes.
 */
public class AchievementDialog extends QueuedDialog {

  /**
   * Also decides whether the cancel button is shown, since onCreateView checks it for null.
   */
  private Runnable confirmAction;

  public static AchievementDialog newInstance(String title, String message) {
    return newInstance(title, message, false);
  }

  /** With html the message is read as HTML (image credits). */
  public static AchievementDialog newInstance(String title, String message, boolean html) {
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putString("message", message);
    args.putBoolean("html", html);
    AchievementDialog dialog = new AchievementDialog();
    dialog.setArguments(args);
    return dialog;
  }

  /** The action is not saved with the fragment: a re-created dialog only closes. */
  public AchievementDialog setConfirmAction(Runnable confirmAction) {
    this.confirmAction = confirmAction;
    return this;
  }

  private Runnable closeAction;

  /** Runs when the player closes the dialog (OK or Back); like the confirm action, not saved. */
  public AchievementDialog setCloseAction(Runnable closeAction) {
    this.closeAction = closeAction;
    return this;
  }

  /**
   * The field is cleared before the action runs, so a second OK tap or a later cancel callback
   * cannot run it twice.
   */
  private void runCloseAction() {
    Runnable action = closeAction;
    closeAction = null;
    if (action != null) {
      action.run();
    }
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    super.onCancel(dialogInterface);
    runCloseAction();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    Bundle args = getArguments() != null ? getArguments() : new Bundle();

    View root = inflater.inflate(LayoutRes.achievement_dialog, container, false);
    TextView title = root.findViewById(IdRes.dialog_title);
    TextView message = root.findViewById(IdRes.dialog_message);
    View ok = root.findViewById(IdRes.dialog_ok_button);
    View cancel = root.findViewById(IdRes.dialog_cancel_button);

    String titleText = args.getString("title");
    title.setText(titleText);
    // A null or empty title hides the title view instead of leaving a blank line.
    title.setVisibility(titleText == null || titleText.isEmpty() ? View.GONE : View.VISIBLE);
    // The empty default keeps a missing message from reaching Html.fromHtml or setText as null.
    String messageText = args.getString("message", "");
    message.setText(args.getBoolean("html") ? Html.fromHtml(messageText) : messageText);

    cancel.setVisibility(confirmAction != null ? View.VISIBLE : View.GONE);
    cancel.setOnClickListener(v -> dismissAllowingStateLoss());
    // Order matters: the confirm action runs first, then the close action, then the dialog is
    // dismissed; dismissing with state loss allowed does not throw after state is saved.
    ok.setOnClickListener(v -> {
      if (confirmAction != null) {
        confirmAction.run();
      }
      runCloseAction();
      dismissAllowingStateLoss();
    });
    return root;
  }
}
