/*
 * Hosts the store in a dialog that back can cancel but an outside tap cannot. On creation it
 * builds a StoreView on the inflated layout. It also calls requestRewardedVideo on the host's ad
 * manager and logs "store_open". onDestroyView destroys the StoreView.
 */
package com.telvevel.logocore.views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvevel.logocore.helpers.ads.AdManager;
import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.views.StoreView;

import app.resources.IdRes;
import app.resources.LayoutRes;

public class StoreDialog extends BaseDialogFragment {
  public static final String TAG = StoreDialog.class.getSimpleName();
  private StoreView storeView;

  private void reportOpened() {
    // Runs only when the host implements AdManagerProvider, and tags the request with this class's
    // simple name.
    if (getActivity() instanceof AdManager.AdManagerProvider) {
      ((AdManager.AdManagerProvider) getActivity()).getAdManager().requestRewardedVideo(false, TAG);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    dialog = getDialog();
    dialog.setCanceledOnTouchOutside(false);
    setCancelable(true);

    View root = inflater.inflate(LayoutRes.dialog_store, container, false);

    View close = root.findViewById(IdRes.closeButton);

    if (getActivity() != null) {
      storeView = new StoreView(getActivity(), root);
      storeView.show();
    }

    reportOpened();

    close.setOnClickListener(v -> dismissAllowingStateLoss());

    if (getActivity() != null) {
      Analytics.logEvent(getActivity(), "store_open");
    }

    return root;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // The StoreView exists only if an activity was present at creation, hence the null check.
    if (storeView != null) {
      storeView.destroy();
    }
  }
}
