/*
 * Maps list positions to pack types for an AdapterView, with an optional header row at position 0.
 * When the header is on, getItem, getItemViewType and getView all subtract one from the position,
 * so position 3 shows type index 2. getView inflates either the header or the caller's row layout
 * and hands type rows to bindItemView, which callers may also use on their own views. Locked types
 * get their own view type and are disabled through isEnabled.
 */
package com.telvevel.logocore.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.PackType;
import com.telvevel.logocore.utils.ResourceUtils;

import java.util.ArrayList;

import app.resources.IdRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

/**
 * The pack types to choose from (the type screen's list or grid, and the drawer of the packs
 * screen). Each row shows the type's image (or badge), name, solved count and the number of new
 * packs. A locked type shows as locked and is not a choice. With the header on, a
 * title row comes first and shifts the types down by one.
 * View types: 0 a type, 1 the header, 2 a locked type.
 */
public class PackTypeAdapter extends BaseAdapter {

    public static final int TYPE_ITEM = 0;
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_LOCKED = 2;

    private Context context;
    private final int layoutRes;
    private ArrayList<PackType> types;
    private boolean headerEnabled;

    public PackTypeAdapter(Context context, int layoutRes, ArrayList<PackType> types) {
        this.context = context;
        this.layoutRes = layoutRes;
        // A null list is replaced by an empty one, so getCount and getItem never see null.
        this.types = types != null ? types : new ArrayList<>();
    }

    public void setHeaderEnabled(boolean enabled) {
        this.headerEnabled = enabled;
        // Redraws because turning the header on or off shifts every position by one.
        notifyDataSetChanged();
    }

    public boolean hasHeader() {
        return headerEnabled;
    }

    @Override
    public int getCount() {
        return types.size() + (hasHeader() ? 1 : 0);
    }

    @Override
    public PackType getItem(int position) {
        int index = hasHeader() ? position - 1 : position;
        // The header position gives index -1, and so null here.
        return index >= 0 && index < types.size() ? types.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        PackType type = getItem(position);
        // The header, or any position with no type, gets id -1.
        return type != null ? type.getTid() : -1;
    }

    @Override
    public int getViewTypeCount() {
        // Three view types keep a header or locked row from being reused as the convertView of
        // another kind of row.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (hasHeader() && position == 0) {
            return TYPE_HEADER;
        }
        PackType type = getItem(position);
        return type != null && type.isLocked() ? TYPE_LOCKED : TYPE_ITEM;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only unlocked type rows can be clicked; the header and locked types cannot.
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_HEADER) {
            // A convertView passed here is always a header view, because headers have their own
            // view type.
            View header = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(LayoutRes.pack_type_header, parent, false);
            TextView title = header.findViewById(IdRes.packTypeHeaderTitle);
            if (title != null) {
                title.setText(ResourceUtils.getString(StringRes.packTypesTitle)
                        .replace("[pack_type_object]", ResourceUtils.getString(StringRes.packTypeObject)));
            }
            return header;
        }
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(layoutRes, parent, false);
        bindItemView(hasHeader() ? position - 1 : position, view);
        return view;
    }

    /** Fills a type row (also one the caller inflated itself) with the type at index. */
    public void bindItemView(int index, View view) {
        // A bad index or a null view does nothing, so a header position passed in as -1 is
        // harmless.
        if (view == null || index < 0 || index >= types.size()) {
            return;
        }
        PackType type = types.get(index);
        boolean locked = type.isLocked();

        // The icon (inside packTypeLogo) is the type's image, or its badge when it has none.
        ImageView icon = view.findViewById(IdRes.packTypeIcon);
        if (icon != null) {
            // An image URL wins; without one, a locked type shows its locked badge and an open
            // type shows the badge for its completion.
            String url = type.hasImage() ? type.getImageUrl()
                    : locked ? type.getBadgeLockedImageUrl() : type.getBadgeImageUrlByCompletion();
            ImageLoader.getInstance().displayImage(url, icon);
        }
        TextView name = view.findViewById(IdRes.packTypeName);
        if (name != null) {
            name.setText(type.getFullName());
        }
        TextView progress = view.findViewById(IdRes.packTypeProgress);
        if (progress != null) {
            if (locked) {
                progress.setText(ResourceUtils.getString(StringRes.packTypeLocked));
            } else {
                // Shows solved answers over the logos in the type, e.g. 12/40.
                progress.setText(Game.answers.getTypeAnswersCount(type.getTid()) + "/"
                        + Game.packs.getTypeLogoCount(type.getTid()));
            }
        }
        TextView newPacks = view.findViewById(IdRes.packTypeNewCount);
        if (newPacks != null) {
            int count = type.getNotificationsCount();
            newPacks.setText(String.valueOf(count));
            // The count shows only when it is above zero and the type is open.
            newPacks.setVisibility(count > 0 && !locked ? View.VISIBLE : View.GONE);
        }
        // Alpha is set on every bind, so a reused row does not keep the dimming of a locked type.
        view.setAlpha(locked ? 0.5f : 1f);
    }

    public void release() {
        // Drops the context and empties the list, so getCount then returns at most 1 (the header).
        context = null;
        types = new ArrayList<>();
    }
}
