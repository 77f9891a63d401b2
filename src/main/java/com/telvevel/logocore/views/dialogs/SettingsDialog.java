/*
 * Builds the settings dialog. onCreateView inflates the layout, reads current values from Config
 * and wires the rows for sound, notifications, ads, offline mode, upgrade, reset, rating, links,
 * support, language and privacy. It also subscribes to the app event bus and registers with the
 * host's auth state, and onDestroyView undoes both and disposes the reset flow's subscriptions.
 * The login section is refreshed on creation, when the auth state reports a session change and
 * when a USER_UPDATED event arrives. onCreateView casts the host activity to
 * OverlayController.OverlayHost, AppComponent.AppHost and AuthStateUtils.AuthStateHost without
 * checks, so the host must implement all three.
 */
package com.telvevel.logocore.views.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevel.logocore.helpers.AuthStateUtils;
import com.telvevel.logocore.helpers.GameResetHelper;
import com.telvevel.logocore.helpers.LanguageHelper;
import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.ApiUrls;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.EventBus;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.utils.views.LButton;

import app.resources.DrawableRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

import core.common.app.billing.BillingManager;
import core.common.app.billing.Product;
import core.common.app.billing.ProductCatalog;
import app.rate.AppComponent;
import lib.app.overlay.OverlayController;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class SettingsDialog extends BaseDialogFragment implements AuthStateUtils.LoginListener, OfflineModeDialog.OfflineModeListener {

  public static final String TAG = SettingsDialog.class.getSimpleName();

  /**
   * Holds subscriptions created by the reset flow; a new one is built for each view and disposed
   * in onDestroyView.
   */
  protected CompositeDisposable disposables;
  /**
   * Counts taps on the hidden testing button; set to 0 on each view creation and after every tenth
   * tap.
   */
  private int clickCount;
  private Button loginButton;
  private TextView userNameText;
  private TextView loginServiceText;
  private ImageView avatarImage;
  private View loggedInContainer;
  private View loggedOutContainer;
  /**
   * The host's auth state, set at the end of onCreateView; onUserEvent ignores events until it is
   * set.
   */
  private AuthStateUtils sessionManager;
  private TextView offlineModeText;
  private View facebookButton;
  private View googleButton;
  private View supportView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Stores the dialog in a field and makes it closable by touching outside or by pressing back.
    dialog = getDialog();
    dialog.setCanceledOnTouchOutside(true);
    // The menu key closes the dialog and consumes the event; every other key goes on to default
    // handling.
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
          dismissAllowingStateLoss();
          return true; // pretend we've processed it
        }
        else {
          return false; // pass on to be processed as normal
        }
      }
    });
    setCancelable(true);
    // Subscribed on every view creation and unsubscribed in onDestroyView, so subscriptions stay
    // balanced when the view is re-created.
    EventBus.subscribe(this, AppEvent.class, event -> onUserEvent(event));

    // A fresh container per view is needed because RxJava disposes anything added to a
    // CompositeDisposable that has already been disposed.
    disposables = new CompositeDisposable();

    // inflate layout
    View rootView = inflater.inflate(LayoutRes.settings_dialog, container, false);
    loggedInContainer = rootView.findViewById(IdRes.logged_in_container);
    loggedOutContainer = rootView.findViewById(IdRes.logged_out_container);
    loginButton = rootView.findViewById(IdRes.login_button);
    avatarImage = rootView.findViewById(IdRes.avatar_image);
    userNameText = rootView.findViewById(IdRes.user_name_text);
    loginServiceText = rootView.findViewById(IdRes.login_service_text);
    facebookButton = rootView.findViewById(IdRes.facebook_button);
    googleButton = rootView.findViewById(IdRes.google_button);
    // If either container is missing, the login section is hidden and refreshLoginState is never
    // called, since that method dereferences both containers and the login widgets.
    // onSessionChanged applies the same test.
    if (loggedInContainer == null || loggedOutContainer == null) {
      if (loggedInContainer != null) { loggedInContainer.setVisibility(View.GONE); }
      if (loggedOutContainer != null) { loggedOutContainer.setVisibility(View.GONE); }
    } else {
      refreshLoginState();
    }
    // show testing on click listener
    clickCount = 0;
    View testingButton = rootView.findViewById(IdRes.ads_testing_button);
    if (testingButton != null) {
      testingButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Pre-increment means the tenth tap reaches 10, flips the stored ads-testing flag and
          // restarts the count, so each further ten taps flip it again.
          if (++clickCount >= 10) {
            clickCount = 0;
            boolean ads_testing_enabled = !AppPreferences.isShowAdsForTesting();
            AppPreferences.setShowAdsForTesting(ads_testing_enabled);
            // Called after the preference is written so the ad state is updated with the new
            // testing value.
            Config.updateRemoveAds(getContext());
            if (ads_testing_enabled) {
              Toast.makeText(getContext(), "Ads testing enabled", Toast.LENGTH_LONG).show();
            } else {
              Toast.makeText(getContext(), "Ads testing disabled", Toast.LENGTH_LONG).show();
            }
          }
        }
      });
    }


    // close button
    View closeButton = rootView.findViewById(IdRes.close_button);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissAllowingStateLoss();
      }
    });

    /**
     * SOUND FX
     */
    final ImageView soundFXCheck = rootView.findViewById(IdRes.sound_fx_icon);
    final TextView soundFXText = rootView.findViewById(IdRes.sound_fx_text);
    // setText and setImageResource get resource IDs chosen by the current flag, so label and icon
    // always match each other.
    soundFXText.setText(Config.hasSoundFX() ? ResourceIds.sound_fx_on : ResourceIds.sound_fx_off);
    soundFXCheck.setImageResource(Config.hasSoundFX() ? DrawableRes.sound_fx_on : DrawableRes.sound_fx_off);
    // ----------------------------------------------------------------------------------------
    View soundFXButton = rootView.findViewById(IdRes.sound_fx_button);
    soundFXButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The flag is toggled first, then label and icon are re-read from Config, so the row shows
        // what Config reports after the write.
        Config.setSoundFX(v.getContext(), !Config.hasSoundFX());
        soundFXText.setText(Config.hasSoundFX() ? ResourceIds.sound_fx_on : ResourceIds.sound_fx_off);
        soundFXCheck.setImageResource(Config.hasSoundFX() ? DrawableRes.sound_fx_on : DrawableRes.sound_fx_off);
      }
    });
    // end -------------------------------------------------------------------------------------


    /**
     * NOTIFICATIONS
     */
    final ImageView notificationIcon = rootView.findViewById(IdRes.notifications_icon);
    final TextView notificationText = rootView.findViewById(IdRes.notifications_text);
    notificationText.setText(Config.hasNotifications() ? ResourceIds.notifications_on : ResourceIds.notifications_off);
    notificationIcon.setImageResource(Config.hasNotifications() ? DrawableRes.notifications_on : DrawableRes.notifications_off);
    // ----------------------------------------------------------------------------------------
    View notificationButton = rootView.findViewById(IdRes.notifications_button);
    notificationButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The same pattern as the sound row: toggle in Config, then re-read the flag for both text
        // and icon.
        Config.setNotifications(v.getContext(), !Config.hasNotifications());
        notificationText.setText(Config.hasNotifications() ? ResourceIds.notifications_on : ResourceIds.notifications_off);
        notificationIcon.setImageResource(Config.hasNotifications() ? DrawableRes.notifications_on : DrawableRes.notifications_off);
      }
    });
    // end -------------------------------------------------------------------------------------


    /**
     * REMOVE ADS
     */
    final View removeAdsButton = rootView.findViewById(IdRes.remove_ads_button);
    // Visible only while ads are not already removed and in-app purchases are enabled.
    removeAdsButton.setVisibility(!Config.hasRemoveAds() && Config.iap_enabled ? View.VISIBLE : View.GONE);
    removeAdsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // purchase remove ads
        Product productItem = ProductCatalog.getProduct("remove_ads");
        // When the catalog has no "remove_ads" product the tap does nothing. Otherwise the host,
        // which must be a BillingManager.BillingHost, starts the purchase with "settings" as the
        // second argument.
        if (productItem != null) {
          ((BillingManager.BillingHost) getActivity()).getBillingManager().purchase(productItem, "settings");
        }
      }
    });




    /**
     * OFFLINE MODE
     */
    final View offlineModeButton = rootView.findViewById(IdRes.offline_mode_button);
    offlineModeText = rootView.findViewById(IdRes.offline_mode_text);
    // With offline mode disabled the row is hidden and gets no listener, and offlineModeText is
    // never written here.
    if (!Config.is_offline_mode_enabled) {
      offlineModeButton.setVisibility(View.GONE);
    } else {
      updateOfflineModeText();
      offlineModeButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The seen flag and the analytics event are recorded only when the fragment is attached
          // and showOfflineMode returns true. The dialog is shown through the child fragment
          // manager.
          if (getActivity() != null && AchievementDialogs.showOfflineMode(getChildFragmentManager())) {
            AppPreferences.setOfflineModeDialogSeen(true);

            // tracking
            Analytics.logEvent(getActivity(), "offline_mode_dialog_show", "source", "settings");
          }
        }
      });
    }


    /**
     * UPGRADE
     */
    final OverlayController.OverlayHost overlayHost = (OverlayController.OverlayHost) getActivity();
    // getActivity() is not null-checked, so this relies on onCreateView running while the fragment
    // is attached.
    final OverlayController overlayController = overlayHost.getOverlayController();
    final View upgradeRow = rootView.findViewById(IdRes.upgrade_row);
    // Visibility depends only on isAvailable().
    upgradeRow.setVisibility(overlayController.isAvailable() ? View.VISIBLE : View.GONE);
    upgradeRow.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // get packs remove ads product
        Product product = ProductCatalog.getProduct("remove_ads");
        // check if remove ads product is available for purchase
        if (product != null) {
          // Opening the overlay also requires the "remove_ads" product to exist in the catalog;
          // without it the tap does nothing.
          overlayController.show();
        }
      }
    });


    /**
     * FOOTNOTE
     */
    TextView footnoteText = rootView.findViewById(IdRes.footnote_text);
    if (footnoteText != null) {
      String text = ResourceUtils.getString(ResourceIds.settings_footnote);
      // The footnote string is used as a format pattern, and the plural pack noun is its argument.
      // A pattern with no format specifier ignores the argument.
      footnoteText.setText(String.format(text, ResourceUtils.getString(ResourceIds.pack_object_plural)));
    }



    /**
     * RESET GAME
     */
    rootView.findViewById(IdRes.reset_game_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The reset flow gets this view's container, so its subscriptions are disposed together
        // with the view.
        GameResetHelper.confirmReset(getActivity(), disposables);
      }
    });


    /**
     * RATE US BUTTON
     */
    final View rateUsButton = rootView.findViewById(IdRes.rate_us_button);
    // Shown only when the host's app component allows rating and the config flag is on; the click
    // listener is set in both cases.
    if (((AppComponent.AppHost) getActivity()).getAppComponent().canRate() && Config.settings_rate_us_enabled) {
      rateUsButton.setVisibility(View.VISIBLE);
    } else {
      rateUsButton.setVisibility(View.GONE);
    }
    rateUsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((AppComponent.AppHost) getActivity()).getAppComponent().showRateDialog("settings_dialog");
      }
    });


    /**
     * FACEBOOK COMMUNITY PAGE
     */
    rootView.findViewById(IdRes.facebook_page_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // open facebook community page
        AppUtils.openFacebookPage(v.getContext());
      }
    });

    /**
     * IMAGE CREDITS BUTTON
     */
    View imageCreditsButton = rootView.findViewById(IdRes.image_credits_button);
    if (!Config.has_image_credits) {
      // Without image credits the button is hidden and gets no listener.
      imageCreditsButton.setVisibility(View.GONE);
    } else {
      imageCreditsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Opens the configured credits URL with a VIEW intent in a new task, from the clicked
          // view's context.
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ApiUrls.imageCreditsUrl));
          browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          v.getContext().startActivity(browserIntent);
        }
      });
    }

    /**
     * CONTACT SUPPORT
     */
    View contactSupport = rootView.findViewById(IdRes.contact_support_button);
    // Optional in the layout; the support dialog uses the activity's fragment manager, not the
    // child one.
    if (contactSupport != null) {
      contactSupport.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AchievementDialogs.showContactSupport(getActivity().getSupportFragmentManager());
        }
      });
    }

    /**
     * EMAIL REPORT
     */
    rootView.findViewById(IdRes.problem_report_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppUtils.sendEmail(getActivity(), "Problem Report");
      }
    });


    /**
     * FOLLOW US ON TWITTER BUTTON
     */
    rootView.findViewById(IdRes.twitter_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // open twitter page
        AppUtils.runIfOnline(getActivity(), new AppUtils.ActionCallback() {
          @Override
          public void call() {
            AppUtils.followTwitter(getActivity());
          }
        });
      }
    });
    Spinner languagesSpinner = rootView.findViewById(IdRes.languages_spinner);
    if (Config.localization_enabled) {
      // The adapter lists Config.localization_languages in order, so a spinner position is also an
      // index into that list, as used at the language change below.
      LanguageAdapter languageAdapter = new LanguageAdapter(getActivity(), Config.localization_languages);
      languagesSpinner.setAdapter(languageAdapter);
      // The initial selection comes from LanguageHelper, so the spinner opens on the current
      // language.
      languagesSpinner.setSelection(LanguageHelper.getSelectedIndex());
      languagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // A spinner also reports its initial selection after layout. This check keeps that first
          // callback, which carries the current index, from applying the same language again.
          if (position != LanguageHelper.getSelectedIndex()) {
            LanguageHelper.setLanguage(getActivity(), Config.localization_languages.get(position).getCode());
          }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
      });
      languagesSpinner.setVisibility(View.VISIBLE);
    } else {
      languagesSpinner.setVisibility(View.GONE);
    }

    /**
     * PRIVACY POLICY AND TERMS OF USE
     */
    supportView = rootView.findViewById(IdRes.privacy_policy_button);
    // Optional in the layout; when present it opens the privacy policy through the activity's
    // fragment manager.
    if (supportView != null) {
      supportView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AchievementDialogs.showPrivacyPolicy(getActivity().getSupportFragmentManager());
        }
      });
    }

    // session manager
    sessionManager = ((AuthStateUtils.AuthStateHost) getActivity()).getAuthState();
    // Registered last and removed in onDestroyView; from here on the auth state can call
    // onSessionChanged.
    sessionManager.addListener(this);
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // unregister session listener
    sessionManager.removeListener(this);
    EventBus.unsubscribe(this);

    // Disposing ends any reset flow still running for this view. The log records how many
    // subscriptions the container held.
    if (disposables != null) {
      Logger.log("GameResetHelper", "SettingsDialog Total disposable instances: " + disposables.size());
      disposables.dispose();
    }
  }

  /**
   * Shows exactly one of the two containers and sets the button icons. It fills "[login_service]"
   * with the localized Facebook or Google name and, when attached, routes the three login buttons
   * to the host's auth state. Name and avatar are set only when logged in. Callers must have
   * checked both containers for null.
   */
  private void refreshLoginState() {
    loggedInContainer.setVisibility(AuthStateUtils.isLoggedIn() ? View.VISIBLE : View.GONE);
    loggedOutContainer.setVisibility(AuthStateUtils.isLoggedIn() ? View.GONE : View.VISIBLE);

    updateLoginButtons();
    loginServiceText.setText(ResourceUtils.getString(ResourceIds.logged_in_with).replace("[login_service]",
        ResourceUtils.getString(AuthStateUtils.isFacebookLogin() ? ResourceIds.facebook : ResourceIds.google)));
    if (getActivity() != null) {
      loginButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // show login dialog
          ((AuthStateUtils.AuthStateHost) getActivity()).getAuthState().showLoginDialog();
        }
      });
      facebookButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // login using facebook
          ((AuthStateUtils.AuthStateHost) getActivity()).getAuthState().loginWithFacebook("settings_screen");
        }
      });
      googleButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // login using google
          ((AuthStateUtils.AuthStateHost) getActivity()).getAuthState().loginWithGoogle("settings_screen");
        }
      });
    }

    // set user data
    if (AuthStateUtils.isLoggedIn()) {
      // A null name leaves the previous text unchanged.
      if (User.getInstance().getName() != null) {
        userNameText.setText(User.getInstance().getName());
      }
      AppUtils.displayPlayerImage(User.getInstance().getPicture(), avatarImage);
    }
  }

  /**
   * Puts the Google and Facebook icons on the left of their buttons. The casts require both views
   * to be LButton, and nothing happens while detached.
   */
  public void updateLoginButtons() {
    if (getActivity() == null) {
      return;
    }
    AppUtils.setButtonIcon(getActivity().getApplicationContext(), DrawableRes.google_icon, "left", (LButton) googleButton);
    AppUtils.setButtonIcon(getActivity().getApplicationContext(), DrawableRes.facebook_icon, "left", (LButton) facebookButton);
  }

  /**
   * Offline mode listener callback; updates the row label to the current Config.offline_mode
   * value.
   */
  @Override
  public void onOfflineModeChanged() {
    updateOfflineModeText();
  }

  /**
   * offlineModeText must have been found in the layout, because it is written without a null
   * check.
   */
  private void updateOfflineModeText() {
    offlineModeText.setText(ResourceUtils.getString(Config.offline_mode
        ? ResourceIds.offline_mode_on : ResourceIds.offline_mode_off));
  }


  /**
   * Only USER_UPDATED triggers a refresh, and only after sessionManager has been set at the end of
   * onCreateView.
   */
  private void onUserEvent(AppEvent eventName) {
    if (eventName == AppEvent.USER_UPDATED && this.sessionManager != null) {
      onSessionChanged(sessionManager);
      Logger.log(EventBus.TAG, "Event: " + eventName + " -- SettingsDialog");
    }
  }

  /**
   * Re-applies the login state and user data. It returns early when the view has not been built
   * or lacks either login container.
   */
  @Override
  public void onSessionChanged(AuthStateUtils sessionManager) {
    // no view, no control
    if (loggedInContainer == null || loggedOutContainer == null) {
      return;
    }

    Logger.log(TAG, "setSessionView called");
    // Unlike refreshLoginState, this path writes name and avatar whether or not the user is logged
    // in. It puts literal English service names into the placeholder and sets no click listeners.
    boolean loggedIn = AuthStateUtils.isLoggedIn();
    loggedInContainer.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
    loggedOutContainer.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
    updateLoginButtons();
    loginServiceText.setText(ResourceUtils.getString(ResourceIds.logged_in_with).replace("[login_service]",
        AuthStateUtils.isFacebookLogin() ? "Facebook" : "Google"));
    // set user data
    if (User.getInstance().getName() != null) {
      userNameText.setText(User.getInstance().getName());
    }
    AppUtils.displayPlayerImage(User.getInstance().getPicture(), avatarImage);
  }

  // adapter

  public static class LanguageAdapter extends ArrayAdapter<LanguageHelper.Language> implements SpinnerAdapter {

    /**
     * ArrayAdapter keeps the list too, but getView reads items and inflates through context
     * directly.
     */
    private Context context;
    private ArrayList<LanguageHelper.Language> items;

    public LanguageAdapter(Context context, ArrayList<LanguageHelper.Language> items) {
      super(context, LayoutRes.language_spinner_item, items);
      this.context = context;
      this.items = items;
    }

    /**
     * Dropdown rows use the same layout and binding as the closed spinner.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
      return getView(position, convertView, parent);
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;
      // View-holder pattern: the child lookups run once per inflated row and are reused from the
      // tag when a row is recycled.
      if (convertView == null) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(LayoutRes.language_spinner_item, parent, false);
        viewHolder = new ViewHolder();
        viewHolder.titleText = convertView.findViewById(android.R.id.text1);
        viewHolder.checkContainer = convertView.findViewById(IdRes.language_check_container);
        viewHolder.iconImage = convertView.findViewById(IdRes.language_icon);
        viewHolder.subtitleText = convertView.findViewById(IdRes.language_subtitle);
        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }
      LanguageHelper.Language language = items.get(position);
      // The row layout decides the style. With a check container, name and icon go into the
      // subtitle and icon views; otherwise the name goes into text1 with the icon as a leading
      // drawable.
      if (viewHolder.checkContainer != null) {
        viewHolder.subtitleText.setText(language.getName());
        viewHolder.iconImage.setBackgroundResource(language.getIcon());
      } else {
        viewHolder.titleText.setText(language.getName());
        // set text title start icon and padding
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
          viewHolder.titleText.setCompoundDrawablesRelativeWithIntrinsicBounds(language.getIcon(), 0, 0, 0);
        } else {
          viewHolder.titleText.setCompoundDrawablesWithIntrinsicBounds(language.getIcon(), 0, 0, 0);
        }
        // The dpToPx results are cast to int, so any fraction is dropped. The 5 is applied as left
        // padding, not start padding.
        viewHolder.titleText.setCompoundDrawablePadding((int) AppUtils.dpToPx(20, context));
        viewHolder.titleText.setPadding((int) AppUtils.dpToPx(5, context), 0, 0, 0);
      }
      return convertView;
    }

    /**
     * Cached child views of one row; each is null when the row layout lacks that ID.
     */
    public static class ViewHolder {
      public TextView titleText;
      public View checkContainer;
      public ImageView iconImage;
      public TextView subtitleText;
    }

  }


}
