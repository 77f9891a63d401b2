/*
 * Shows queued dialogs one at a time. show opens a dialog only when none is current; otherwise it
 * appends the dialog, with its FragmentManager and tag, to a first-in, first-out queue. onDismiss
 * frees the current slot and passes the next queued dialog to showDialog. The current dialog and
 * the queue are static, so every subclass instance shares them.
 */
package com.telvevel.logocore.views.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import app.resources.ResStyle;

import java.util.LinkedList;

abstract public class QueuedDialog extends BaseDialogFragment {
  private static QueuedDialog current;
  private static LinkedList<QueuedDialog> pending = new LinkedList<>();

  private PendingShow pendingShow;

  private void setPendingShow(FragmentManager fragmentManager, String tag) {
    pendingShow = new PendingShow(fragmentManager, tag);
  }

  private PendingShow getPendingShow() {
    return pendingShow;
  }

  public static boolean isShowing() {
    return current != null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NORMAL, ResStyle.dialog_theme);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onDismiss(DialogInterface dialogInterface) {
    super.onDismiss(dialogInterface);

    // Only the dialog that holds the slot frees it, so dismissing some other instance leaves the
    // slot as it is.
    if (current == this) {
      current = null;
    }

    // Show the next queued dialog
    if (pending.size() > 0) {
      QueuedDialog nextDialog = pending.poll();
      PendingShow nextShow = nextDialog.getPendingShow();
      nextDialog.showDialog(nextShow.fragmentManager, nextShow.tag);
    }
  }

  @Override
  public void show(FragmentManager fragmentManager, String tag) {
    // The manager and tag are saved even when the dialog shows at once, so a queued dialog can
    // later be shown where its caller asked.
    setPendingShow(fragmentManager, tag);

    if (current == null) {
      current = this;
      super.show(fragmentManager, tag);
    } else {
      pending.add(this);
    }
  }

  public static class PendingShow {
    public FragmentManager fragmentManager;
    public String tag;

    public PendingShow(FragmentManager fragmentManager, String tag) {
      this.fragmentManager = fragmentManager;
      this.tag = tag;
    }
  }
}
