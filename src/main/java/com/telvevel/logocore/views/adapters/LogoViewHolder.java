/*
 * Runs one logo puzzle page in a pager: while unsolved it shows the logo image, question, hints,
 * clues and share buttons, and once solved it shows the answer, wiki text, user stats and a
 * rate-us or Facebook login panel. bindLogo resets the recycled views, loads the image and sets up
 * either keyboard or multiple-choice answering. onPageShown then builds the unsolved controls, and
 * onUnbind releases timers, listeners, the keyboard and pending Handler tasks. Answers from the
 * keyboard or answer-option callbacks go through Game.answers.processAnswer; a success reloads the
 * image, plays a sound and logs analytics. In multiple-choice mode each pick schedules
 * completePack after a per-type wait, unless like/dislike buttons are on; completePack moves to
 * the next logo or closes out the pack. Flags such as clickLocked, packCompleting and
 * unsolvedBlocked block repeated taps and repeated setup within one binding, and resetViews clears
 * them.
 */
package com.telvevel.logocore.views.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvevel.logocore.helpers.AchievementDetector;
import com.telvevel.logocore.helpers.AuthStateUtils;
import com.telvevel.logocore.helpers.KeyboardHelper;
import com.telvevel.logocore.helpers.NotificationsHelper;
import com.telvevel.logocore.helpers.ScrambleImageHelper;
import com.telvevel.logocore.helpers.ShakeAnimator;
import com.telvevel.logocore.helpers.SoundPlayer;
import com.telvevel.logocore.helpers.ToastHelper;
import com.telvevel.logocore.helpers.TutorialHelper;
import com.telvevel.logocore.helpers.notifications.NotificationScheduler;
import com.telvevel.logocore.helpers.renderers.AnswerRenderer;
import com.telvevel.logocore.helpers.services.CloudSync;
import com.telvevel.logocore.helpers.services.FacebookShareHelper;
import com.telvevel.logocore.helpers.services.TwitterShareHelper;
import com.telvevel.logocore.helpers.ads.AdManager;
import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.helpers.services.analytics.ScreenTracker;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.LayoutConfig;
import com.telvevel.logocore.models.LogoHints;
import com.telvevel.logocore.models.LogoSingleHints;
import com.telvevel.logocore.models.keyboard.KeyboardKey;
import com.telvevel.logocore.models.sync.CurrentAttempt;
import com.telvevel.logocore.models.sync.KBGameData;
import com.telvevel.logocore.models.sync.MCGameData;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.models.types.Pack;
import com.telvevel.logocore.models.types.PackType;
import com.telvevel.logocore.models.types.PackTypeStats;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AnimationListenerBase;
import com.telvevel.logocore.utils.ApiUrls;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.CrashLog;
import com.telvevel.logocore.utils.FileUriHelper;
import com.telvevel.logocore.utils.HintsSessionProvider;
import com.telvevel.logocore.utils.ImageConfig;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.utils.ShareBundleBuilder;
import com.telvevel.logocore.utils.views.LButton;
import com.telvevel.logocore.utils.views.LImageButton;
import com.telvevel.logocore.views.FragmentLogoViewHolder;
import com.telvevel.logocore.views.LogoPagerFragment;
import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.PackTabsFragment;
import com.telvevel.logocore.views.WikiActivity;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;
import com.telvevel.logocore.views.dialogs.FreeHintDialog;
import com.telvevel.logocore.views.dialogs.HintDialog;
import com.telvevel.logocore.views.dialogs.QueuedDialog;
import com.telvevel.logocore.views.dialogs.RevealDialog;
import com.telvevel.logocore.views.dialogs.StoreDialog;
import com.telvevel.logocore.views.dialogs.WatchVideoDialog;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import app.rate.AppComponent;
import app.resources.AnimRes;
import app.resources.DrawableRes;
import app.resources.DimenRes;
import app.resources.EventRes;
import app.resources.IdRes;
import app.resources.StringRes;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the keyboard, login, tutorial, answer-option, like/dislike, watch-video and
 * rewarded-video callbacks so each of them can drive this page. Most methods need activity and
 * logoFragment to be set; init sets both.
 */
public class LogoViewHolder extends RecyclerView.ViewHolder implements KeyboardHelper.Listener, AuthStateUtils.LoginListener, TutorialHelper.TutorialCallback, AnswerOptionsAdapter.AnswerListener, AnswerOptionsAdapter.LikeDislikeListener, WatchVideoDialog.Listener, AdManager.RewardedVideoListener {
    private static final String TAG = "LogoViewHolder";
    /**
     * Static, so every holder shares one renderer; each init overwrites it with
     * Config.answer_renderer, and showSolved draws the answer area through it.
     */
    private static AnswerRenderer answerRenderer;
    /**
     * Loaded in init only when an activity is given; setupLikeButtons plays slideInAnimation, and
     * completeLogo waits for slideOutAnimation's duration before finishing the logo.
     */
    protected Animation slideInAnimation;
    protected Animation slideOutAnimation;
    protected ScreenTracker screenTracker;
    private AuthStateUtils authState;
    /**
     * Polling timer from updateRewardedVideoHint; only one runs at a time because starting a new
     * one cancels the old one, and onUnbind cancels and clears it.
     */
    private CountDownTimer rewardTimer;
    /**
     * Told when the logo image finishes loading; setImageLoadListener may fire it at once if the
     * answer image is already in the view.
     */
    private ImageLoadCallback imageLoadListener;
    private NotificationsHelper notificationsHelper;
    /**
     * Last shown image-credit tooltip, removed before a new one opens so tooltips don't stack.
     */
    private ToolTipView tooltip;
    /**
     * clickLocked lets only the first like, dislike or submit tap count; packCompleting makes
     * completePack run once; canShowVideoHint is turned on by onPageShown and permits rewarded-ad
     * polling. resetViews clears all three.
     */
    private boolean clickLocked, packCompleting, canShowVideoHint;
    private TutorialHelper tutorialHelper;
    /**
     * Created in init with the looper of the calling thread; it runs the delayed tutorial start,
     * the advance after an answer and the end of completeLogo, and onUnbind empties it.
     */
    private Handler handler;
    /**
     * position is the page index from bindLogo; the two waits are milliseconds that
     * scheduleAdvance waits after a wrong or correct multiple-choice pick, set in init.
     */
    private int position, mcIncorrectWait, mcCorrectWait;
    /**
     * Pixel height of each multiple-choice option from getAnswerOptionHeight, or -1 when a needed
     * view is missing.
     */
    protected int mcAnswerOptionHeight;
    /**
     * Set by showUnsolvedView so the unsolved controls are built only once per binding; resetViews
     * clears it.
     */
    private boolean unsolvedBlocked;
    /**
     * Cleared by getAnswerOptionHeight when the options only fit without the banner;
     * updateBannerAd reads it.
     */
    protected boolean bannerVisible = true;
    /**
     * URL last handed to the image loader (question or answer image); also used to find the cached
     * file for a tweet and in setImageLoadListener.
     */
    private String imageUrl;
    public Logo logo;
    /**
     * Pack of the bound logo, looked up in bindLogo by the logo's pid.
     */
    private Pack pack;

    public FragmentActivity activity;
    public LogoPagerFragment logoFragment;
    public KeyboardHelper keyboardHelper;
    protected LogoHints hints;
    /**
     * A new instance is made in each bindLogo and disposed in onUnbind.
     */
    protected CompositeDisposable disposables;
    protected AnswerOptionsAdapter answersAdapter;

    public View holderView;
    public ImageView logoImage, ratingImage;
    protected View unsolvedLayout, bottomView, nextButton, prevButton;
    private View solvedLayout, headerView, questionContainer, ribbonView, answerView,
            facebookLoginContainer, rateUsContainer, wikiContainer, facebookLoginButton;
    protected ImageButton facebookShareButton, twitterShareButton, clue1Button, clue2Button;
    protected TextView questionImageText, questionText, categoryText, watchVideoText, watchVideoButton, percentileText, rankText, nextHintText, hintNextText,
            revealText, hintText, rateUsButton, wikiText, wikiLinkText;
    protected ImageView imageCreditsButton;
    private ImageView wikiLinkContainer;
    protected RecyclerView answersRecycler;
    private LinearLayout leftLayout, rightLayout;
    public LinearLayout buttonsLayout;
    private LImageButton likeButton, dislikeButton;
    protected LButton submitButton;

    /**
     * Views are looked up once here; the logo arrives later through bindLogo, so the same holder
     * can be rebound to other logos.
     */
    public LogoViewHolder(FragmentActivity activity, View v, LogoPagerFragment fragment) {
        super(v);
        init(activity, v, fragment);
    }

    /**
     * Slides the free-hint label in horizontally over 700 ms, starting 38 of its own widths to the
     * right and ending at its laid-out place. Clearing the animation at the end leaves the view
     * there with no lingering transform.
     */
    private void showFreeHintLabel() {
        if (watchVideoText == null) {
            return;
        }
        watchVideoText.setVisibility(View.VISIBLE);
        TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 38,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        trans.setFillEnabled(true);
        trans.setFillBefore(true);
        trans.setFillAfter(true);
        trans.setDuration(700);
        trans.setAnimationListener(new AnimationListenerBase() {
            @Override
            public void onAnimationEnd(Animation animation) {
                watchVideoText.clearAnimation();
            }
        });
        watchVideoText.startAnimation(trans);
    }

    /**
     * Wires the two share buttons; each action runs only while online, through
     * AppUtils.runIfOnline. Facebook receives a share bundle built from the logo, Twitter a
     * composed tweet.
     */
    private void setShareListeners() {
        // The casts need the host activity to implement both provider interfaces, or they throw
        // ClassCastException.
        final FacebookShareHelper fb = ((FacebookShareHelper.Provider) activity).getFacebookShareHelper();
        ((TwitterShareHelper.Provider) activity).getTwitterShareHelper();

        facebookShareButton.setOnClickListener(v -> {
            if (activity != null) {
                AppUtils.runIfOnline(activity, () -> {
                    fb.share(ShareBundleBuilder.buildShareBundle(logo));
                });
            } else {
                Logger.debug(TAG, "Activity is null");
            }
        });

        twitterShareButton.setOnClickListener(v -> {
            if (activity == null) {
                Logger.debug(TAG, "Activity is null");
                return;
            }
            AppUtils.runIfOnline(activity, () -> {
                Analytics.logEvent(activity, "social_share", "channel", "Twitter");
                // The card URL is the ApiUrls base with the logo id appended.
                String twitterStatus = ApiUrls.twitterCardUrl + logo.getLid();
                try {
                    TweetComposer.Builder builder = new TweetComposer.Builder(activity);
                    String status = ResourceUtils.getString(StringRes.share_tweet_text);
                    String name = ResourceUtils.getString(StringRes.lower_object);
                    // Fills the [object_lower] placeholder of the tweet template with the
                    // lower-case object word.
                    status = status.replace("[object_lower]", name);

                    builder.text(status);

                    builder.url(new URL(twitterStatus));

                    // Looks up the file the image loader already cached on disk for imageUrl; the
                    // tweet gets an image only when a Uri can be made for it.
                    File logoFile = DiskCacheUtils.findInCache(imageUrl, ImageLoader.getInstance().getDiskCache());
                    Uri uri = FileUriHelper.getUri(activity, logoFile);
                    if (uri != null) {
                        builder.image(uri);
                    }

                    builder.show();
                } catch (MalformedURLException | ActivityNotFoundException e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });
        });
    }

    /**
     * Sizes the logo image to fit the header's share of the screen. The header weight is read as a
     * percentage, so weight 60 gives 0.6. Example: screen height 2000 px, top bar 150, banner 150,
     * margins 40 and padding 15 px (5 dp at 3x density) give max height (2000 − 150 − 150) × 0.6 −
     * 40 − 15 = 965 px; max width is three quarters of the screen width.
     */
    private void updateImageLayout() {
        if (activity == null) {
            // fragment is not attached to activity
            return;
        }

        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) headerView.getLayoutParams();
        RelativeLayout.LayoutParams ribbonParams = (RelativeLayout.LayoutParams) ribbonView.getLayoutParams();
        RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) logoImage.getLayoutParams();

        // hide ribbon if disabled
        if (!LayoutConfig.has_logo_ribbon) {
            // Each ribbon part is optional in the layout, so each is null-checked before hiding.
            View gameName = ribbonView.findViewById(IdRes.ribbon_game_name);
            if (gameName != null) {
                gameName.setVisibility(View.GONE);
            }
            View gameNameShadow = ribbonView.findViewById(IdRes.ribbon_game_name_shadow);
            if (gameNameShadow != null) {
                gameNameShadow.setVisibility(View.GONE);
            }
            View ribbonRectangle = ribbonView.findViewById(IdRes.ribbon_rectangle);
            if (ribbonRectangle != null) {
                ribbonRectangle.setVisibility(View.GONE);
            }
        }

        float parentWeightPercent = headerParams.weight / 100;
        int maxImageWidth = (int) (Config.getScreenWidth() * .75f);
        int topNavigationHeight = (int) ResourceUtils.getDimension(DimenRes.top_navigation_height);
        // The banner height counts against the image only when banner ads are on.
        int bannerHeight = Config.banner_ad_enabled_v2 ? (int) ResourceUtils.getDimension(DimenRes.banner_ad_height) : 0;
        int verticalMargin = ribbonParams.topMargin + imageParams.topMargin;
        int halfImagePadding = (int) AppUtils.dpToPx(5.0f, activity);
        int maxImageHeight = (int) ((Config.getScreenHeight() - topNavigationHeight - bannerHeight) * parentWeightPercent - verticalMargin - halfImagePadding);

        // questions with image
        if (Config.has_questions && questionImageText != null
                && logo.getQuestion() != null && !logo.getQuestion().isEmpty()
                && logo.hasImage()) {
            // The question text sits over the image, so its height is subtracted; the text has no
            // measured height until laid out, so the sizing waits for the next global layout pass.
            final AppUtils.LayoutCallback runnable = () -> {
                int questionHeight = questionImageText.getHeight();
                int adjustedMaxImageHeight = maxImageHeight - questionHeight;
                setImageSize(imageParams, maxImageWidth, adjustedMaxImageHeight);
            };
            AppUtils.runOnGlobalLayout(questionImageText, runnable);
        } else {
            setImageSize(imageParams, maxImageWidth, maxImageHeight);
        }
    }

    /**
     * Returns the activity's hint session, or null without an activity; advanceHint and useClue
     * only spend a hint or clue when this is non-null.
     */
    private CompositeDisposable getHintsSession() {
        if (activity == null) {
            return null;
        }
        return ((HintsSessionProvider) activity).getHintsSession();
    }

    /**
     * True for the FragmentLogoViewHolder subclass; showHintButtons then skips the next-hint and
     * reveal buttons.
     */
    private boolean isFragmentLogo() {
        return this instanceof FragmentLogoViewHolder;
    }

    /**
     * Finishes the current logo. Before the last logo it re-enables swiping and shows the next
     * page. On the last logo it records the pack result, cancels or schedules the replay reminder,
     * logs pack_complete with the score, shows the result dialog and cancels pack notifications.
     * Notifications are rescheduled in both cases when an activity exists.
     */
    private void completePack() {
        // packCompleting stays true until resetViews, so a second trigger within the same binding
        // returns here.
        if (packCompleting) {
            return;
        }

        packCompleting = true;

        /*---- Pack Completed ----*/
        if (!logoFragment.isLastLogo()) {
            logoFragment.setSwipeEnabled(true);
            logoFragment.showNext();
        } else {
            Game.answers.processPackComplete(pack);

            if (notificationsHelper != null) {
                // A perfect pack gets no replay reminder, so any pending one for this pack id is
                // cancelled instead.
                if (MCGameData.isPackPerfectScore(pack.getPid())) {
                    NotificationsHelper.cancelNotification(pack.getPid());
                } else {
                    Calendar notificationTime = Calendar.getInstance();
                    notificationTime.set(Calendar.SECOND, (int) Config.pack_retry_interval);
                    notificationsHelper.scheduleReplayReminder(pack.getPid(), pack.getName(), notificationTime.getTimeInMillis());
                }
            }
            
            // Multiple-choice score for this pack; the same value goes to analytics and the result
            // dialog.
            int score = MCGameData.getPackResult(pack.getPid());
            
            // track pack complete
            Analytics.logEvent(activity, "pack_complete", new HashMap<String, Object>(){{
                put("pack", pack.getNameEnglish());
                put("score", score);
            }});

            AchievementDialogs.showPackResult(logoFragment.getActivity(), pack, score);

            if (activity != null) {
                 ((NotificationScheduler.Provider) activity).getNotificationScheduler().cancelPackNotifications();
            }
        }

        if (activity != null) {
             ((NotificationScheduler.Provider) activity).getNotificationScheduler().rescheduleNotifications();
        }
    }

    /**
     * Shows the category name for the logo's cid, or empty text for an unknown id. The text is
     * centred when image credits are on, left-aligned otherwise, and vertically centred in both
     * cases.
     */
    private void setCategoryText() {
        CrashLog.log(TAG, "setCategoryView");

        String catName = Game.cat_types.getNameById(logo.getCid());
        catName = (catName == null) ? "" : catName;

        if (categoryText != null) {
            categoryText.setText(catName);
            int gravity = Config.has_image_credits ? Gravity.CENTER : Gravity.LEFT;
            categoryText.setGravity(gravity | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Shows the Facebook login prompt only when all of these hold: the feature flag is on, the
     * logo is in the first pack of the current type, the solved count is within the limit, the
     * logo is solved and the user isn't logged in. onSessionChanged calls it again, so logging in
     * hides the prompt.
     */
    private void updateFacebookLoginView() {
        // show/not show login with facebook
        if (facebookLoginContainer != null && facebookLoginButton != null) {
            boolean enabled = Config.logo_solve_fb_login_enabled;

            List<Pack> packs = Game.packs.getPacksListByType(Game.getTypeId());
            if (packs.get(0).getPid() != logo.getPid()) {
                enabled = false;
            }

            // Validate max logos condition
            int logosSolved = User.getInstance().getSpStats().getLogosSolved();
            // A max of 0 or less turns the limit off. With max 20, a user with 21 solved logos no
            // longer sees the prompt; with exactly 20 they still do.
            if (logosSolved > Config.logo_solve_fb_login_max_logos && Config.logo_solve_fb_login_max_logos > 0) {
                enabled = false;
            }

            if (isSolved() && !AuthStateUtils.isLoggedIn() && enabled) {
                facebookLoginContainer.setVisibility(View.VISIBLE);
                facebookLoginButton.setClickable(true);
                facebookLoginButton.setOnClickListener(
                        v -> {
                            if (activity != null) {
                                ((AuthStateUtils.AuthStateHost) activity).getAuthState()
                                        .loginWithFacebook("logo_item");
                            }
                        });
            } else {
                facebookLoginContainer.setVisibility(View.GONE);
                facebookLoginButton.setClickable(false);
            }
        }
    }

    /**
     * Hides the hint, reveal, clue, share and video buttons while binding; showUnsolvedView brings
     * the needed ones back with an entry animation once the page is shown.
     */
    private void hideHintViews() {
        CrashLog.log(TAG, "setPreAnimationForHintTools");
        if (nextHintText != null) {
            nextHintText.setVisibility(View.GONE);
        }
        if (revealText != null) {
            revealText.setVisibility(View.GONE);
        }
        if (clue1Button != null) {
            clue1Button.setVisibility(View.GONE);
        }
        if (clue2Button != null) {
            clue2Button.setVisibility(View.GONE);
        }
        if (facebookShareButton != null) {
            facebookShareButton.setVisibility(View.GONE);
        }
        if (twitterShareButton != null) {
            twitterShareButton.setVisibility(View.GONE);
        }

        if (watchVideoButton != null) {
            watchVideoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Places the logo's question. Both texts are hidden and the container shown first because the
     * views are recycled from earlier logos.
     */
    private void updateQuestionView() {
        CrashLog.log(TAG, "setQuestionView");

        if (!Config.has_questions) {
            return;
        }

        if (questionImageText != null) {
            questionImageText.setVisibility(View.GONE);
        }
        if (questionText != null) {
            questionText.setVisibility(View.GONE);
        }
        if (questionContainer != null) {
            questionContainer.setVisibility(View.VISIBLE);
        }

        if (!Config.has_questions || logo.getQuestion() == null || logo.getQuestion().isEmpty()) {
            return;
        }

        // A logo with an image shows the question over it; otherwise the question goes in
        // questionText and the container is hidden.
        boolean questionOnImage = logo.hasImage();
        if (questionOnImage && questionImageText != null) {
            questionImageText.setText(logo.getQuestion());
            questionImageText.setVisibility(View.VISIBLE);
        } else if (questionText != null && questionContainer != null){
            questionContainer.setVisibility(View.GONE);
            questionText.setVisibility(View.VISIBLE);
            questionText.setText(logo.getQuestion());
        }
    }

    /**
     * Decides whether the solved page offers rate-us and returns that decision; showSolved shows
     * the Facebook prompt only when this returns false. Conditions: app not yet rated, flag on,
     * logo in the first pack of the type, and solved count within the min and max. Without an
     * activity it logs to Crashlytics and returns false.
     */
    private boolean updateRateUsView() {
        if (activity == null) {
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("Activity is null! It should not be null here."));
            return false;
        }

        AppComponent rateUs = ((AppComponent.AppHost) activity).getAppComponent();

        boolean rateUsEnabled = !rateUs.isRated() && Config.logo_solve_rate_us_enabled;

        List<Pack> packs = Game.packs.getPacksListByType(Game.getTypeId());
        // Only the first pack of the current type offers rate-us; an empty pack list leaves it
        // enabled.
        if (packs.size() > 0 && packs.get(0).getPid() != logo.getPid()) {
            rateUsEnabled = false;
        }

        // Validate min logos condition
        if (User.getInstance().getSpStats().getLogosSolved() < Config.logo_solve_rate_us_min_logos) {
            rateUsEnabled = false;
        }

        // Validate max logos condition
        int logosSolved = User.getInstance().getSpStats().getLogosSolved();
        // A max of 0 or less means no upper bound. With min 5 and max 30, users with 5 to 30
        // solved logos qualify, while 4 or 31 don't.
        if (logosSolved > Config.logo_solve_rate_us_max_logos && Config.logo_solve_rate_us_max_logos > 0) {
            rateUsEnabled = false;
        }

        if (rateUsContainer != null && rateUsButton != null) {
            if (isSolved() && rateUsEnabled) {
                rateUsContainer.setVisibility(View.VISIBLE);
                rateUsButton.setClickable(true);
                // A tap asks the app component to rate when it can, and hides the panel either
                // way.
                rateUsButton.setOnClickListener(
                        v -> {
                            if (rateUs.canRate()) {
                                rateUs.rate();
                            }

                            rateUsContainer.setVisibility(View.GONE);
                            rateUsButton.setClickable(false);
                        });
            } else {
                rateUsContainer.setVisibility(View.GONE);
                rateUsButton.setClickable(false);
            }
        }

        return rateUsEnabled;
    }

    /**
     * Maps rating 1, 2 or 3 to its drawable; any other value sets nothing, so the view keeps
     * whatever image it showed before.
     */
    private void updateRatingView() {
        CrashLog.log(TAG, "setRatingView");

        if (ratingImage != null) {
            int rating = logo.getRating();
            switch (rating) {
                case 1:
                    ratingImage.setImageResource(DrawableRes.rate_1);
                    break;
                case 2:
                    ratingImage.setImageResource(DrawableRes.rate_2);
                    break;
                case 3:
                    ratingImage.setImageResource(DrawableRes.rate_3);
                    break;
            }
        }
    }

    /**
     * Builds the unsolved controls once per binding: keyboard (keyboard mode), hints, hint and
     * share buttons with their entry animation, share listeners, free-hint label, rewarded-video
     * button and tutorial. onPageShown calls it for unsolved logos.
     */
    private void showUnsolvedView() {
        if (activity == null) {
            return;
        }
        if (unsolvedBlocked) {
            Logger.debug(TAG, "setUnsolvedView blocked" );
            return;
        }
        unsolvedBlocked = true;

        if (unsolvedLayout != null) {
            unsolvedLayout.setVisibility(View.VISIBLE);
        }
        if (solvedLayout != null) {
            solvedLayout.setVisibility(View.GONE);
        }

        // shouldShow runs before isEnabled is read, and the result is passed to the keyboard when
        // it is attached.
        boolean showTutorial = false;
        if (tutorialHelper != null) {
            tutorialHelper.shouldShow();
            showTutorial = tutorialHelper.isEnabled();
        }

        // Keyboard mode gets a fresh KeyboardHelper for this logo on each binding; onUnbind
        // releases it.
        if (!Config.multiple_choice_mode && activity != null) {
            keyboardHelper = new KeyboardHelper(activity, logo);
            keyboardHelper.setListener(this);
            keyboardHelper.attach(holderView, showTutorial);
        }

        // Hints must exist before updateHintButtons and showHintButtons, which both read them.
        hints = createHints(logo);

        updateHintButtons();
        showHintButtons(0);

        if (!Config.multiple_choice_mode) {
            int animDuration = 400;
            animDuration += 0;
            if (keyboardHelper != null) {
                int itemOffset = 0 / keyboardHelper.getKeyCount();
                keyboardHelper.animateKeys(animDuration, 0, itemOffset);
            }
        }

        setShareListeners();

        showFreeHintLabel();
        updateRewardedVideoHint();

        // The free-hint label opens the free-hint dialog unless one is already showing, so
        // repeated taps don't stack dialogs.
        if (watchVideoText != null) {
            watchVideoText.setOnClickListener(v -> {
                if (!AchievementDialogs.isShowing(FreeHintDialog.TAG, getFragmentManager())) {
                    AchievementDialogs.showFreeHintDialog(getFragmentManager());
                }
            });
        }

        watchVideoButton.setOnClickListener(v -> showHintsDialog());

        // In multiple-choice mode the tutorial waits 300 ms and then until the answer list is
        // attached, because it targets the correct option's row view. Keyboard mode sets one step
        // per tutorial key reported by the keyboard.
        if (tutorialHelper != null) {
            if (Config.multiple_choice_mode) {
                handler.postDelayed(() -> {
                    AppUtils.runWhenAttached(answersRecycler, () -> tutorialHelper.show());
                }, 300);
            } else {
                tutorialHelper.setMaxSteps(keyboardHelper.getTutorialStepCount());
                tutorialHelper.show();
            }

        }
    }
    /**
     * Fills the wiki section of the solved page. The text gets an IndentSpan that indents its
     * first two lines by rtl_indent_space. With a link, ten en spaces (U+2002) are appended to the
     * text, and both the link image and the link text open WikiActivity with the logo's name and
     * link, only while online.
     */
    private void updateWikiView() {
        if (activity == null) {
            return;
        }

        if (wikiContainer != null) {
            if (logo.hasWiki()) {
                wikiContainer.setVisibility(View.VISIBLE);
                SpannableString wikiString = new SpannableString(
                        logo.getWiki() +
                                (logo.hasLink() ? " \u2002\u2002\u2002\u2002\u2002\u2002\u2002\u2002\u2002\u2002" : ""));
                float margin = ResourceUtils.getDimension(DimenRes.rtl_indent_space);
                wikiString.setSpan(new IndentSpan(2, (int) margin),
                        0, wikiString.length(), 0);
                wikiText.setText(wikiString);

                // Both link views share one listener, so either is a tap target for the same
                // action.
                if (logo.hasLink()) {
                    // set up the listeners
                    final Context context = activity;
                    final View.OnClickListener wikiLinkListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.runIfOnline(context, new AppUtils.ActionCallback() {
                                @Override
                                public void call() {
                                    Intent internalWikiIntent = new Intent(context.getApplicationContext(), WikiActivity.class);
                                    internalWikiIntent.putExtra("name", logo.getName());
                                    internalWikiIntent.putExtra("link", logo.getLink());
                                    context.startActivity(internalWikiIntent);
                                }
                            });
                        }
                    };
                    wikiLinkContainer.setClickable(true);
                    wikiLinkContainer.setOnClickListener(wikiLinkListener);
                    wikiLinkText.setVisibility(View.VISIBLE);
                    wikiLinkText.setClickable(true);
                    wikiLinkText.setOnClickListener(wikiLinkListener);
                } else {
                    wikiLinkContainer.setClickable(false);
                    wikiLinkText.setVisibility(View.GONE);
                    wikiLinkText.setClickable(false);
                }
            } else {
                wikiContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the multiple-choice list with a new adapter per binding, passing this holder, the
     * logo and the option height from getAnswerOptionHeight. setHasFixedSize tells RecyclerView
     * that item changes don't alter its own size, and nested scrolling is turned off.
     */
    private void setupAnswersRecycler(int optionHeight) {
        if (activity == null) {
            return;
        }

        CrashLog.log(TAG, "setAnswersRecyclerView");

        answersAdapter = new AnswerOptionsAdapter(this, logo, optionHeight);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);

        answersRecycler.setLayoutManager(layoutManager);
        answersRecycler.setAdapter(answersAdapter);
        answersRecycler.setHasFixedSize(true);
        answersRecycler.setNestedScrollingEnabled(false);
    }

    /**
     * Passes the current solved count to the app component, which handles any rating prompt.
     */
    private void requestRateUs() {
        int logosSolved = User.getInstance().getSpStats().getLogosSolved();
        if (activity != null) {
            AppComponent rateUs = ((AppComponent.AppHost) activity).getAppComponent();
            rateUs.onLogosSolved(logosSolved);
        }
    }

    /**
     * Shows the watch-video button only when a rewarded ad is ready, and otherwise requests one.
     * Needs a PackTabsFragment parent, the rewarded-ad flag, an activity and the button.
     */
    private void updateRewardedVideoHint() {
        if (!hasParentFragment()) {
            return;
        }

        if (!Config.rewarded_video_ad_enabled) {
            return;
        }

        if (activity == null || watchVideoButton == null) {
            return;
        }

        AdManager ads = ((AdManager.AdManagerProvider) activity).getAdManager();

        int visibility = View.GONE;
        if (ads.isRewardedAvailable()) {
            visibility = View.VISIBLE;
        } else {
            ads.requestRewardedVideo(false, TAG);
        }

        // Only a change of visibility starts the slide-in, so repeated polls don't restart it; the
        // button starts 38 of its own widths to the left and slides into place over 700 ms.
        if (visibility != watchVideoButton.getVisibility()) {
            watchVideoButton.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -38,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
                trans.setFillEnabled(true);
                trans.setFillBefore(true);
                trans.setFillAfter(true);
                trans.setDuration(700);
                trans.setAnimationListener(new AnimationListenerBase() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        watchVideoButton.clearAnimation();
                    }
                });
                watchVideoButton.startAnimation(trans);
            }
        }

        // While the page is current and no ad is ready, this re-runs every 2 seconds: the timer's
        // onFinish calls the method again. Polling stops once an ad is ready, the network is down,
        // canShowVideoHint is cleared or onUnbind cancels the timer.
        if (canShowVideoHint && !ads.isRewardedAvailable()) {
            if (!AppUtils.isNetworkAvailable()) {
                return;
            }
            if (rewardTimer != null) {
                rewardTimer.cancel();
            }
            // onTick is empty; the work happens in onFinish after 2000 ms.
            rewardTimer =  new CountDownTimer(2000, 2000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    updateRewardedVideoHint();
                }
            };
            rewardTimer.start();
        }
    }

    /**
     * Restores default visibility and flags before a recycled holder shows another logo; bindLogo
     * calls it first. Each group of views is set only when every view in the group exists in this
     * layout.
     */
    public void resetViews() {
        CrashLog.log(TAG, "setDefaults called before");

        if (headerView != null && logoImage != null) {
            headerView.setVisibility(View.VISIBLE);
            logoImage.setVisibility(View.VISIBLE);
        }

        if (imageCreditsButton != null) {
            imageCreditsButton.setVisibility(View.VISIBLE);
        }

        if (ratingImage != null) {
            ratingImage.setVisibility(View.VISIBLE);
        }

        if (watchVideoButton != null) {
            watchVideoButton.setVisibility(View.VISIBLE);
        }

        // Keyboard-style hint row defaults: next-hint visible, reveal and hint texts hidden, clues
        // hidden until the hints say they exist.
        if (unsolvedLayout != null && bottomView != null
                && nextHintText != null && hintNextText != null && revealText != null
                && hintText != null
                && clue1Button != null && clue2Button != null
                && facebookShareButton != null && twitterShareButton != null) {
            unsolvedLayout.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            nextHintText.setVisibility(View.VISIBLE);
            hintNextText.setVisibility(View.GONE);
            revealText.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);

            clue1Button.setVisibility(View.GONE);
            clue2Button.setVisibility(View.GONE);

            facebookShareButton.setVisibility(View.VISIBLE);
            twitterShareButton.setVisibility(View.VISIBLE);
        }

        if (nextButton != null) {
            nextButton.setVisibility(View.VISIBLE);
        }
        
        if (prevButton != null) {
            prevButton.setVisibility(View.VISIBLE);
        }

        if (rightLayout != null) {
            rightLayout.setVisibility(View.VISIBLE);
        }

        if (leftLayout != null) {
            leftLayout.setVisibility(View.VISIBLE);
        }

        if (solvedLayout != null && answerView != null && wikiContainer != null
                && rateUsContainer != null && facebookLoginContainer != null
                && questionImageText != null && percentileText != null && rankText != null) {
            solvedLayout.setVisibility(View.GONE);
            answerView.setVisibility(View.VISIBLE);
            wikiContainer.setVisibility(View.GONE);
            rateUsContainer.setVisibility(View.GONE);
            facebookLoginContainer.setVisibility(View.GONE);
            questionImageText.setVisibility(View.GONE);
            percentileText.setVisibility(View.GONE);
            rankText.setVisibility(View.GONE);
        }

        // Clearing these re-arms the once-per-binding guards; with canShowVideoHint false,
        // rewarded-ad polling stops at its next check until onPageShown sets it again.
        canShowVideoHint = false;
        clickLocked = false;
        unsolvedBlocked = false;
        bannerVisible = true;
        packCompleting = false;

        CrashLog.log(TAG, "setDefaults called after");
    }

    /**
     * Applies the current hint state to the answer UI and rewires the next-hint, reveal and clue
     * buttons. Does nothing for a solved logo or before hints exist. advanceHint calls it again
     * after each hint, so the buttons follow the new state.
     */
    public void updateHintButtons() {
        if (!isSolved() && hints != null) {
            String hintState = hints.getCurrent();

            // Multiple choice marks wrong options from the hints value; keyboard mode hands the
            // hint string to the keyboard.
            if (hintState != null) {
                if (Config.multiple_choice_mode) {
                    answersAdapter.markIncorrect(hints.getHintsValue());
                } else {
                    if (keyboardHelper != null) {
                        keyboardHelper.applyHint(hintState);
                    }
                }
            }

            if (revealText != null && hintText != null && nextHintText != null && hintNextText != null) {
                // While more hints remain the next-hint button shows; once none remain it is
                // replaced by the reveal button.
                if (hints.hasMore()) {
                    revealText.setClickable(false);
                    revealText.setVisibility(View.GONE);
                    hintText.setVisibility(View.GONE);

                    nextHintText.setClickable(true);
                    nextHintText.setVisibility(View.VISIBLE);
                    hintNextText.setVisibility(View.GONE);

                    nextHintText.setOnClickListener(v -> {

                        // When canGetNext is false the store dialog opens, unless already showing,
                        // and the tap ends there.
                        if (!hints.canGetNext()) {
                            if (activity != null) {
                                if (!AchievementDialogs.isShowing(StoreDialog.TAG,
                                        activity.getSupportFragmentManager())
                                ) {
                                    AchievementDialogs.showStoreDialog(activity);
                                }
                            }
                            return;
                        }

                        if (isSolved() || logo.isAnswered()) {
                            return;
                        }

                        // Keyboard mode confirms the first two hints through a dialog, counted by
                        // AppPreferences.getHintsUsedCount, and takes later hints at once.
                        // Multiple choice shows the dialog for hint 1 or hint 2 only until that
                        // dialog has been seen; for example hints count 1 with the second dialog
                        // already seen goes straight to advanceHint.
                        if (!Config.multiple_choice_mode) {
                            if (AppPreferences.getHintsUsedCount() < 2) {
                                if (!AchievementDialogs.isShowing(HintDialog.TAG, getChildFragmentManager())) {
                                    AchievementDialogs.showHintDialog(this, hints.getHintsCount());
                                }
                            } else {
                                advanceHint();
                            }
                        } else {
                            boolean seenFirstHint = AppPreferences.isFirstHintDialogShown();
                            boolean seenSecondHint = AppPreferences.isSecondHintDialogShown();
                            boolean showHintDialog = false;

                            if (!seenFirstHint && hints.getHintsCount() == 0) {
                                showHintDialog = true;
                            } else if (!seenSecondHint && hints.getHintsCount() == 1) {
                                showHintDialog = true;
                            }

                            if (showHintDialog) {
                                if (!AchievementDialogs.isShowing(HintDialog.TAG, getChildFragmentManager())) {
                                    AchievementDialogs.showHintDialog(this, hints.getHintsCount());
                                }
                            } else {
                                advanceHint();
                            }
                        }

                    });
                } else {
                    nextHintText.setClickable(false);
                    nextHintText.setVisibility(View.GONE);
                    hintNextText.setVisibility(View.GONE);

                    revealText.setClickable(true);
                    revealText.setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.GONE);

                    revealText.setOnClickListener(v -> {

                        // When canReveal is false and an activity exists, the store dialog opens
                        // and the tap ends; otherwise the reveal dialog opens for an unsolved,
                        // unanswered logo.
                        if (!hints.canReveal()) {
                            if (activity != null) {
                                if (!AchievementDialogs.isShowing(StoreDialog.TAG,
                                        activity.getSupportFragmentManager())
                                ) {
                                    AchievementDialogs.showStoreDialog(activity);
                                }
                                return;
                            }
                        }

                        if (!isSolved() && !logo.isAnswered() ) {
                            if (!AchievementDialogs.isShowing(RevealDialog.TAG, getChildFragmentManager())) {
                                AchievementDialogs.showRevealDialog(this);
                            }
                        }
                    });
                }
            }

            // A clue button shows only if the hints offer that clue. A tap on an unused clue
            // confirms through a dialog while fewer than two clues have ever been used
            // (clues_used_count, raised in useClue), and after that opens it directly; if
            // canGetClue is false the store opens instead. A used clue shows its text again.
            if (clue1Button != null) {
                if (hints.hasClue1()) {
                    updateClueBackground(1);
                    clue1Button.setVisibility(View.VISIBLE);

                    clue1Button.setContentDescription(
                            ResourceUtils.getString(StringRes.clue1_description)
                                    .replace("[pack_object]",
                                            ResourceUtils.getString(StringRes.lower_video_game)
                            )
                    );
                    clue1Button.setOnClickListener(v -> {
                        if (!hints.isClue1Used()) {
                            if (hints.canGetClue()) {
                                int clueHintsUsedCount = Game.pref.getInt("clues_used_count", 0);
                                if (clueHintsUsedCount < 2) {
                                    AchievementDialogs.showClueDialog(this, 1);
                                } else {
                                    useClue(1);
                                }
                            } else {
                                if (activity != null) {
                                    AchievementDialogs.showStoreDialog(activity);
                                }
                            }
                        } else {
                            AchievementDialogs.showClue(getFragmentManager(), 1, hints.getClue1());
                        }
                    });
                } else {
                    clue1Button.setVisibility(View.GONE);
                }
            }

            if (clue2Button != null) {
                if (hints.hasClue2()) {
                    updateClueBackground(2);
                    clue2Button.setVisibility(View.VISIBLE);
                    clue2Button.setContentDescription(
                            ResourceUtils.getString(StringRes.clue2_description)
                                    .replace("[object]",
                                            ResourceUtils.getString(StringRes.lower_video_game_two)
                            )
                    );
                    // Same flow as clue 1, with the clue 2 state, text and [object] placeholder.
                    clue2Button.setOnClickListener(v -> {
                        if (!hints.isClue2Used()) {
                            if (hints.canGetClue()) {
                                int clueHintsUsedCount = Game.pref.getInt("clues_used_count", 0);
                                if (clueHintsUsedCount < 2) {
                                    AchievementDialogs.showClueDialog(this, 2);
                                } else {
                                    useClue(2);
                                }
                            } else {
                                if (activity != null) {
                                    AchievementDialogs.showStoreDialog(activity);
                                }
                            }
                        } else {
                            AchievementDialogs.showClue(getFragmentManager(), 2, hints.getClue2());
                        }
                    });
                } else {
                    clue2Button.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Refreshes the logo's credits and wires the credits button: more than one credit opens a
     * dialog listing them, exactly one shows a tooltip with its HTML attribution text. Both read
     * isSolved at tap time. Without credits, or with credits turned off, the button is hidden.
     */
    protected void updateImageCredits() {
        if (imageCreditsButton == null) {
            return;
        }

        CrashLog.log(TAG, "setImageCreditView");

        if (Config.has_image_credits) {
            logo.updateImageCredits();

            if (logo.hasImageCredits()) {
                imageCreditsButton.setVisibility(View.VISIBLE);
                if (logo.getImageCredits().size() > 1) {
                    imageCreditsButton.setOnClickListener(v -> {
                            AchievementDialogs.showImageCredits(getFragmentManager(), logo.getImageCredits(), isSolved());
                    });
                } else {
                    imageCreditsButton.setOnClickListener(v -> {
                        com.nhaarman.supertooltips.ToolTip toolTipViewBuilder = new com.nhaarman.supertooltips.ToolTip();
                        toolTipViewBuilder.withText(
                                Html.fromHtml(logo.getImageCredit().getAttributionText(isSolved()))
                        );
                        // supertooltips 3.0.0 has no position: it puts the tip below the button when there is no room above.
                        toolTipViewBuilder.withTextColor(ResourceUtils.getColor(DrawableRes.text_primary));
                        toolTipViewBuilder.withColor(ResourceUtils.getColor(DrawableRes.bg_primary));
                        toolTipViewBuilder.withAnimationType(com.nhaarman.supertooltips.ToolTip.AnimationType.FROM_MASTER_VIEW);
                        toolTipViewBuilder.withShadow();

                        // The tooltip host is found from the window's root view, so the layout
                        // needs a ToolTipRelativeLayout with id tooltip_layout.
                        ToolTipRelativeLayout rootView = holderView.getRootView().findViewById(IdRes.tooltip_layout);

                        // dismiss previous tooltip if exists
                        if (tooltip != null) tooltip.remove();

                        tooltip = rootView.showToolTipForView(toolTipViewBuilder, v);
                    });
                }
            } else {
                imageCreditsButton.setVisibility(View.GONE);
            }
        } else {
            imageCreditsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sizes the image view, then loads the question image, or the answer image once solved,
     * through Universal Image Loader. It runs at bind time and again after a correct answer, so
     * the answer image replaces the question image.
     */
    protected void loadLogoImage() {
        CrashLog.log(TAG, "setImageView");
        updateImageLayout();

        boolean answer = isSolved();
        // imageUrl is stored before loading because the tweet and setImageLoadListener read it
        // later.
        imageUrl =  answer ? logo.getAnswerImageUrl() : logo.getImageUrl();

        int tid = Game.getTypeId();
        // Scrambling applies when the type id is in the configured list, the type is marked
        // scrambled, or the pack is; otherwise options stay null and the loader's defaults apply.
        boolean typeScrambled = AppUtils.containsInt(Config.scrambled_types, tid);
        boolean configuredScrambled = Game.packTypesViewModel.getByTid(tid).isScrambled();
        boolean packScrambled = pack != null ? pack.isScrambled() : false;

        com.nostra13.universalimageloader.core.DisplayImageOptions options = null;
        boolean scramble =  typeScrambled || configuredScrambled || packScrambled;
        if (scramble) {
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = AppUtils.diskCacheOptions();
            // The post-processor checks isSolved when it runs and scrambles with the logo id only
            // while unsolved.
            builder.postProcessor(bitmap -> {
                if (!isSolved()) {
                    bitmap = ScrambleImageHelper.scrambleImage(bitmap, logo.getLid());
                }
                return bitmap;
            });
            options = builder.build();
        }

        com.nostra13.universalimageloader.core.ImageLoader.getInstance()
            .displayImage(
                // image url
                imageUrl,
                // image view
                new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(logoImage),
                // ImageLoader options
                options,
                ImageConfig.targetSize,
                // interface for call back implementation
                new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // set background color to transparent or fill with smart background enabled
                        logoImage.setBackgroundColor(Color.TRANSPARENT);
                        // With smart fill, the view's background takes the image's top-left pixel
                        // colour, so the area around the image matches that colour.
                        if (loadedImage != null && LayoutConfig.smart_image_background_fill) {
                            logoImage.setBackgroundColor(loadedImage.getPixel(0, 0));
                        }

                        // The listener isn't cleared here, so it fires on each completed load
                        // while it stays set.
                        if (imageLoadListener != null) {
                            imageLoadListener.onImageLoaded();
                        }
                    }
                },
                null
            );

        // The fullscreen viewer also gets the solved state, read at tap time.
        if (Config.allow_fullscreen_logo) {
            logoImage.setOnClickListener(v -> {
                AchievementDialogs.showFullscreenImage(getFragmentManager(), logo, isSolved());
            });
        }
    }

    /**
     * Shows next and previous only when the fragment has a page in that direction; INVISIBLE
     * rather than GONE keeps their space in the layout.
     */
    protected void updateNavButtons() {
        CrashLog.log(TAG, "setNavButtons");
        if (nextButton != null) {
            if (logoFragment.hasNext(position)) {
                nextButton.setClickable(true);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setOnClickListener(v -> logoFragment.showNext());
            } else {
                nextButton.setClickable(false);
                nextButton.setVisibility(View.INVISIBLE);
            }
        }

        if (prevButton != null) {
            if (logoFragment.hasPrevious(position)) {
                prevButton.setClickable(true);
                prevButton.setVisibility(View.VISIBLE);
                prevButton.setOnClickListener(v -> logoFragment.showPrevious());
            } else {
                prevButton.setClickable(false);
                prevButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the solved page with reveal on, so stats and the rate-us or Facebook panel are
     * evaluated too.
     */
    public void showSolvedState() {
        showSolved(true);
    }

    /**
     * Shows the user's percentile and rank for the current type from the type stats and the user's
     * answer count. Nothing shows when the views or stats are missing or the percentile is 0 or
     * below.
     */
    protected void updateUserStats() {
        if (percentileText == null || rankText == null) {
            return;
        }

        int tid = Game.getTypeId();
        PackTypeStats stats = Game.packTypesStatsViewModel.getTypeStats(tid);

        if (stats == null) {
            return;
        }

        int userAnswers = Game.answers.getTypeAnswersCount(tid);
        // The percentile is cut to two decimals by rounding down, e.g. 12.3456 becomes 12.34; the
        // rank cast drops any fraction.
        double percentile = stats.calculateUserPercentile(userAnswers);
        int rank = (int) stats.calculateUserRank(userAnswers);

        if (percentile > 0) {
            DecimalFormat df = new DecimalFormat("#0.00");
            df.setRoundingMode(RoundingMode.DOWN);

            if (Config.user_percentile_enabled) {
                String percentileString = ResourceUtils
                        .getString(StringRes.user_percentile_text)
                        .replace("[type_name]", Game.packTypesViewModel.getNameById(tid))
                        .replace("[user_percentile]",
                                "<b>" + df.format(percentile) + "</b>");

                percentileText.setText(
                        Html.fromHtml(percentileString));
                percentileText.setVisibility(View.VISIBLE);
            }

            // Show rank when always enabled,
            // or when rank or percentile reaches the configured threshold
            boolean showRankWhenUnderThreshold =
                    Config.user_rank_enabled == 2
                            && ((rank <= Config.user_rank_min_show_rank)
                                || percentile >= Config.user_rank_min_show_percentile);

            // user_rank_enabled 1 shows the rank whenever the percentile is positive; 2 shows it
            // only when the rank is at or below user_rank_min_show_rank or the percentile reaches
            // user_rank_min_show_percentile. With 2, rank limit 100 and 50%: rank 80 shows, rank
            // 500 at 60% shows, rank 500 at 40% doesn't.
            if (Config.user_rank_enabled == 1
                || showRankWhenUnderThreshold) {
                // The integer formatter groups digits for the default locale, e.g. 12345 becomes
                // 12,345 in an English locale.
                NumberFormat formatter = NumberFormat.getIntegerInstance();
                String rankString = formatter.format(rank);
                rankString = ResourceUtils.getString(StringRes.user_rank_text)
                        .replace("[user_rank]", "<b>" + rankString + "</b>")
                        .replace("[user_rank_total]", "<b>" + stats.getTotal() + "</b>");
                rankText.setText(Html.fromHtml(rankString));
                rankText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tries an interstitial after a solve when enabled, then may ask for a rating.
     */
    public void showInterstitialAd() {
        if (!Config.interstitial_ad_logo_solve_enabled) {
            return;
        }

        if (activity != null) {
            // The activity is cast to MainActivity here, so the host must be one.
            AdManager ads = ((MainActivity) activity).getAdManager();
            boolean showInterstitial = ads.showInterstitial("solving_logo");
            maybeRequestRateUs(ads, showInterstitial);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("LogoFragment:showAd(): Activity is null! It should not be null here."));
        }
    }

    protected void showSolvedDialog() {
        AchievementDialogs.showSolvedDialog(logoFragment, this, logo);
    }

    /**
     * Shows the daily puzzle reminder toast only when a reminder is available and no queued dialog
     * is on screen.
     */
    protected void showReminderToast() {
        CrashLog.log(TAG, "showToastOnCreate");

        if (Game.daily_puzzle.isReminderAvailable()) {
            if (!QueuedDialog.isShowing() && activity != null) {
                ToastHelper.showReminderToast(activity);
            }
        }
    }

    protected void showHintsDialog() {
        AchievementDialogs.showWatchVideoDialog(getFragmentManager(), this);
    }

    /**
     * Starts the watch-video button's frame animation when blinking is on; the background must be
     * an AnimationDrawable or the cast throws. setVisible(true, true) restarts it from the first
     * frame.
     */
    public void startBlinkAnimation() {
        CrashLog.log(TAG, "startWatchVideoAnim");
        if (Config.blink_free_hint) {
            AnimationDrawable drawable = (AnimationDrawable) watchVideoButton.getBackground();
            drawable.setCallback(watchVideoButton);
            drawable.setVisible(true, true);
            drawable.start();
        }
    }

    /**
     * Shows or hides the banner in the PackTabsFragment parent; does nothing when banner ads are
     * off or there is no such parent.
     */
    protected void updateBannerAd() {
        boolean showBanner = true;

        if (!Config.banner_ad_enabled_v2) {
            return;
        }

        // A keyboard with five or more rows hides the banner; otherwise bannerVisible decides,
        // which getAnswerOptionHeight clears when the options only fit without it.
        showBanner = bannerVisible;

        // note if there is a big keyboard though in logo view
        if (keyboardHelper != null && keyboardHelper.getRowCount() >= 5) {
            showBanner = false;
        } else if (Config.multiple_choice_mode) {
            // add for multiple choice mode
            showBanner = bannerVisible;
        }

        PackTabsFragment fragment = getPackTabs();
        if (fragment != null) {
            if (showBanner) {
                fragment.showBanner();
            } else {
                fragment.hideBanner();
            }
        }
    }

    /**
     * Logs pack and type start and complete events from the answer counts, so it must run after
     * the answer is recorded. Keyboard mode logs pack_start at the pack's first answer,
     * pack_complete when every logo in it is answered, and type events at the first and last
     * answer in the type.
     */
    public void logAnalyticsEvents() {
        PackType type = Game.packTypesViewModel.getEnglishType(pack.getTid());
        int packAnswerCount = Game.answers.getPackAnswersCount(logo.getPid());
        int tidAnswerCount = Game.answers.getTypeAnswersCount(pack.getTid());

        final String typeEvent = "pack_type_start";
        final String typeCompleteEvent = "pack_type_complete";
        if (type != null) {
            if (Config.multiple_choice_mode) {
                // First logo to be answered
                if (position == 0) {
                    // Position 0 is the first question of a multiple-choice pack, so the pack
                    // start time is set and pack_start is logged when the pack has no retakes yet.
                    AppPreferences.setPackStartTime(logo.getPid());

                    // Has the pack not been played before
                    if (MCGameData.getPackRetakes(logo.getPid()) < 1) {
                        Analytics.logEvent(activity, "pack_start", "pack", pack.getNameEnglish());
                    }
                }

                // First logo solved of a type
                if (tidAnswerCount == 1) {
                    Analytics.logEvent(activity, typeEvent, "type", type.getFullName());
                }

                // Last logo of a type was solved
                if (type.isComplete()) {
                    Analytics.logEvent(activity, typeCompleteEvent, "type", type.getFullName());
                }

            } else {
                // 1st answer in pack
                if (packAnswerCount == 1) {
                    Analytics.logEvent(activity, "pack_start", "pack", pack.getNameEnglish());
                }

                // Last answer in pack
                if (packAnswerCount == pack.getLogosCount()) {
                    Analytics.logEvent(activity, "pack_complete", new HashMap<String, Object>(){{
                        put("pack", pack.getNameEnglish());
                        // Score is the answered share as a truncated percentage: 7 of 10 answered
                        // gives 70.
                        put("score", (int) (((float) pack.getAnswersCount() / (float) pack.getLogosCount()) * 100));
                    }});
                }

                // 1st answer in category
                if (tidAnswerCount == 1) {
                    Analytics.logEvent(activity, typeEvent, "type", type.getFullName());
                }

                // Last answer in category
                if (tidAnswerCount == Game.packs.getTypeLogoCount(pack.getTid())) {
                    Analytics.logEvent(activity, typeCompleteEvent, "type", type.getFullName());
                }
            }
        }
    }

    /**
     * Spends the next hint only when a hint session exists, refreshes the buttons so the hint
     * shows, records the hint use and marks achievements as changed.
     */
    public void advanceHint() {
        CompositeDisposable session = getHintsSession();
        if (session != null) {
            hints.getNext();
        }

        updateHintButtons();

        AppPreferences.incrementHintsUsedCount(AppPreferences.getHintsUsedCount());

        Config.setAchievementsChanged(true);
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    /**
     * No ad could be shown, so the ad manager is initialised again with an empty callback.
     */
    @Override
    public void onRewardedVideoUnavailable() {
        if (activity != null) {
            ((AdManager.AdManagerProvider) activity).getAdManager().initAds(config -> { });
        }
    }

    public Logo getLogo() {
        return logo;
    }

    /**
     * Handles both bar buttons by their tag. clickLocked lets only the first tap count until
     * resetViews; the tapped button toggles its selected state, and the choice is stored only if
     * logo.addLikedAndDislikedLogo returns true. The logo then completes either way.
     */
    public void onLikeDislikeClicked(View v) {
        if (clickLocked) {
            return;
        }
        clickLocked = true;
        v.setSelected(!v.isSelected());

        boolean gameFinished = logo.addLikedAndDislikedLogo();

        if (gameFinished) {
            // These tag strings are the ones set in setupLikeButtons.
            if (v.getTag().toString().equals("like_button")) {
                AppPreferences.addLikedLogo(logo.getLid());
            } else if (v.getTag().toString().equals("dislike_button")) {
                AppPreferences.addDislikedLogo(logo.getLid());
            }
        }
        completeLogo();
    }

    /**
     * Runs when this page becomes current. Swiping is enabled only in keyboard mode and unlocked,
     * and canShowVideoHint allows rewarded-ad polling. Unsolved logos get their controls built
     * here.
     */
    public void onPageShown() {
        // Enable swipe with keyboards
        logoFragment.setSwipeEnabled(!Config.multiple_choice_mode);
        logoFragment.setSwipeLocked(false);

        canShowVideoHint = true;

        if (!isSolved()) {
            showUnsolvedView();
            updateRewardedVideoHint();
        }

        // Multiple choice shows progress as position plus one over the pack size, e.g. 3/10 for
        // position 2 in a 10-logo pack.
        PackTabsFragment fragment = getPackTabs();
        if (Config.multiple_choice_mode && fragment != null) {
            fragment.setProgressText( position + 1
                    + "/" + pack.getLogosCount());
        }

        updateBannerAd();

        if (fragment != null) {
            fragment.onLogoShown();
        }
    }

    /**
     * Releases what bindLogo and onPageShown set up: auth listener, keyboard, tutorial, polling
     * timer, the multiple-choice adapter and Rx subscriptions.
     */
    public void onUnbind() {
        CrashLog.log(TAG, "onUnbindView");

        if (authState != null) {
            authState.removeListener(this);
        }

        if (keyboardHelper != null) {
            keyboardHelper.release();
            keyboardHelper = null;
        }

        if (tutorialHelper != null) {
            tutorialHelper.dismiss();
            tutorialHelper.release();
        }

        if (rewardTimer != null) {
            rewardTimer.cancel();
            rewardTimer = null;
        }

        if (answersAdapter != null && Config.multiple_choice_mode) {
            answersAdapter.release();
        }

        if (disposables != null && !disposables.isDisposed()) {
            Logger.debug(TAG, "LogoFragment Total disposable instances: " + disposables.size());
            disposables.dispose();
        }

        // Passing null removes every pending callback and message, so a delayed advance, tutorial
        // start or completeLogo step can't run after unbinding.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Chooses the multiple-choice or keyboard variant of the correct-answer sound.
     */
    protected void playCorrectSound() {
        SoundPlayer.getInstance().play(Config.multiple_choice_mode
                ? EventRes.correct_answer_mc : EventRes.correct_answer);
    }

    /**
     * Plays the matching wrong-answer sound and shakes the logo image sideways.
     */
    protected void playWrongSound() {
        SoundPlayer.getInstance().play(Config.multiple_choice_mode
                ? EventRes.wrong_answer_mc : EventRes.wrong_answer);

        ShakeAnimator.shake(logoImage,
                500, new int[] { 36 }, new ShakeAnimator.ShakeParams(ShakeAnimator.TRANSLATE_X, 10));
    }

    /**
     * Does nothing before hints exist; otherwise the hints receive this holder and the logo to
     * perform the reveal.
     */
    public void revealAnswer() {
        if (hints != null) {
            hints.revealAnswer(this, logo);
        }
    }

    public void refreshAnswers() {
        answersAdapter.refresh();
    }

    /**
     * Switches to the solved layout and renders the answer with the shared renderer. bindLogo
     * passes false for an already solved keyboard logo; showSolvedState passes true.
     */
    private void showSolved(boolean reveal) {
        if (unsolvedLayout != null) {
            unsolvedLayout.setVisibility(View.GONE);
        }

        if (solvedLayout != null) {
            solvedLayout.setVisibility(View.VISIBLE);
        }

        if (facebookLoginButton != null && activity != null) {
            AppUtils.setButtonIcon(activity.getApplicationContext(), DrawableRes.facebook_login_icon,
                    "left", (LButton) facebookLoginButton);
        }

        // The renderer fills answerView for the logo, with the reveal flag passed through.
        answerRenderer.render(reveal, answerView, logo);

        if (facebookLoginButton != null && activity != null) {
            AppUtils.setButtonIcon(activity.getApplicationContext(), DrawableRes.facebook_login_icon,
                    "left", (LButton) facebookLoginButton);
        }

        if (wikiContainer != null) {
            updateWikiView();
        }

        // Video hint controls have no use once the logo is solved.
        if (watchVideoText != null) {
            watchVideoText.setVisibility(View.GONE);
        }

        if (watchVideoButton != null) {
            watchVideoButton.setVisibility(View.GONE);
        }

        // Only a reveal adds stats and the rate-us panel, or the Facebook prompt when rate-us is
        // off.
        if (reveal) {
            updateUserStats();
            boolean rateEnabled = updateRateUsView();
            if (!rateEnabled) {
                updateFacebookLoginView();
            }
        }
    }

    /**
     * Caches collaborators from the activity and looks up every view by id; views missing from
     * this layout stay null, which is why most methods null-check them.
     */
    public void init(FragmentActivity activity, View view, LogoPagerFragment logoFragment) {
        CrashLog.log(TAG, "init called before");

        handler = new Handler();
        this.holderView = view;
        this.activity = activity;
        this.logoFragment = logoFragment;

        // Debug builds and test-ad mode use short waits of 100 and 200 ms. Otherwise the per-type
        // map supplies them, with 1000 ms after a correct pick and 2000 ms after a wrong one when
        // the type has no entry.
        boolean showAdsForTesting = AppPreferences.isShowAdsForTesting();
        if (!Config.is_debug && !showAdsForTesting) {
            int tid = Game.getTypeId();
            HashMap<String, Integer> mcWaitTimes = Config.mc_wait_time_by_type.get(tid);
            if (mcWaitTimes != null) {
                mcCorrectWait = mcWaitTimes.get("mc_correct_wait");
                mcIncorrectWait = mcWaitTimes.get("mc_incorrect_wait");
            } else {
                mcCorrectWait = 1000;
                mcIncorrectWait = 2000;
            }
        } else {
            // 0.1 seconds
            mcCorrectWait = 100;

            // 0.2 seconds
            mcIncorrectWait = 200;
        }

        answerRenderer = Config.answer_renderer;
        // The activity must implement the auth, screen-tracker and notifications host interfaces
        // for these casts.
        if (activity != null) {
            slideInAnimation = AnimationUtils.loadAnimation(activity, AnimRes.slide_in);
            slideOutAnimation = AnimationUtils.loadAnimation(activity, AnimRes.slide_out);

            this.authState = ((AuthStateUtils.AuthStateHost) activity).getAuthState();

            screenTracker = ((ScreenTracker.InterstitialScreen) activity).getScreenTracker();
            notificationsHelper = ((NotificationsHelper.HasNotificationsHelper) activity).getNotificationsHelper();
        }

        unsolvedLayout = view.findViewById(IdRes.unsolved_layout);
        solvedLayout = view.findViewById(IdRes.solved_layout);

        leftLayout = view.findViewById(IdRes.left_layout);
        rightLayout = view.findViewById(IdRes.right_layout);
        headerView = view.findViewById(IdRes.header);
        logoImage = view.findViewById(IdRes.logo_image);
        questionContainer = view.findViewById(IdRes.question_container);
        ribbonView = view.findViewById(IdRes.ribbon);

        ratingImage = view.findViewById(IdRes.rating_image);
        answersRecycler = view.findViewById(IdRes.answers_recycler);
        imageCreditsButton = view.findViewById(IdRes.image_credits_button);

        questionImageText = view.findViewById(IdRes.question_image_text);
        questionText = view.findViewById(IdRes.question_text);
        answerView = view.findViewById(IdRes.answer_view);
        categoryText = view.findViewById(IdRes.category_text);
        watchVideoButton = view.findViewById(IdRes.watch_video_button);
        watchVideoText = view.findViewById(IdRes.free_hint_label);
        percentileText = view.findViewById(IdRes.percentile_text);
        rankText = view.findViewById(IdRes.rank_text);

        nextHintText = view.findViewById(IdRes.next_hint_button);
        hintNextText = view.findViewById(IdRes.hint_next_text);
        revealText = view.findViewById(IdRes.reveal_button);
        hintText = view.findViewById(IdRes.hint_text);

        clue1Button = view.findViewById(IdRes.clue1_button);
        clue2Button = view.findViewById(IdRes.clue2_button);

        facebookShareButton = view.findViewById(IdRes.facebook_share_button);
        twitterShareButton = view.findViewById(IdRes.twitter_share_button);
        facebookLoginContainer = view.findViewById(IdRes.facebook_login_container);
        facebookLoginButton = view.findViewById(IdRes.facebook_login_button);
        rateUsContainer = view.findViewById(IdRes.rate_us_container);
        rateUsButton = view.findViewById(IdRes.rate_us_button);
        wikiContainer = view.findViewById(IdRes.wiki_container);
        wikiLinkContainer = view.findViewById(IdRes.wiki_link_image);
        wikiText = view.findViewById(IdRes.wiki_text);
        wikiLinkText = view.findViewById(IdRes.wiki_link_text);

        buttonsLayout = view.findViewById(IdRes.like_buttons_layout);
        likeButton = view.findViewById(IdRes.like_button);
        dislikeButton = view.findViewById(IdRes.dislike_button);
        submitButton = view.findViewById(IdRes.submit_button);

        bottomView = view.findViewById(IdRes.bottom_view);
        nextButton = view.findViewById(IdRes.next_button);
        prevButton = view.findViewById(IdRes.prev_button);

        CrashLog.log(TAG, "init called after");
    }

    /**
     * Computes a height for each multiple-choice row so four rows fit the answers area. Returns -1
     * if a needed view is missing, and may clear bannerVisible as a side effect.
     */
    public int getAnswerOptionHeight() {
        if (unsolvedLayout == null || bottomView == null || answersRecycler == null) {
            return -1;
        }

        // The casts need these exact parent layout types; the answers list must sit in a
        // RelativeLayout.
        LinearLayout.LayoutParams answerParams = (LinearLayout.LayoutParams) unsolvedLayout.getLayoutParams();
        RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
        RelativeLayout answersContainer = (RelativeLayout) answersRecycler.getParent();
        RelativeLayout.LayoutParams recyclerParams =
                (RelativeLayout.LayoutParams) answersContainer.getLayoutParams();

        Config.getScreenHeight();

        int barHeight = (int) ResourceUtils.getDimension(DimenRes.top_navigation_height);
        int adHeight = Config.banner_ad_enabled_v2 ? (int) ResourceUtils.getDimension(DimenRes.banner_ad_height) : 0;
        int navBarHeight = (int) ResourceUtils.getDimension(DimenRes.bottom_navigation_height);
        int navPadding = (int) ResourceUtils.getDimension(DimenRes.bottom_nav_extra_padding);
        int verticalSpace = bottomParams.topMargin + recyclerParams.topMargin
                + navPadding * 4; // 4 padding added for recyclerView
        // Example: screen 2000, bar 150, banner 150, weight 50 (0.5), bottom nav 100, margins 20
        // and 20, nav padding 10 give verticalSpace 20 + 20 + 40 = 80 and available (1700 × 0.5 −
        // 100) − 80 = 670 px, so 167 px per row.
        float parentWeightPercent = answerParams.weight / 100;
        int availableSpace =
                (int) (
                        ((Config.getScreenHeight() - barHeight - adHeight)
                        * parentWeightPercent
                        - navBarHeight)
                        - verticalSpace

                );
        int maxOptionHeight = availableSpace / 4;
        int optionSize = (int) ResourceUtils.getDimension(DimenRes.mc_option_size);

        if (optionSize > maxOptionHeight) {
            // disable banner since the options won't fit
            bannerVisible = false;

            // try to get a larger button size by taking the value of the height of the banner ad
            availableSpace  =
                    (int)(availableSpace
                            + (parentWeightPercent * adHeight)
                    ) / 4;

            // The banner's weighted height is added back before dividing; in the example (670 +
            // 0.5 × 150) / 4 = 186, so an option larger than 186 is capped to 186.
            if (optionSize > availableSpace) {
                optionSize = availableSpace;
            }
        }

        return optionSize;
    }

    /**
     * The logo fragment's parent when it is a PackTabsFragment, else null; banner, progress text
     * and rewarded video depend on it.
     */
    public PackTabsFragment getPackTabs() {
        if (getParentFragment() instanceof PackTabsFragment) {
            return (PackTabsFragment) getParentFragment();
        }
        return null;
    }

    /**
     * Creates a tutorial only when the page sits inside a parent fragment.
     */
    protected void initTutorial() {
        // check tutorial
        Fragment fragment = getParentFragment();
        if (fragment != null) {
            tutorialHelper = new TutorialHelper(logoFragment, "tutorial", this);
            // Any solved logo disables the tutorial; a user with none gets screen interactions
            // disabled instead.
            if (User.getInstance().getSpStats().getLogosSolved() > 0) {
                tutorialHelper.disableTutorial();
            } else {
                tutorialHelper.disableScreenInteractions();
            }
        }
    }


    /**
     * Multiple choice judges solved by the fragment's current attempt, false when there is none;
     * keyboard mode uses the logo's own state.
     */
    protected boolean isSolved() {
        if (Config.multiple_choice_mode && logoFragment != null) {
            CurrentAttempt attempt = logoFragment.getCurrentAttempt();
            if (attempt != null) {
                return attempt.isLogoSolved(logo.getLid());
            }
            return false;
        }
        return logo.isSolved();
    }

    /**
     * Slides the like/dislike bar in and wires its buttons; the tags set here are what
     * onLikeDislikeClicked compares.
     */
    public void setupLikeButtons() {
        if (buttonsLayout != null) {
            buttonsLayout.startAnimation(slideInAnimation);
            buttonsLayout.setVisibility(View.VISIBLE);
        }

        if (likeButton != null) {
            likeButton.setTag("like_button");
            likeButton.setOnClickListener(this::onLikeDislikeClicked);
        }

        if (dislikeButton != null) {
            dislikeButton.setTag("dislike_button");
            dislikeButton.setOnClickListener(this::onLikeDislikeClicked);
        }

        // Submit completes the logo without storing a choice, under the same clickLocked guard.
        if (submitButton != null) {
            submitButton.setOnClickListener(v -> {
                if (clickLocked) return;
                clickLocked = true;
                completeLogo();
            });
        }
    }

    public boolean hasParentFragment() {
        return getPackTabs() != null;
    }

    public FragmentManager getFragmentManager() {
        return logoFragment.getFragmentManager();
    }

    public ImageView getLogoImage() {
        return logoImage;
    }

    /**
     * Returns true only if an enabled tutorial was disabled and dismissed here.
     */
    public boolean dismissTutorial() {
        if (tutorialHelper != null && tutorialHelper.isEnabled()) {
            tutorialHelper.disableTutorial();
            tutorialHelper.dismiss();
            return true;
        }
        return false;
    }

    public Fragment getParentFragment() {
        return logoFragment.getParentFragment();
    }

    /**
     * Picks the used or unused background for clue 1 or 2; skipped unless both clue buttons exist.
     */
    private void updateClueBackground(int clueNumber) {
        if (clue1Button != null && clue2Button != null) {
            if (clueNumber == 1) {
                if (hints.isClue1Used()) {
                    clue1Button.setBackgroundResource(DrawableRes.clue1_bg_used);
                } else {
                    clue1Button.setBackgroundResource(DrawableRes.clue1_bg);
                }
            } else if (clueNumber == 2) {
                if (hints.isClue2Used()) {
                    clue2Button.setBackgroundResource(DrawableRes.clue2_bg_used);
                } else {
                    clue2Button.setBackgroundResource(DrawableRes.clue2_bg);
                }
            }
        }
    }
    /**
     * Makes the like and dislike buttons optionSize squares and the submit button full width at
     * optionSize height, with multiple-choice padding around the bar.
     */
    protected void setAnswerButtonSize(int optionSize) {
        int buttonPadding = (int) ResourceUtils.getDimension(DimenRes.mc_button_padding);
        int sidePadding = (int) ResourceUtils.getDimension(DimenRes.mc_sides_padding);
        buttonsLayout.setPadding(sidePadding, buttonPadding, sidePadding, buttonPadding);
        LinearLayout.LayoutParams likeParams = (LinearLayout.LayoutParams) likeButton.getLayoutParams();
        likeParams.width = optionSize;
        likeParams.height = optionSize;
        likeButton.setLayoutParams(likeParams);
        LinearLayout.LayoutParams dislikeParams = (LinearLayout.LayoutParams) dislikeButton.getLayoutParams();
        dislikeParams.width = optionSize;
        dislikeParams.height = optionSize;
        dislikeButton.setLayoutParams(dislikeParams);
        LinearLayout.LayoutParams submitParams = (LinearLayout.LayoutParams) submitButton.getLayoutParams();
        submitParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        submitParams.height = optionSize;
        submitButton.setLayoutParams(submitParams);
    }

    /**
     * Spends clue 1 or 2 if a hint session exists, refreshes that clue's background and shows its
     * text. The use count is raised for any number once hints exist; the clue click handlers skip
     * the confirmation dialog once that count reaches 2.
     */
    public void useClue(int clueNumber) {
        if (hints == null) {
            return;
        }
        if (clueNumber == 1) {
            CompositeDisposable session = getHintsSession();
            if (session != null) {
                hints.useClue1();
            }
            updateClueBackground(1);
            AchievementDialogs.showClue(getFragmentManager(), clueNumber, hints.getClue1());
        } else if (clueNumber == 2) {
            CompositeDisposable session = getHintsSession();
            if (session != null) {
                hints.useClue2();
            }

            updateClueBackground(2);
            AchievementDialogs.showClue(getFragmentManager(), clueNumber, hints.getClue2());
        }
        // Count the clues used
        int clueUsedCount = Game.pref.getInt("clues_used_count", 0);
        // apply writes to disk in the background but updates the in-memory value at once, so the
        // next getInt already sees the new count.
        Game.pref_editor.putInt("clues_used_count", clueUsedCount + 1);
        Game.pref_editor.apply();
        Config.setAchievementsChanged(true);
    }

    public FragmentManager getChildFragmentManager() {
        return logoFragment.getChildFragmentManager();
    }

    /**
     * Implemented by callers that need to know when the logo image is on screen.
     */
    public interface ImageLoadCallback {
        void onImageLoaded();
    }

    /**
     * Locks swiping, slides the like/dislike bar out, then completes the logo.
     */
    public void completeLogo() {
        logoFragment.setSwipeLocked(true); // locks
        buttonsLayout.startAnimation(slideOutAnimation);
        // Waiting for the slide-out's duration lets the animation finish before the bar is hidden
        // and completePack moves on.
        handler.postDelayed(() -> {
            if (buttonsLayout != null) {
                buttonsLayout.setVisibility(View.GONE);
            }
            completePack();
        }, slideOutAnimation.getDuration());
    }

    /**
     * Target for the current step: the correct option's row in multiple choice, or the keyboard
     * key for the 1-based current step.
     */
    @Override
    public View getTutorialView(TutorialHelper helper) {
        if (Config.multiple_choice_mode) {
            return answersRecycler.getLayoutManager()
                .findViewByPosition(answersAdapter.getCorrectPosition());
        } else {
            KeyboardKey key = keyboardHelper.getKey(helper.getCurrentStep() - 1);
            return key.getView();
        }
    }

    /**
     * Handles a submitted answer part; returns at once if the logo is already solved.
     */
    @Override
    public void onAnswerSubmitted(String answerPart) {
        boolean answered = isSolved();
        if (answered) {
            return;
        }

        // Hints are created here if the page never built them, because processAnswer needs them.
        if (hints == null) {
            hints = createHints(logo);
        }

        // A correct answer shows the solved dialog, reloads the image as the answer image, syncs
        // when enabled, plays the sound, marks achievements as changed and logs analytics; a wrong
        // one plays the wrong sound and shakes the image.
        if (Game.answers.processAnswer(logo, pack, hints, answerPart, logoFragment.getCurrentAttempt())) {
            showSolvedDialog();
            loadLogoImage();

            if (AuthStateUtils.isSyncEnabled()) {
                CloudSync.sync(activity);
            }

            playCorrectSound();

            Config.setAchievementsChanged(true);
            logAnalyticsEvents();
            Analytics.logEvent(activity, "logo_solve");
        } else {
            playWrongSound();
        }
    }

    /**
     * Binds a logo to this recycled holder. The logo, position and pack are set first because
     * resetViews and the steps after it read them.
     */
    public void bindLogo(Logo logo, int position) {
        CrashLog.log(TAG, "onBindView called before");
        Logger.debug("TestBackStack", "LogoViewHolder onBindView " + position);

        // Without an activity the bind is abandoned after logging, and the holder keeps its
        // previous logo.
        if (activity == null) {
            FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("LogoViewHolder onBindView Activity is null!"));
            return;
        }

        this.logo = logo;
        this.position = position;
        this.pack = Game.packs.getPack(logo.getPid());

        // Multiple choice clears the logo's answered flag on every bind, so a replay starts fresh.
        if (Config.multiple_choice_mode) {
            logo.setAnswered(false);
        }

        resetViews();

        // The new disposable container and the auth listener pair with their release in onUnbind.
        disposables = new CompositeDisposable();

        if (authState != null) {
            authState.addListener(this);
        }

        logoImage.setContentDescription(ResourceUtils
            .getString(StringRes.logo_image_description)
            .replace("[object]", ResourceUtils.getString(StringRes.lower_video_game_two)));
        if (watchVideoText != null) {
            watchVideoText.setVisibility(View.GONE);
        }

        hideHintViews();
        startBlinkAnimation();
        updateQuestionView();

        loadLogoImage();
        updateImageCredits();

        setCategoryText();
        updateRatingView();

        // Only keyboard mode shows a solved logo's answer page at bind; multiple choice builds its
        // answer list below.
        if (isSolved() && !Config.multiple_choice_mode) {
            showSolved(false);
        }

        showReminderToast();

        if (Config.multiple_choice_mode) {
            mcAnswerOptionHeight = getAnswerOptionHeight();
            // Without a usable height neither the answer list nor the tutorial is set up for this
            // bind.
            if (mcAnswerOptionHeight == -1) {
                Logger.error(TAG, "mcAnswerOptionHeight invalid");
                return;
            }

            setupAnswersRecycler(mcAnswerOptionHeight);

        } else {
            updateNavButtons();
        }


        // Runs last so the tutorial sees the finished layout for this logo.
        initTutorial();

        CrashLog.log(TAG, "onBindView called after");
    }

    /**
     * Shows a rewarded video worth hints_per_video hints, or re-initialises ads when the provider
     * has no manager.
     */
    @Override
    public void onRewardedVideoRequested() {
        if (activity instanceof AdManager.AdManagerProvider) {
            AdManager ads = ((AdManager.AdManagerProvider) activity).getAdManager();
            if (ads != null) {
                ads.showRewardedVideo(Config.hints_per_video,
                        "watch_video_logo_item",
                        this);
            } else {
                this.onRewardedVideoUnavailable();
            }
        }
        // Independently of the request, after 1.5 s the button is hidden and the availability
        // check runs again, showing it once more if another ad is ready.
        new CountDownTimer(1500, 1000) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                if (watchVideoButton != null) {
                    watchVideoButton.setVisibility(View.GONE);
                }
                updateRewardedVideoHint();
            }
        }.start();
    }

    /**
     * Fits the image to the large logo aspect ratio: height first, width from the ratio, and if
     * that is too wide, width is capped and height recomputed. Example: large size 400×300 (ratio
     * 1.33), limits 750×600: width 800 exceeds 750, so 750 wide and 300 / 400 × 750 = 562 high.
     */
    private void setImageSize(RelativeLayout.LayoutParams imageParams, int maxImageWidth, int maxImageHeight) {
        imageParams.height = maxImageHeight;

        Point largeImageSize = Config.logo_image_size_large;
        float aspectRatio = (float)largeImageSize.x / (float)largeImageSize.y;
        imageParams.width = (int) (aspectRatio * maxImageHeight);
        if (imageParams.width > maxImageWidth) {
            imageParams.width = maxImageWidth;
            imageParams.height = (int) ((float) largeImageSize.y / largeImageSize.x * maxImageWidth);
        }

        logoImage.setLayoutParams(imageParams);
    }

    /**
     * A login state change rechecks the Facebook prompt.
     */
    @Override
    public void onSessionChanged(AuthStateUtils instance) {
        updateFacebookLoginView();
    }

    /**
     * Handles a multiple-choice pick. Swiping locks and an advance is scheduled only when
     * like/dislike is off.
     */
    @Override
    public void onAnswerGiven(String answer) {
        if (!Config.like_and_dislike_enabled) {
            logoFragment.setSwipeLocked(true); // lock swipe
        }
        // Marks the logo answered so the next-hint and reveal buttons ignore further taps.
        logo.setAnswered(true);
        dismissTutorial();

        if (hints == null) {
            hints = createHints(logo);
        }

        // A correct pick marks the option, loads the answer image and waits mcCorrectWait; a wrong
        // pick marks that option and waits mcIncorrectWait.
        if (Game.answers.processAnswer(logo, pack, hints, answer, logoFragment.getCurrentAttempt())) {
            answersAdapter.markCorrect();
            loadLogoImage();
            if (!Config.like_and_dislike_enabled) {
                long wait = mcCorrectWait;
                scheduleAdvance(wait);
                Logger.debug(TAG, "Correct Answer WaitTime: " + wait);
            }
            playCorrectSound();
            Config.setAchievementsChanged(true);
            Analytics.logEvent(activity, "logo_solve");
        } else {
            answersAdapter.markIncorrect(answer);
            if (!Config.like_and_dislike_enabled) {
                long wait = mcIncorrectWait;
                scheduleAdvance(wait);
                Logger.debug(TAG, "Incorrect Answer WaitTime: " + wait);
            }
            playWrongSound();
        }
        // Analytics and sync run for right and wrong picks alike.
        logAnalyticsEvents();

        if (AuthStateUtils.isSyncEnabled()) {
            CloudSync.sync(activity);
        }
    }

    @Override
    public void onHintRevealed(String result) {
        // ignore
    }

    /**
     * Multiple choice builds hints from the current attempt, or with 0 and 0 when there is none;
     * keyboard mode uses the logo's saved hints and clues from KBGameData.
     */
    public LogoHints createHints(Logo logo) {
        if (Config.multiple_choice_mode) {
            if (logoFragment.getCurrentAttempt() != null) {
                return new LogoHints(logo, logoFragment.getCurrentAttempt());
            }
            return new LogoHints(logo, 0, 0);
        } else {
            return new LogoSingleHints(logo, KBGameData.getLogoHints(logo), KBGameData.getLogoClues(logo));
        }
    }

    /**
     * With like/dislike on: when the bar is hidden (isVisible false) and options were shrunk below
     * the standard size, the bar's buttons are shrunk to match; then the bar is shown and wired.
     */
    @Override
    public void onLikeDislikeToggle(boolean isVisible) {
        if (Config.like_and_dislike_enabled) {
            if (!isVisible && mcAnswerOptionHeight < (int) ResourceUtils.getDimension(DimenRes.mc_option_size)) {
                setAnswerButtonSize(mcAnswerOptionHeight);
            }
            setupLikeButtons();
        }
    }


    /**
     * After wait ms, multiple choice completes the logo or pack; keyboard mode goes to the next
     * page, shows this page's solved state and flushes queued achievements. An interstitial may
     * follow either way, and onUnbind cancels the task if the holder is unbound first.
     */
    public void scheduleAdvance(long wait) {
        handler.postDelayed(() -> {
            if (Config.multiple_choice_mode) {
                completePack();
            } else {
                logoFragment.showNext();
                showSolvedState();

                AchievementDetector.flushQueue(activity);
            }

            showInterstitialAd();
        }, wait);
    }

    /**
     * Points the tutorial overlay at its target, a rectangle around the correct option's row in
     * multiple choice or a circle on the current step's key.
     */
    @Override
    public void onTutorialReady(TutorialHelper helper) {
        // add the keyboard key for tutorial
        if (Config.multiple_choice_mode) {
            View view = answersRecycler.getLayoutManager()
                    .findViewByPosition(answersAdapter.getCorrectPosition());

            // The row exists only if it is laid out; otherwise the tutorial is disabled and
            // dismissed rather than pointing at nothing.
            if (view != null) {
                tourguide.tourguide.TourGuide overlay = helper.getOverlay();
                overlay.motionType(tourguide.tourguide.TourGuide.MotionType.ClickOnly);

                tourguide.tourguide.Pointer pointer = new tourguide.tourguide.Pointer();
                int diameter = (int) ResourceUtils.getDimension(DimenRes.tutorial_hole_size);
                pointer.setSize(diameter, diameter);
                pointer.setRelativeCenter(.7f, .7f);
                overlay.setPointer(pointer);

                tourguide.tourguide.Overlay shape = new tourguide.tourguide.Overlay();
                shape.setStyle(tourguide.tourguide.Overlay.Style.Rectangle);
                overlay.setOverlay(shape);

                overlay.playOn(view);
            } else {
                // couldn't find view
                helper.disableTutorial();
                helper.dismiss();
            }
        } else {
            KeyboardKey key = keyboardHelper.getKey(helper.getCurrentStep() - 1);
            tourguide.tourguide.TourGuide overlay = helper.getOverlay();
            overlay.motionType(tourguide.tourguide.TourGuide.MotionType.ClickOnly);

            tourguide.tourguide.Pointer pointer = new tourguide.tourguide.Pointer();
            int diameter = (int) ResourceUtils.getDimension(DimenRes.tutorial_hole_size);
            pointer.setSize(diameter, diameter);
            pointer.setRelativeCenter(.7f, .7f);
            overlay.setPointer(pointer);

            tourguide.tourguide.Overlay shape = new tourguide.tourguide.Overlay();
            shape.setStyle(tourguide.tourguide.Overlay.Style.Circle);
            overlay.setOverlay(shape);

            overlay.playOn(key.getView());

            // Swiping stays off while the keyboard tutorial runs and comes back after its last
            // step.
            logoFragment.setSwipeEnabled(false);

            // Replaces the key's click listener; each tap advances one step until getMaxSteps,
            // then ends the tutorial.
            key.setOnClickListener((view) -> {
                if (helper.getCurrentStep() < helper.getMaxSteps()) {
                    helper.nextStep();
                } else {
                    helper.disableTutorial();
                    helper.dismiss();
                    logoFragment.setSwipeEnabled(true);
                }
            });
        }
    }

    /**
     * Only a backward failure ends the tutorial; a forward one leaves it running.
     */
    @Override
    public void onTutorialFailed(TutorialHelper helper, boolean forwards) {
        if (!forwards) {
            helper.disableTutorial();
            helper.dismiss();
        }
    }

    /**
     * Leading-margin span that indents the first lineCount lines of a paragraph by margin pixels;
     * the wiki text uses two lines.
     */
    static class IndentSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
        private int margin;
        private int lineCount;

        IndentSpan(int lineCount, int margin) {
            this.margin = margin;
            this.lineCount = lineCount;
        }

        @Override
        public int getLeadingMargin(boolean first) {
            return first ? margin:0;
        }

        @Override
        public int getLeadingMarginLineCount() {
            return lineCount;
        }

        /**
         * Draws nothing; the span only reserves space.
         */
        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {

        }
    }

    /**
     * Reveals the hint, clue and share buttons with a scale-in; hints must be set before calling.
     */
    protected void showHintButtons(int offset) {
        int animOffset = 0;

        // The FragmentLogoViewHolder subclass skips this pair; otherwise next-hint shows while
        // more hints remain and reveal shows after that.
        if (!isFragmentLogo() && revealText != null && nextHintText != null) {
            if (hints.hasMore()) {
                nextHintText.setVisibility(View.VISIBLE);
                animateHintIn(nextHintText, offset + (animOffset++ * 0));
            } else {
                revealText.setVisibility(View.VISIBLE);
                animateHintIn(revealText, offset + (animOffset++ * 0));
            }
        }

        // Each clue button appears only when the hints offer that clue and the button exists.
        if (hints.hasClue1()) {
            if (clue1Button != null) {
                clue1Button.setVisibility(View.VISIBLE);
                animateHintIn(clue1Button, offset + (animOffset++ * 0));
            }
        }

        if (hints.hasClue2()) {
            if (clue2Button != null) {
                clue2Button.setVisibility(View.VISIBLE);
                animateHintIn(clue2Button, offset + (animOffset++ * 0));
            }
        }

        // Both share buttons appear together only when both exist in the layout.
        if (facebookShareButton != null && twitterShareButton != null) {
            facebookShareButton.setVisibility(View.VISIBLE);
            animateHintIn(facebookShareButton, offset + (animOffset++ * 0));
            twitterShareButton.setVisibility(View.VISIBLE);
            animateHintIn(twitterShareButton, offset + (animOffset++ * 0));
        }
    }

    /**
     * Scales the view from nothing to full size around its centre over 400 ms, starting after
     * delay ms. At the end the animation is cleared and the scale set back to 1, so the view stays
     * at normal size.
     */
    private void animateHintIn(final View view, int delay) {
        ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(400);
        anim.setFillAfter(true);
        anim.setFillBefore(true);
        anim.setFillEnabled(true);
        anim.setStartOffset(delay);
        anim.setAnimationListener(new AnimationListenerBase() {
            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                view.setScaleX(1f);
                view.setScaleY(1f);
            }
        });
        view.startAnimation(anim);
    }

    /**
     * Asks for a rating only when nothing else competes for the screen.
     */
    private void maybeRequestRateUs(AdManager ads, boolean shown) {
        // check conditions
        int secondsPassed = ads.getSecondsSinceInterstitial();
        boolean timePassedAfterInterstitialShown = (secondsPassed > Config.interstitial_ad_interval / 2);

        Logger.debug("RateUsHelper : timePassedAfterInterstitialShown" , "" +   timePassedAfterInterstitialShown);
        Logger.debug("RateUsHelper : interstitial_ad_show" , shown + "");
        Logger.debug("RateUsHelper : timePassedAfterInterstitialShown" , "" +   timePassedAfterInterstitialShown);
        Logger.debug("RateUsHelper : getInterstitialShowCount = 0" , (ads.getInterstitialCount() == 0) + "");

        // Needs no queued dialog, no pending achievement, no interstitial shown just now, and
        // either more than half the interstitial interval since the last one or none shown yet.
        // With an interval of 120 s, 61 s since the last interstitial qualifies and 60 s doesn't.
        boolean rateUsAllowed = !QueuedDialog.isShowing()
                && AchievementDetector.pendingQueue.isEmpty()
                && !shown
                && (timePassedAfterInterstitialShown
                    || ads.getInterstitialCount() == 0);

        if (rateUsAllowed) {
            requestRateUs();
        } else {
            Logger.debug(TAG, "Ads won't show. It does not meet conditions");
        }
    }

    /**
     * Stores the listener; null just clears it.
     */
    public void setImageLoadListener(ImageLoadCallback imageLoadListener) {
        this.imageLoadListener = imageLoadListener;
        if (imageLoadListener == null) {
            return;
        }

        // If the logo is solved and the answer image is already in the view, the listener fires at
        // once and is cleared, so in that case it runs only once.
        if (isSolved() && imageUrl != null) {
            if (imageUrl.equals(logo.getAnswerImageUrl()) && logoImage.getDrawable() != null) {
                imageLoadListener.onImageLoaded();
                this.imageLoadListener = null;
            }
        }
    }
}
