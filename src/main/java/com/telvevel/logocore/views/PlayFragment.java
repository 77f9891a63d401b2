/*
 * Sets up the play screen's child fragments from the mode kept in its arguments. newInstance
 * stores the mode and getPlayMode reads it back. onViewCreated builds the first stack only on a
 * fresh start: the pack types come first, and for mode 5 the promo pack's list goes on top, with a
 * posted call that opens the promo pack from that list.
 */
package com.telvevel.logocore.views;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.Pack;

import app.resources.IdRes;

/**
 * The play screen opened from the main menu. Play modes: 1 primary play, 2 secondary play, 5 the
 * promo pack. It starts at the pack types list; in mode 5 the promo pack's list is put on top of
 * it and the promo pack is opened from that list, so Back returns through the list to the types.
 */
public class PlayFragment extends PackTabsFragment {

    public static Fragment newInstance(int mode) {
        PlayFragment fragment = new PlayFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    public int getPlayMode() {
        // Falls back to mode 1 when there are no arguments or no mode key.
        return getArguments() != null ? getArguments().getInt("mode", 1) : 1;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After a recreation the child fragment manager restores the screens by itself.
        if (savedInstanceState != null) return;

        int mode = getPlayMode();
        showPackTypes(mode);

        if (mode == 5) {
            Pack promo = Game.packs.getPack(Config.promo_pid);
            // When the promo pack id matches no pack, mode 5 stays on the types list.
            if (promo != null) {
                PacksFragment packs = PacksFragment.newForType(promo.getTid());
                getChildFragmentManager().beginTransaction()
                        .replace(IdRes.fragment_container, packs, "PacksFragment")
                        .addToBackStack("PacksFragment")
                        .commit();
                // Runs after the list is up (the commit above runs first).
                view.post(() -> {
                    // The pack is opened only if the list's view exists by then; otherwise the
                    // list is left as it is.
                    if (packs.getView() != null) packs.openPack(promo);
                });
            }
        }
    }
}
