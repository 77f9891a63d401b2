/*
 * Shows one logo image at full width in an untitled dialog that closes on a tap or an outside
 * touch. The logo and its solved flag travel in the argument bundle from newInstance to
 * onCreateView. onCreateView picks the answer image or the question image. When the configured
 * types, the game type or the logo's pack call for scrambling, it loads the image through a
 * post-processor that scrambles unsolved logos. onStart then stretches the window across the
 * screen and turns off its animations.
 */
package com.telvevel.logocore.views.dialogs;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.telvevel.logocore.helpers.ScrambleImageHelper;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.ImageConfig;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class LogoImageDialog extends BaseDialogFragment {

  /**
   * Creates an instance of the dialog with the given Logo
   */
  public static LogoImageDialog newInstance(Logo logo, boolean isLogoSolved) {

    // Arguments go in a Bundle so a recreated fragment gets the same logo and solved state;
    // putSerializable needs the Logo to be Serializable.
    Bundle args = new Bundle();
    args.putSerializable("logo", logo);
    args.putBoolean("isLogoSolved", isLogoSolved);

    LogoImageDialog fragment = new LogoImageDialog();
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    // Missing arguments give a null logo and solved false; the dialog still opens but loads no
    // image.
    final Logo logo = getArguments() != null ? (Logo) getArguments().getSerializable("logo") : null;
    final boolean solved  = getArguments() != null && getArguments().getBoolean("isLogoSolved");

    dialog = getDialog();
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCanceledOnTouchOutside(true);
    setCancelable(true);

    View root = inflater.inflate(LayoutRes.dialog_logo, container, false);

    ImageView image = root.findViewById(IdRes.logoImageView);

    image.setContentDescription(ResourceUtils.getString(ResourceIds.image_description_format).replace("[object]", ResourceUtils.getString(ResourceIds.image_description_object)));

    DisplayImageOptions options = null;

    int curTid = Game.getTypeId();

    // Scrambling is chosen if any one of three sources sets it: the type id listed in
    // Config.scrambled_types, the type's own setting, or the logo's pack, which is looked up only
    // when a logo exists.
    boolean unsolvedScrambled = AppUtils.containsInt(Config.scrambled_types, curTid);

    boolean typeScrambled = Game.packTypesViewModel.getByTid(curTid).isScrambled();

    boolean packScrambled = logo != null && Game.packs.getPack(logo.getPid()) != null && Game.packs.getPack(logo.getPid()).isScrambled();

    if (unsolvedScrambled || typeScrambled || packScrambled) {
      DisplayImageOptions.Builder cacheOptionsBuilder = AppUtils.diskCacheOptions();

      cacheOptionsBuilder.postProcessor(new BitmapProcessor() {
        @Override public Bitmap process(Bitmap bitmap) {
          // Only an unsolved logo is scrambled, seeded by its lid; solved logos pass through
          // unchanged even when their type or pack is scrambled.
          if (logo != null && !solved) {
            return ScrambleImageHelper.scrambleImage(bitmap, logo.getLid());
          } else {
            return bitmap;
          }
        }
      });

      options = cacheOptionsBuilder.build();
    }

    // When no scrambling applies, options stays null and the image loader uses its defaults.
    if (logo != null) {
      String imageUrl = solved ? logo.getAnswerImageUrl() : logo.getImageUrl();
      ImageLoader.getInstance().displayImage(imageUrl, new ImageViewAware(image), options, ImageConfig.targetSize, null, null);
    }

    // Resize image view to logo image size
    int deviceWidth = Config.getScreenWidth();

    ViewGroup.LayoutParams params = image.getLayoutParams();
    params.width = deviceWidth;
    // Height keeps the large logo aspect ratio at full screen width: for a 400×300 size on a 1080
    // px screen, 300 / 400 × 1080 gives 810.
    params.height = (int) ((float) Config.logo_image_size_large.y / Config.logo_image_size_large.x * deviceWidth);

    image.setLayoutParams(params);

    // Setup image view click listeners
    image.setOnClickListener(v -> dismissAllowingStateLoss());

    return root;
  }

  @Override
  @SuppressLint("NewApi")
  public void onStart() {
    super.onStart();

    dialog = getDialog();

    // safety check
    if (dialog == null || dialog.getWindow() == null) return;

    // Width fills the parent and height wraps the content, replacing the default dialog window
    // size.
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);//Controlling width and height.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      dialog.getWindow().setDimAmount(0.751f);
    }
    dialog.getWindow().setWindowAnimations(0);
  }
}
