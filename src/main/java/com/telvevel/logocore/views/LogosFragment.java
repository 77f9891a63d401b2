/*
 * Lists one pack's logos in a GridView whose adapter picks each cell's image from the logo's
 * solved state: the answer image when solved, otherwise the question image, run through
 * ScrambleImageHelper when the game type, pack type or pack is marked scrambled. A tap replaces
 * this grid in fragment_container with a LogoPagerFragment opened at that position and adds a back
 * stack entry, so Back returns here. onResume redraws the cells so changes made in the pager show.
 */
package com.telvevel.logocore.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvevel.logocore.helpers.ScrambleImageHelper;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.utils.AppUtils;

import java.util.ArrayList;

import app.resources.AnimRes;
import app.resources.IdRes;
import app.resources.LayoutRes;

/**
 * The logos of one pack in a grid (keyboard mode). Solved logos show their answer image and a
 * mark; a tap opens the logo pager of the pack at that logo.
 */
public class LogosFragment extends Fragment {

    private static final String ARG_PACK_ID = "pack_id";

    private int packId;
    private ArrayList<Logo> logos = new ArrayList<>();
    private LogoGridAdapter adapter;

    public static LogosFragment newInstance(int packId) {
        LogosFragment fragment = new LogosFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PACK_ID, packId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.logos_fragment, container, false);
        // Missing arguments fall back to pack 0.
        packId = getArguments() != null ? getArguments().getInt(ARG_PACK_ID) : 0;
        logos = Game.logos.getPackLogosArray(packId);

        GridView grid = view.findViewById(IdRes.logos_grid);
        adapter = new LogoGridAdapter();
        grid.setAdapter(adapter);
        // The grid position doubles as the pager index: both screens read
        // Game.logos.getPackLogosArray for the same pack, so the pager opens on the tapped logo.
        grid.setOnItemClickListener((parent, v, position, id) -> openLogo(position));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logos solved in the pager show as solved on the way back.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void openLogo(int position) {
        // A detached fragment has no fragment manager, so a late tap is ignored.
        if (getFragmentManager() == null) {
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The last two animations play when Back returns from the pager to this grid.
        transaction.setCustomAnimations(AnimRes.fragment_enter, AnimRes.fragment_exit,
                AnimRes.fragment_pop_enter, AnimRes.fragment_pop_exit);
        // replace destroys this grid's view, so onCreateView runs again on the way back and the
        // logo list is read anew.
        transaction.replace(IdRes.fragment_container, LogoPagerFragment.newInstance(packId, position), "LogoPagerFragment");
        transaction.addToBackStack("LogoPagerFragment");
        transaction.commit();
    }

    private class LogoGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return logos.size();
        }

        @Override
        public Logo getItem(int position) {
            return logos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item id is the logo's lid, not its position.
            return logos.get(position).getLid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when the grid offers one; image and mark are set below on
            // every call, so nothing of the cell's previous logo remains.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(LayoutRes.logo_grid_item, parent, false);
            Logo logo = logos.get(position);
            boolean solved = logo.isSolved();
            ImageView image = view.findViewById(IdRes.logo_thumb);
            // An unsolved logo of a scrambled type or pack shows scrambled, as on its page.
            boolean scramble = !solved && (AppUtils.containsInt(Config.scrambled_types, Game.getTypeId())
                    || Game.packTypesViewModel.getByTid(Game.getTypeId()).isScrambled() || Game.packs.getPack(packId).isScrambled());
            // Null options use the loader's defaults; scrambled cells get disk-cached options
            // whose post-processor scrambles each decoded bitmap with the logo's lid.
            ImageLoader.getInstance().displayImage(solved ? logo.getAnswerImageUrl() : logo.getImageUrl(), image, !scramble ? null
                    : AppUtils.diskCacheOptions().postProcessor(bitmap -> ScrambleImageHelper.scrambleImage(bitmap, logo.getLid())).build());
            view.findViewById(IdRes.logo_solved_mark).setVisibility(solved ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
