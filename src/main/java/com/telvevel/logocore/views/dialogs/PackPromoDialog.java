/*
 * Builds a full-screen promotional dialog for packs. onCreateView inflates the layout and keeps
 * its views in protected fields. It then loads images asynchronously, starts shake animations with
 * differing timing arguments, fills the description and an optional "more soon" message, and wires
 * the close and upgrade buttons. onStart then stretches the window to the whole screen, sets its
 * window animation style and tracks a shown event. The upgrade button casts the host activity to
 * OverlayController.OverlayHost, so the host must implement it.
 */
package com.telvevel.logocore.views.dialogs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.helpers.ShakeAnimator;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.AnimationListenerBase;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.ColorIds;
import app.resources.DrawableRes;
import app.resources.EventRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResStyle;
import app.resources.ResourceIds;

import lib.app.overlay.OverlayController;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class PackPromoDialog extends QueuedDialog {

  /**
   * Assigned in onCreateView from the inflated layout; protected so subclasses can reach them
   * after calling super.onCreateView.
   */
  protected TextView headerText, descriptionText, actionText,
      closeButton, soonMessageText,
      footerText;
  protected ImageView logoImage, bannerImage;
  /**
   * Root of the inflated layout, returned as the dialog's content.
   */
  protected View rootView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    rootView = inflater.inflate(LayoutRes.pack_promo_dialog, container, false);

    headerText = rootView.findViewById(IdRes.header_text);
    logoImage = rootView.findViewById(IdRes.logo_image);
    descriptionText = rootView.findViewById(IdRes.description_text);
    soonMessageText = rootView.findViewById(IdRes.soon_message_text);
    actionText = rootView.findViewById(IdRes.upgrade_button);
    closeButton = rootView.findViewById(IdRes.close_button);
    bannerImage = rootView.findViewById(IdRes.banner_image);
    footerText = rootView.findViewById(IdRes.footer_text);

    // radial gradient background
    ImageView gradientImage = rootView.findViewById(IdRes.gradient_image);
    // Runs only when the layout has this image and its drawable is already a GradientDrawable;
    // otherwise the layout's own image is left as it is.
    if (gradientImage != null && gradientImage.getDrawable() instanceof GradientDrawable) {
      int[] colors = { ResourceUtils.getColor(ColorIds.gradient_start), ResourceUtils.getColor(ColorIds.gradient_end) };
      GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
      gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
      // The radius is half the longer screen side, so a 1080x1920 screen gives 1920 / 2 = 960.
      // From the centre (0.5, 0.5) the gradient then spans the longer axis.
      int radius = Config.getScreenWidth() > Config.getScreenHeight() ? Config.getScreenWidth() : Config.getScreenHeight();
      gradient.setGradientRadius(radius / 2);
      gradient.setGradientCenter(0.5f, 0.5f);
      gradientImage.setImageDrawable(gradient);
    }
    // background
    final ImageView backgroundImage = rootView.findViewById(IdRes.background_image);
    if (backgroundImage != null) {
      AppUtils.loadResourceImage(DrawableRes.promo_background, new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String url, View view, Bitmap bitmap) {
          // The image loads asynchronously, so by the time it completes the fragment may be
          // detached; the bitmap is then dropped.
          if (getActivity() == null) {
            return;
          }
          backgroundImage.setImageBitmap(bitmap);
          ShakeAnimator.reset(backgroundImage);
          ShakeAnimator.animate(backgroundImage, 12500, new int[] { 30, 50 }, new ShakeAnimator.ShakeParams(2, 18));
        }
      });
    }
    // logo
    if (logoImage != null) { AppUtils.displayResourceImage(DrawableRes.promo_logo, logoImage); }
    // header and footer backgrounds
    AppUtils.loadResourceImage(DrawableRes.promo_text_background, new SimpleImageLoadingListener() {
          @Override
          public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // One loaded bitmap serves as the background of both the header and the footer, under
            // the same detached check as above.
            if (getActivity() == null) { return; }
            AppUtils.setBackgroundBitmap(headerText, loadedImage);
            AppUtils.setBackgroundBitmap(footerText, loadedImage);
          }
    });

    // banner
    AppUtils.displayResourceImage(DrawableRes.promo_banner, bannerImage);

    // shake animation listener
    if (logoImage != null) {
      // Waits for layout because the logo's height is 0 until it has been measured. That height
      // becomes the upper end of the vertical translation range given to the second ShakeParams.
      AppUtils.runOnGlobalLayout(logoImage, new AppUtils.LayoutCallback() {
        @Override
        public void onReady() {
          final float[] yTranslateRange = new float[] { 0, logoImage.getHeight() };
          ShakeAnimator.animateDelayed(logoImage, 300, 800, new int[] { 34 }, new ShakeAnimator.ShakeParams(3, 16), new ShakeAnimator.ShakeParams(1, 20, yTranslateRange));
        }
      });
    }
    // Among these calls only the third argument of animateDelayed varies (300, 600, 900, 900,
    // 1200, 1200), and the header uses animate without it. The close and action buttons share one
    // value, as do the banner and footer.
    ShakeAnimator.animate(headerText, 750, new int[] { 31 }, new ShakeAnimator.ShakeParams(0, 16));
    ShakeAnimator.animateDelayed(descriptionText, 750, 300, new int[] { 31 }, new ShakeAnimator.ShakeParams(0, 16));
    ShakeAnimator.animateDelayed(soonMessageText, 750, 600, new int[] { 31 }, new ShakeAnimator.ShakeParams(0, 16));
    ShakeAnimator.animateDelayed(closeButton, 750, 900, new int[] { 31 }, new ShakeAnimator.ShakeParams(0, 26));
    ShakeAnimator.animateDelayed(actionText, 750, 900, new int[] { 31 }, new ShakeAnimator.ShakeParams(0, 26));
    ShakeAnimator.animateDelayed(bannerImage, 750, 1200, new int[] { 31 }, new ShakeAnimator.ShakeParams(0, 16));
    ShakeAnimator.animateDelayed(footerText, 750, 1200, new int[] { 31 }, new ShakeAnimator.ShakeParams(0, 16));
    // getAnimation() is read right after animateDelayed, so this depends on that call having set
    // an animation on bannerImage. When it ends, a second shake with its own values is started on
    // the banner.
    bannerImage.getAnimation().setAnimationListener(new AnimationListenerBase() {
      @Override
      public void onAnimationEnd(Animation animation) {
        ShakeAnimator.animateDelayed(bannerImage, 1000, 100, new int[] { 35, 50 }, new ShakeAnimator.ShakeParams(4, 27));
      }
    });

    // add close listener
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissAllowingStateLoss();
      }
    });
    // custom message
    String message = ResourceUtils.getString(ResourceIds.pack_promo_message);
    // Fills the "[app_name]" placeholder; concatenating with "" turns a null app name into the
    // text "null" instead of passing null to replace.
    message = message.replace("[app_name]", "" + ResourceUtils.getString(ResourceIds.app_name));
    descriptionText.setText(message);
    // soon message
    if (Config.packs_more_soon_message_enabled) {
      message = ResourceUtils.getString(ResourceIds.packs_more_soon_message);
      message = message.replace("[pack_object_plural]", ResourceUtils.getString(ResourceIds.pack_object_plural));
      soonMessageText.setText(message);
      soonMessageText.setVisibility(View.VISIBLE);
    } else {
      soonMessageText.setVisibility(View.GONE);
    }

    // upgrade button
    if (actionText != null && getActivity() != null) {
      final OverlayController.OverlayHost overlayHost = (OverlayController.OverlayHost) getActivity();
      final OverlayController overlayController = overlayHost.getOverlayController();
      // The button is hidden whenever the overlay reports it is unavailable, but its listener is
      // still set.
      actionText.setVisibility(overlayController.isAvailable() ? View.VISIBLE : View.GONE);
      actionText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // overlayController.show() only runs from the callback handed to runIfOnline.
          AppUtils.runIfOnline(getActivity(), new AppUtils.ActionCallback() {
            @Override
            public void call() { overlayController.show(); }
          });
        }
      });
    }

    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
    // getDialog() can be null, and then the window setup is skipped. The analytics event below is
    // tracked either way, once for every onStart, including restarts after the app returns to the
    // foreground.
    Dialog dialog = getDialog();
    // full screen
    if (dialog != null) {
      // Fills the screen. This is done in onStart, when the dialog window is already set up.
      dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      // Sets the enter and exit animation style of the full-screen window.
      dialog.getWindow().setWindowAnimations(ResStyle.dialog_animation);
    }

    // tracking
    Analytics.getInstance().track(EventRes.pack_promo_shown);
  }

}
