package com.telvevel.logocore.views.multiplayer.dialogs;

import com.telvevel.logocore.models.multiplayer.responses.OpponentMatchesResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Passes the loaded matches to the dialog only when response.isSuccessful() holds. The other overload does
 * nothing, so the dialog keeps showing its loading state.
 */
class OpponentMatchesCallback implements Callback<OpponentMatchesResponse> {
    final MatchDetailDialogFragment dialog;
    OpponentMatchesCallback(MatchDetailDialogFragment dialog){
        this.dialog = dialog;
    }

    @Override
    public void onResponse(Call<OpponentMatchesResponse> call, Response<OpponentMatchesResponse> response) {
        if(response.isSuccessful()) {
            dialog.showMatches(response.body().getMatches());
        }
    }

    @Override
    public void onFailure(Call<OpponentMatchesResponse> call, Throwable t) {

    }
}
