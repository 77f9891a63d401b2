/*
 * Adds nothing to Fragment; the public no-argument constructor lets the framework recreate
 * subclasses.
 */
package com.telvevel.logocore.views;

import androidx.fragment.app.Fragment;

/**
 * Common parent of the game's content fragments (pack types, packs, matches).
 */
public class BaseFragment extends Fragment {

    public BaseFragment() {
        super();
    }
}
