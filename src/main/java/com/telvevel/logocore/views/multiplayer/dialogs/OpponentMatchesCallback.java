package com.telvevel.logocore.views.multiplayer.dialogs;

import com.telvevel.logocore.models.multiplayer.responses.OpponentMatchesResponse;

import n.b;
import n.d_2;
import n.r;

/**
 * Passes the loaded matches to the dialog only when response.e() holds. The other overload does
 * nothing, so the dialog keeps showing its loading state.
 */
class OpponentMatchesCallback implements d_2<OpponentMatchesResponse> {
    final MatchDetailDialogFragment dialog;
    OpponentMatchesCallback(MatchDetailDialogFragment dialog){
        this.dialog = dialog;
    }

    @Override
    public void a(b<OpponentMatchesResponse> call, r<OpponentMatchesResponse> response) {
        if(response.e()) {
            dialog.showMatches(response.a().getMatches());
        }
    }

    @Override
    public void a(b<OpponentMatchesResponse> call, Throwable t) {

    }
}
