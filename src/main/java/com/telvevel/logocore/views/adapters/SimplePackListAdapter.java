/*
 * Backs a pack list inside a PacksFragment with an ArrayAdapter over the pack list it is given.
 * The constructor reads the type's colour and finds the last answered index once. getView then
 * either returns the more-soon row or fills a recycled PackViewHolder with the image, name, count,
 * percent bar and new badge. It also shows either the lock panel or a click listener that opens
 * the pack through the fragment. isEnabled and getView share the last-position rule, and
 * buildLockedMessage turns a pack's unlock method into HTML text for the lock panel.
 */
package com.telvevel.logocore.views.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.LayoutConfig;
import com.telvevel.logocore.models.types.Pack;
import com.telvevel.logocore.models.viewModels.UserLevelsViewModel;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.utils.views.LTextView;
import com.telvevel.logocore.views.PacksFragment;

import app.resources.DrawableRes;
import app.resources.EventRes;
import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.ResourceIds;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Binds packs to rows. When the more-soon message is on, the last position shows that message row
 * instead of a pack.
 */
public class SimplePackListAdapter extends ArrayAdapter<Pack> {
    private Context context;
    private ArrayList<Pack> packs;
    /**
     * Cast to PacksFragment when a row is tapped, so it must be one.
     */
    private Fragment fragment;
    /**
     * The type whose name fills [type_name] in the answers-or-level unlock message.
     */
    private int packTypeId;
    /**
     * The colour key read once in the constructor and used to pick the row's background drawable.
     */
    private String packColor;
    /**
     * Index of the last answered pack, or -1 when no pack has an answer. Locked packs at or before
     * it are drawn unlocked.
     */
    private int lastAnsweredIndex;

    /**
     * Holds the row's views so a recycled row is not searched again with findViewById; it is
     * stored as the row's tag.
     */
    public static class PackViewHolder {
        public RelativeLayout container;
        public ImageView thumbnail;
        public TextView titleText;
        public TextView countText;
        public View separator;
        public View progressFill;
        public TextView percentText;
        public TextView newBadge;

        // --- Locking ---
        public RelativeLayout lockPanel;
        public TextView unlockedLabel;

        public TextView lockMessage;
    }

    public SimplePackListAdapter(Fragment fragment, ArrayList<Pack> objects, int packTypeId) {
        super(fragment.getActivity(), LayoutRes.pack_list_item, objects);

        this.fragment = fragment;
        this.context = fragment.getActivity();
        this.packs = objects;
        this.packTypeId = packTypeId;

        // Both values are fixed at construction, so packs answered later move lastAnsweredIndex
        // only when a new adapter is built.
        packColor = Game.packTypesViewModel.getColor(packTypeId);
        lastAnsweredIndex = -1;

        // Index of the last pack with at least one answer.
        for (int i = 0; i < objects.size(); i++) {
            // Null entries are skipped. Later matches overwrite earlier ones, so the highest
            // answered index wins.
            if (objects.get(i) != null) {
                // A pack with zero answers does not reset the index, so unanswered packs before a
                // later answered one are covered.
                if (objects.get(i).getAnswersCount() > 0) {
                    lastAnsweredIndex = i;
                }
            }
        }
    }

    @Override
    @NonNull
    public View getView(final int position, View rowView, @NonNull ViewGroup parent) {
        PackViewHolder viewHolder;

        // With the flag on, a list of 5 packs shows packs 0 to 3 and the message row at position
        // 4.
        if (Config.packs_more_soon_message_enabled) {
            // The last position always becomes the more-soon row, so the pack stored at that index
            // is never drawn. isEnabled applies the same check.
            if (position == this.getCount() - 1) {
                // The more-soon row is inflated fresh every time and gets no tag.
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(LayoutRes.pack_list_more_soon_item, parent, false);
                LTextView messageLabel = view.findViewById(IdRes.pack_more_soon_text);
                // Reads the message through the adapter's context and fills [pack_object_plural]
                // with the plural pack noun.
                String message = this.getContext().getResources().getString(ResourceIds.packs_more_soon_message);
                message = message.replace("[pack_object_plural]", ResourceUtils.getString(ResourceIds.pack_object_plural));
                messageLabel.setText(message);

                return view;
            }
        }

        // Recycle viewHolder if possible
        if (rowView != null && rowView.getTag() != null) {
            // A more-soon row has no tag, so it is never reused here; a new pack row is inflated
            // instead.
            viewHolder = (PackViewHolder) rowView.getTag();
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(LayoutRes.pack_list_item, parent, false);

            // Accessibility
            ImageView imageView = rowView.findViewById(IdRes.pack_image);
            // The image description is built once per inflated row, with [pack_object] replaced by
            // the pack noun.
            String contentDescription = ResourceUtils.getString(ResourceIds.pack_image_description).replace("[pack_object]", ResourceUtils.getString(ResourceIds.pack_object));
            imageView.setContentDescription(contentDescription);

            viewHolder = new PackViewHolder();
            viewHolder.container = rowView.findViewById(IdRes.pack_item_container);
            viewHolder.titleText = rowView.findViewById(IdRes.pack_name);
            viewHolder.newBadge = rowView.findViewById(IdRes.pack_new_badge);
            viewHolder.countText = rowView.findViewById(IdRes.pack_count);
            viewHolder.separator = rowView.findViewById(IdRes.pack_separator);
            viewHolder.progressFill = rowView.findViewById(IdRes.pack_progress_fill);
            viewHolder.percentText = rowView.findViewById(IdRes.pack_percent);

            viewHolder.thumbnail = rowView.findViewById(IdRes.pack_image);
            viewHolder.lockPanel = rowView.findViewById(IdRes.pack_lock_panel);
            viewHolder.unlockedLabel = rowView.findViewById(IdRes.pack_unlocked_label);
            viewHolder.lockMessage = rowView.findViewById(IdRes.pack_lock_message);

            rowView.setTag(viewHolder);
        }

        // Bind item
        Pack item = packs.get(position);

        // Image and title are set on every bind, so a reused row shows this position's pack.
        ImageLoader.getInstance().displayImage(item.getImageUrl(), viewHolder.thumbnail);
        viewHolder.titleText.setText(item.getName());

        // Set the pack color.
        if (LayoutConfig.has_pack_color) {
            // Looks up a drawable named "bg_packs_list_item_" plus the pack type's colour.
            // getIdentifier returns 0 when no such drawable exists, which picks the default.
            int resId = context.getResources().getIdentifier("bg_packs_list_item_" + packColor, "drawable", context.getPackageName());
            resId = (resId > 0) ? resId : DrawableRes.bg_packs_list_item_default;
            viewHolder.container.setBackgroundResource(resId);
        }

        // Pack progress
        int numAnswers = item.getAnswersCount();
        // When numLogos is 0 the float division below does not throw; 0 answers give NaN, which
        // casts to a progress of 0.
        int numLogos = item.getLogosCount();

        // The float cast keeps the division from truncating to 0. The result is then truncated, so
        // 7 of 20 gives 35 and 2 of 3 gives 66.
        int progress = (int) (((float) numAnswers / numLogos) * 100);
        // The same truncated value becomes the percent text, e.g. 35%, and the count reads 7/20.
        viewHolder.percentText.setText(progress + "%");
        viewHolder.countText.setText(numAnswers + "/" + numLogos);

        // Width 0 with weight equal to the percent lets the fill's width follow the progress,
        // relative to the weights of its siblings.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                progress
        );
        // New layout params are made on each bind, replacing any left over from a reused row.
        viewHolder.progressFill.setLayoutParams(layoutParams);

        // Uses >= so a pack with more answers than logos still counts as complete.
        if (numAnswers >= numLogos) {
            viewHolder.progressFill.setBackgroundResource(DrawableRes.bg_pack_progress_complete);
        } else {
            viewHolder.progressFill.setBackgroundResource(DrawableRes.bg_pack_progress);
        }

        // New pack badge.
        viewHolder.newBadge.setVisibility(item.hasNewFlag() && (numAnswers == 0) ? View.VISIBLE : View.GONE);

        //........................................................................
        // Unlocking (pack)
        //........................................................................
        // Show lock panel for locked packs placed after the last answered pack
        if (item.isLocked() && position > lastAnsweredIndex) {
            // A locked pack at or before lastAnsweredIndex skips this branch: with packs 0 to 2
            // answered, a locked pack at 1 is drawn open and clickable, while one at 4 shows the
            // panel.
            viewHolder.lockPanel.setVisibility(View.VISIBLE);

            // The message may hold HTML bold tags, hence Html.fromHtml below.
            String lockMessage = buildLockedMessage(item);

            // Long message
            viewHolder.lockMessage.setText(Html.fromHtml(lockMessage));

            // Hide progress.
            viewHolder.unlockedLabel.setVisibility(View.INVISIBLE);
            // INVISIBLE rather than GONE keeps the hidden views' space, so locked and open rows
            // keep the same layout.
            viewHolder.separator.setVisibility(View.INVISIBLE);
            viewHolder.percentText.setVisibility(View.INVISIBLE);

            // A reused row may still hold the click listener from an open bind, but with the
            // container not clickable its own listener does not fire.
            viewHolder.container.setClickable(false);
        } else {
            viewHolder.lockPanel.setVisibility(View.GONE);
            // Every field is reset on both branches because recycled rows keep their last state.
            viewHolder.lockMessage.setText("");

            // Show progress.
            viewHolder.unlockedLabel.setVisibility(View.VISIBLE);
            viewHolder.separator.setVisibility(View.VISIBLE);
            // The listener set next also makes the container clickable again, undoing
            // setClickable(false) from an earlier locked bind of this row.
            viewHolder.percentText.setVisibility(View.VISIBLE);

            // The listener captures this bind's position and item, so it is replaced each time the
            // row is rebound.
            viewHolder.container.setOnClickListener(view -> {
                // Remember selected pack position
                if (Config.pack_list_remember_last_open) {
                    // Stores the row position, not the pack id, as the last opened pack.
                    AppPreferences.setLastPackOpened(position);
                }

                // The event is tracked on every tap, before the pack is opened.
                Analytics.getInstance().track(EventRes.pack_selected);

                // Open the pack.
                PacksFragment packsFragment = (PacksFragment) fragment;
                // The cast needs the fragment passed to the constructor to be a PacksFragment;
                // otherwise the tap throws ClassCastException.
                packsFragment.openPack(item);
            });
        }

        return rowView;
    }

    /**
     * Checks if the item at the given position is enabled.
     * This method is called to determine if the view for that item should be clickable or not.
     *
     * @return False to make the item at said position NOT clickable, or Clicking/Selecting it will
     * not trigger any action.
     */
    @Override
    public boolean isEnabled(int position) {
        // Keeps the more-soon row from being selected. This matches the last-position check in
        // getView.
        if (Config.packs_more_soon_message_enabled) {
            if (position == this.getCount() - 1) {
                return false;
            }
        }

        // Locked pack rows return true here too; getView's lock branch only makes their container
        // unclickable.
        return true;
    }

    /**
     * Returns a message detailing the given pack locking requirement
     *
     * @param pack Pack item
     * @return Static unlock message
     */
    private String buildLockedMessage(Pack pack) {
        // Returned as-is, so an unlock method not listed below yields an empty message.
        String finalMessage = "";

        /*
          UNLOCK METHODS:
          151 = Finish X logos
          153 = Finish X logos with type Y (Easy) & reach level Z (Master)
          152 = Reach level
         */
        switch (pack.getUnlockMethod()) {
            // Each case fills its placeholders with plain String.replace, so a placeholder absent
            // from the template is skipped silently and one present twice is filled everywhere.
            case Pack.UNLOCK_BY_ANSWERS:
                // X more logos ...
                int remainingCount = pack.getUnlockRemainingAnswersCount();
                // Uses the pack's own type id here, while case 153 uses the adapter's packTypeId.
                String placeholder = Game.packTypesViewModel.getNameById(pack.getTid());

                // Picks the singular noun only when exactly one answer remains, e.g. 1 logo, 3
                // logos.
                String objectPlural = context.getResources().getString(remainingCount == 1 ? ResourceIds.logo_noun : ResourceIds.logos_noun);

                String message = context.getString(ResourceIds.unlock_by_answers_message);
                // The count is wrapped in b tags, which Html.fromHtml in getView renders as bold.
                message = message.replace("[remaining_answers]", "<b>" + remainingCount + "</b>");
                // Appending "" turns a null name into the text "null", so replace does not throw.
                message = message.replace("[type_name]", placeholder + "");
                message = message.replace("[logos_noun]", objectPlural + "");

                finalMessage = message;

                break;
            case Pack.UNLOCK_BY_LEVEL:
                // Reach level Master ..
                placeholder = UserLevelsViewModel.getNameById(pack.getUnlockLevel());

                // Only [unlock_level] is replaced in this template.
                message = context.getString(ResourceIds.unlock_by_level_message);
                // The level name from UserLevelsViewModel is bolded the same way as the count.
                message = message.replace("[unlock_level]", "<b>" + placeholder + "</b>");

                finalMessage = message;

                break;
            // Combines both texts: remaining answers, type name and noun as in the answers case,
            // plus the bolded level name.
            case Pack.UNLOCK_BY_ANSWERS_OR_LEVEL:
                // X more logos
                remainingCount = pack.getUnlockRemainingAnswersCount();
                placeholder = Game.packTypesViewModel.getNameById(packTypeId);

                String levelName = UserLevelsViewModel.getNameById(pack.getUnlockLevel());
                objectPlural = context.getResources().getString(remainingCount == 1 ? ResourceIds.logo_noun : ResourceIds.logos_noun);

                message = context.getString(ResourceIds.unlock_by_answers_and_level_message);
                message = message.replace("[remaining_answers]", "<b>" + remainingCount + "</b>");
                message = message.replace("[type_name]", placeholder + "");
                message = message.replace("[logos_noun]", objectPlural + "");
                message = message.replace("[unlock_level]", "<b>" + levelName + "</b>");

                finalMessage = message;

                break;
        }

        return finalMessage;
    }
}
