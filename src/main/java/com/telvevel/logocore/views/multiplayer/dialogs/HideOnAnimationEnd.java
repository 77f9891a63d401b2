package com.telvevel.logocore.views.multiplayer.dialogs;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.telvevel.logocore.utils.AnimationListenerBase;

/**
 * Hides the host's overlay container once the animation ends. A null container is skipped.
 */
class HideOnAnimationEnd extends AnimationListenerBase {
    final MatchPanelFragment host;
    HideOnAnimationEnd(MatchPanelFragment host){
        this.host = host;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        ViewGroup container = host.invitePanel;
        if(container != null){
            container.setVisibility(View.GONE);
        }
    }
}
