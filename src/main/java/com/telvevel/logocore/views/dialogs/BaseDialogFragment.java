/*
 * Base class for the app's dialog fragments. It caches the Dialog between view creation and
 * destruction. Full-screen layout and animation style are kept in fields, applied to the window at
 * once when it exists and again in onStart, because the window may not exist yet when the setters
 * run. show(FragmentManager) tags the dialog with its class simple name, and showDialog skips the
 * show when the manager can no longer commit.
 */
package com.telvevel.logocore.views.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * Base of the app's dialogs. It keeps the shown Dialog in a field for the subclasses and shows
 * itself under its class name when no tag is given.
 */
public abstract class BaseDialogFragment extends DialogFragment {

  /** The dialog of this fragment; set when the view is created, cleared when it is destroyed. */
  protected Dialog dialog;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    dialog = getDialog();
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Cleared so subclasses do not keep a Dialog whose view is gone.
    dialog = null;
  }

  /** Multiplayer dialogs: fill the whole screen; applied now and again at every start. */
  private boolean fullScreen;
  /** Multiplayer dialogs: window animation style, 0 for the theme's own. */
  private int animationStyle;

  public void setFullScreen(boolean fullScreen) {
    this.fullScreen = fullScreen;
    applyWindowSettings();
  }

  public void setAnimationStyle(int styleRes) {
    this.animationStyle = styleRes;
    applyWindowSettings();
  }

  /** Whether a Back press or a touch outside closes the dialog. */
  public void setDismissible(boolean dismissible) {
    // setCancelable covers Back; outside touches are set on the Dialog itself, so before it exists
    // only setCancelable is recorded.
    setCancelable(dismissible);
    if (getDialog() != null) {
      getDialog().setCanceledOnTouchOutside(dismissible);
    }
  }

  private void applyWindowSettings() {
    // Before the dialog or its window exists the fields are only stored; onStart applies them
    // later.
    if (getDialog() == null || getDialog().getWindow() == null) {
      return;
    }
    if (fullScreen) {
      getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    if (animationStyle != 0) {
      // A style of 0 leaves the window's animation untouched.
      getDialog().getWindow().getAttributes().windowAnimations = animationStyle;
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    applyWindowSettings();
  }

  /** Shows the dialog tagged with its class simple name. */
  public void show(FragmentManager fragmentManager) {
    show(fragmentManager, getClass().getSimpleName());
  }

  /**
   * Goes through show(FragmentManager, String), so subclasses that override it (QueuedDialog) see
   * the call. A manager that is gone or has saved its state can no longer show it: nothing happens.
   */
  public void showDialog(FragmentManager fragmentManager, String tag) {
    // Checked first because show commits a transaction, which fails after the manager saves state.
    if (fragmentManager.isDestroyed() || fragmentManager.isStateSaved()) {
      return;
    }
    show(fragmentManager, tag);
  }
}
