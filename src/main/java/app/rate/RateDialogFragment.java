/*
 * Shows a five-star rating dialog and routes the user by the rating they pick. onCreateView reads
 * the config and source from the arguments, binds the views, takes the result and dismiss
 * listeners from the host activity's component, and attaches one shared click listener to all five
 * stars. A star click records the rating, logs it, hides the stars, then goes to the confirm step
 * when the rating meets the configured threshold, or to the feedback prompt otherwise. Each path
 * reports a result code to the result listener and dismisses the dialog, while the close button
 * reports 0 to the dismiss listener.
 */
package app.rate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.R;
import app.rate.RateCallbacks.ResultListener;
import app.util.AppInfo;
import app.util.analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.HashMap;

/*
    This fragment handles the rating process of Rate Us Dialog.
*/

public class RateDialogFragment extends androidx.fragment.app.DialogFragment
{
    // User Options for Animation Speed
    public static int animDuration = 500;
    /**
     * These are static, so every instance shares them; showDelay is the start delay for fadeIn,
     * hideDelay the start delay for fadeOut, and animDuration the length of each fade, all in
     * milliseconds.
     */
    public static int showDelay = 200;
    public static int hideDelay = 100;

    // Result Listeners
    private ResultListener resultListener;
    /**
     * Both are read from the host activity's component in onCreateView and stay null when there is
     * no activity; every call site checks for null before use.
     */
    private ResultListener dismissListener;

    // Internal stuff
    private Handler handler;
    /**
     * Filled from the "data" argument; the star listener, showConfirmStep and showFeedbackPrompt
     * read its fields directly.
     */
    private RateDialogConfig data = null;

    // User Data
    int rating = 0;
    /**
     * Set from dialogType in onCreateView and only sent with the rate event; it stays empty when
     * there is no config.
     */
    private String mode = "";
    private String source = "";
    /**
     * Set by the first star click so that later clicks on any star are ignored.
     */
    private boolean ratingSubmitted;

    // View Objects
    LinearLayout starsContainer;
    TextView titleText;
    TextView subtitleText;
    TextView messageText;
    TextView actionButton;

    // Internal Stuff
    private int layoutRes = 0;

    /**
     * A layoutRes of 0 means unset and falls back to the default rate dialog layout.
     */
    public int getLayoutRes()
    {
        if(layoutRes == 0)
            return R.layout.rate_dialog;
        return layoutRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Created here so the delayed close in showFeedbackPrompt can be posted, and later cleared
        // in onDestroyView.
        handler = new Handler();

        if(getArguments() != null)
        {
            // These keys match the ones newInstance writes.
            data = (RateDialogConfig)getArguments().getSerializable("data");
            source = getArguments().getString("source");
        }

        // Get Views
        View view = inflater.inflate(getLayoutRes(),container, true);
        starsContainer = view.findViewById(R.id.stars_container);
        titleText = view.findViewById(R.id.title);
        subtitleText = view.findViewById(R.id.subtitle);
        messageText = view.findViewById(R.id.message_text);
        actionButton = view.findViewById(R.id.action_button);

        // Set Rating Elements Visibility
        actionButton.setVisibility(View.GONE);

        // Get ResultListeners
        if(getActivity() != null)
        {
            resultListener = ((AppComponent.AppHost)getActivity()).getAppComponent().resultListener;
            dismissListener = ((AppComponent.AppHost)getActivity()).getAppComponent().dismissListener;
        }

        // Set Texts
        String appName = getContext() != null ? AppInfo.getAppName(getContext()) : "";
        // The rate_title string may contain an [app_name] placeholder, which is replaced by the
        // app's name, or by an empty string when there is no context.
        titleText.setText(getResources().getString(R.string.rate_title).replace("[app_name]",appName));
        subtitleText.setText(data.subtitle);


        // Get Stars
        final ArrayList<ImageView> imageViews = new ArrayList<>();
        // Order matters: highlightStars turns a star's list index into the rating, so star1 gives
        // 1 and star5 gives 5.
        imageViews.add(view.findViewById(R.id.star1));
        imageViews.add(view.findViewById(R.id.star2));
        imageViews.add(view.findViewById(R.id.star3));
        imageViews.add(view.findViewById(R.id.star4));
        imageViews.add(view.findViewById(R.id.star5));

        // Determine mode
        if(data!=null)
        {
            // Any dialogType other than 1 or 2 is logged as "stars".
            if(data.dialogType == 1)
            {
                mode = "step_1";
            }
            else if(data.dialogType == 2)
            {
                mode = "step_2";
            }
            else
            {
                mode = "stars";
            }
        }

        // Handle Star Clicks
        View.OnClickListener starClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // One listener serves all five stars, so this flag blocks a second rating from any
                // of them.
                if(ratingSubmitted) return;
                ratingSubmitted = true;

                // This must run before sendRateEvent and the threshold check, because both read
                // the rating it sets.
                highlightStars(v,imageViews);
                sendRateEvent();

                fadeOut(starsContainer);
                starsContainer.setVisibility(View.GONE);

                // For example, with positiveThreshold 4, a rating of 4 or 5 goes to the confirm
                // step and 1 to 3 go to the feedback prompt.
                if(rating >= data.positiveThreshold)
                {
                    showConfirmStep();
                }
                else
                {
                    showFeedbackPrompt();
                }
            }
        };

        // Set Click Listeners
        for(ImageView imageView : imageViews)
        {
            imageView.setOnClickListener(starClick);
        }

        // Set Close click
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing reports 0 only to the dismiss listener, not to the result listener;
                // allowing state loss lets the dialog close even after the activity has saved its
                // state.
                if(dismissListener != null) dismissListener.onResult(0);
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Modify the style of the Dialog
        setStyle(STYLE_NO_FRAME,R.style.rate_dialog);

        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Transparent window background
        if(dialog.getWindow() != null)
        {
            // With the dim flag and the window background removed, only the inflated layout shows
            // over the activity.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Make Dialog non-cancelable
        dialog.setCanceledOnTouchOutside(false);
        // With both set, neither an outside touch nor back closes the dialog; it ends only through
        // the close button or one of the rating flows.
        setCancelable(false);

        return dialog;
    }

    void showConfirmStep()
    {
        // When confirmation is disabled, 24 is reported at once and the dialog closes without
        // showing the button; otherwise 24 is sent only when the button is tapped.
        if(data.confirmEnabled)
        {
            // Show Confirm UI
            subtitleText.setText(data.confirmMessage);
            actionButton.setText(data.confirmButtonText);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    logEvent("rate_us_dialog_confirm");
                    if(resultListener != null) resultListener.onResult(24);
                    dismissAllowingStateLoss();
                }
            });
        }
        else
        {
            // Report result and close
            if(resultListener != null) resultListener.onResult(24);
            dismissAllowingStateLoss();
        }
    }

    void showFeedbackPrompt()
    {
        // When feedback is enabled, 25 is reported as soon as the prompt appears, before any tap;
        // when it is disabled, 25 is reported only by the delayed close.
        if(data.feedbackEnabled)
        {
            // Show Feedback Message
            messageText.setText(data.feedbackMessage);
            fadeOut(subtitleText);
            fadeIn(messageText);

            // Show feedback CTA button
            actionButton.setBackgroundColor(Color.TRANSPARENT);
            actionButton.setTextColor(getResources().getColor(R.color.rate_feedback_text));
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(data.feedbackButtonText);

            // Report Low Rating
            if(resultListener != null) resultListener.onResult(25);

            // Set CTA button Click
            actionButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    logEvent("rate_us_dialog_feedback");
                    // Opens a mail app addressed to the configured feedback email, with a subject
                    // built from the app name. If starting it throws, an alert is shown instead,
                    // and the dialog closes in either case.
                    Intent Email = new Intent(Intent.ACTION_SENDTO);
                    Email.setType("message/rfc822");
                    Email.setData(Uri.parse("mailto:"+data.feedbackEmail));
                    Email.putExtra(Intent.EXTRA_SUBJECT,"Contact: "+ AppInfo.getAppName(getActivity()));
                    try
                    {
                        getActivity().startActivity(Email);
                    }
                    catch(Exception e)
                    {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Mail Error")
                                .setMessage("Cannot send email, please contact us through Google Play!")
                                .setPositiveButton("Close",null)
                                .show();
                    }
                    dismissAllowingStateLoss();
                }
            });
        }
        else
        {
            // Show message, then close dialog
            messageText.setText(getResources().getString(R.string.rate_thanks));
            fadeOut(subtitleText);
            fadeIn(messageText);
            // Close Dialog
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs 3200 ms later on the field handler, so onDestroyView drops it.
                    if(resultListener != null) resultListener.onResult(25);
                    dismissAllowingStateLoss();
                }
            },3200);
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // A null token clears every pending post; the null check covers a view that was never
        // created.
        if(handler != null) handler.removeCallbacksAndMessages(null);
    }

    private void sendRateEvent()
    {
        // The event is skipped silently when the activity is not an AppHost or has no component or
        // tracker.
        if(!(getActivity() instanceof AppComponent.AppHost)) return;
        AppComponent component = ((AppComponent.AppHost)getActivity()).getAppComponent();

        if(component==null) return;
        AnalyticsTracker at = component.getTracker();
        if(at==null) return;

        // The anonymous HashMap subclass fills the parameters in its initializer; stars is sent as
        // a string, for example "3".
        at.logEvent("rate_us_dialog_rate", new HashMap<String, Object>(){{
            put("stars", ""+rating);
            put("mode", mode);
            put("source", source);
        }});
    }

    private void logEvent(String event)
    {
        // Uses the same guards as sendRateEvent, but logs only the event name, with no parameters.
        if(!(getActivity() instanceof AppComponent.AppHost)) return;
        AppComponent component = ((AppComponent.AppHost)getActivity()).getAppComponent();
        if(component==null) return;
        AnalyticsTracker at = component.getTracker();
        if(at==null) return;
        at.logEvent(event);
    }

    /**
     * Fills the stars from the first up to the clicked one, leaves the rest unchanged, then fades
     * out every star. Clicking the third star fills stars 1 to 3 and sets rating 3; a view not in
     * the list fills all five and leaves rating 0.
     */
    private void highlightStars(View starClick, ArrayList<ImageView> imageViews)
    {
        boolean ratingFound = false;
        rating = 0;
        for(int i=0;i< imageViews.size();i++)
        {
            ImageView imageView = imageViews.get(i);

            if(!ratingFound)
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.star_filled));
                if(starClick == imageView)
                {
                    ratingFound = true;
                    rating = i+1;
                }
            }
            fadeOut(imageView);
        }
    }

    /**
     * Both fades animate only alpha, so the view keeps its space in the layout until its
     * visibility changes.
     */
    void fadeOut(View view)
    {
        view.animate().alpha(0).setDuration(animDuration).setStartDelay(hideDelay).start();
    }

    void fadeIn(View view)
    {
        view.animate().alpha(1).setDuration(animDuration).setStartDelay(showDelay).start();
    }

    /**
     * Writes the config and source under the keys that onCreateView reads back; the config goes in
     * through putSerializable.
     */
    public static RateDialogFragment newInstance(RateDialogConfig config, String source)
    {
        Bundle args = new Bundle();
        args.putSerializable("data",config);
        args.putSerializable("source",source);

        RateDialogFragment fragment = new RateDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
