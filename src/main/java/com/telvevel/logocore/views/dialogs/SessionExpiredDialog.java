/*
 * Asks the player to sign in again after a session ends, showing the provider named by the
 * "bundle_via" argument. The back key and outside taps cannot cancel the dialog. The login buttons
 * start a login through the host's AuthStateUtils and then dismiss; the close button only
 * dismisses.
 */
package com.telvevel.logocore.views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvevel.logocore.helpers.AuthStateUtils;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.views.LButton;
import com.telvevel.logocore.utils.views.LImageView;

import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;

public class SessionExpiredDialog extends BaseDialogFragment {


  public static SessionExpiredDialog newInstance(String via) {
    SessionExpiredDialog fragment = new SessionExpiredDialog();

    Bundle bundle = new Bundle();
    bundle.putString("bundle_via", via);

    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    dialog = getDialog();
    dialog.setCanceledOnTouchOutside(false);
    setCancelable(false);

    // Arguments and a non-null via string are required here; newInstance stores via in the bundle.
    String via = getArguments().getString("bundle_via");

    View root = inflater.inflate(LayoutRes.dialog_session_expired, container, false);

    View facebook = root.findViewById(IdRes.facebookLogin);
    View google = root.findViewById(IdRes.googleLogin);
    LImageView close = root.findViewById(IdRes.closeButton);

    AuthStateUtils authStateUtils = getAuthState();

    // "google" or "facebook" shows that button alone; any other value leaves both buttons as the
    // layout defines them.
    if (via.equals("google")) {
      google.setVisibility(View.VISIBLE);
      facebook.setVisibility(View.GONE);
    }else if (via.equals("facebook")) {
      facebook.setVisibility(View.VISIBLE);
      google.setVisibility(View.GONE);
    }

    // Icons and listeners are set only while attached; both views are cast to LButton, so the
    // layout must use that type for them.
    if (getActivity() != null) {
      AppUtils.setButtonIcon(getActivity().getApplicationContext(), DrawableRes.facebook_button_icon, "left", (LButton) facebook);

      facebook.setOnClickListener(v -> {
        // Without an AuthStateHost the login is skipped, but the dialog still closes.
        if (authStateUtils != null) {
          authStateUtils.loginWithFacebook("session_expired_screen");
        }

        dismissAllowingStateLoss();
      });

      AppUtils.setButtonIcon(getActivity().getApplicationContext(), DrawableRes.google_button_icon, "left", (LButton) google);

      google.setOnClickListener(v -> {
        if (authStateUtils != null) {
          authStateUtils.loginWithGoogle("session_expired_screen");
        }

        dismissAllowingStateLoss();
      });
    }

    close.setOnClickListener(v -> dismissAllowingStateLoss());

    return root;
  }

  private AuthStateUtils getAuthState() {
    if (getActivity() instanceof AuthStateUtils.AuthStateHost) {
      return ((AuthStateUtils.AuthStateHost) getActivity()).getAuthState();
    }
    return null;
  }
}
