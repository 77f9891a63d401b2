/*
 * A progress dialog that the user cannot cancel, shown while a pack downloads. newInstance stores
 * the pack's logo count and the starting progress as arguments, and onCreateView copies them into
 * the bar. The DownloadListener callbacks then move the bar and the percent label until
 * onPackReady dismisses the dialog. Every dismissal goes through onDismiss, which checks
 * isDialogGone first.
 */
package com.telvevel.logocore.views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.telvevel.logocore.helpers.PackDownloadHelper.DownloadListener;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

/**
 * Shows pack download progress as a bar counting logos and a rounded percent label.
 */
public class PackDownloadDialog extends BaseDialogFragment implements DownloadListener {
    private ProgressBar progressBar;
    private TextView progressLabel;

    private TextView titleText;

    /**
     * The bar maximum and the starting progress are read from the arguments in onCreateView. Both
     * stay 0 if no arguments were set.
     */
    int maxLogos = 0;
    int currentProgress = 0;

    /**
     * A re-created dialog reads these same arguments, so its bar restarts at the progress given
     * here rather than at the latest one reported.
     */
    public static PackDownloadDialog newInstance(int packLogoCount, int progress) {
        Bundle args = new Bundle();
        args.putInt("pack_logo_count", packLogoCount);
        args.putInt("progress", progress);

        PackDownloadDialog instance = new PackDownloadDialog();
        instance.setArguments(args);

        return instance;
    }

    /**
     * Nothing happens at start; the bar already shows the progress passed to newInstance.
     */
    @Override
    public void onDownloadStart() {

    }

    @Override
    public void onProgress(int progress) {
        // Negative progress values are ignored.
        if (progress < 0) return;

        // Example: progress 30 with maxLogos 120 gives 25.0, shown as "25%".
        double percentage = (float) progress / maxLogos * 100;

        Logger.log("BasicDialog", "Percentage: " + percentage + "\n Progress: " + progress + "\n maxLogo: " + maxLogos);

        // Updates can arrive before onCreateView assigns the views, so both are null-checked.
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }

        if (progressLabel != null) {
            progressLabel.setText(Math.round(percentage) + "%");
        }
    }

    @Override
    public void onPackReady() {
        // Dismiss dialog
        onDismiss();
    }

    public boolean isDialogGone() {
        // True as soon as any one holds: the fragment is being removed, is detached or not added,
        // has no view, or has no activity.
        return isRemoving() || isDetached() || !isAdded() || getView() == null ||
                getActivity() == null ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The back button and outside taps cannot close it. Only onPackReady or onDismiss do.
        setCancelable(false);

        if (getArguments() != null) {
            maxLogos = getArguments().getInt("pack_logo_count");
            currentProgress = getArguments().getInt("progress");
        }

        View root = inflater.inflate(LayoutRes.pack_download_dialog, container, false);
        titleText = root.findViewById(IdRes.dialog_title);
        // The [pack_object] placeholder in the title is filled with the pack_object string
        // resource.
        titleText.setText(ResourceUtils.getString(ResourceIds.pack_download_title).replace("[pack_object]", ResourceUtils.getString(ResourceIds.pack_object)));


        progressLabel = root.findViewById(IdRes.progress_percent);
        progressBar = root.findViewById(IdRes.progress_bar);

        // The bar's max is the pack's logo count, so it takes raw counts rather than percents.
        if (progressBar != null) {
            // setMax runs before setProgress, so a starting progress above the default max is not
            // clamped to it.
            progressBar.setMax(maxLogos);
            progressBar.setProgress(currentProgress);
        }

        return root;
    }

    @Override
    public void onDismiss() {
       // Skips the dismiss when the fragment is already leaving, detached, or has no view or
       // activity. The state-loss variant allows a call after state is saved.
       if (!isDialogGone()) {
           dismissAllowingStateLoss();
       }
    }

    @Override
    public void onStart() {
        // The window size is set after super.onStart has shown the dialog. The width fills the
        // screen and the height follows the content.
        super.onStart();

        // Full-width dialog
        if(getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }
}
