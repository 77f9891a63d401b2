/*
 * Receives the user fetched by MatchesFragment.fetchUser. On a successful response while the
 * fragment is still active, it stores the body on the fragment, copies it into the shared User and
 * dispatches an update. Failed or unsuccessful responses leave the cached data unchanged.
 */
package com.telvevel.logocore.views.multiplayer;

import com.telvevel.logocore.models.user.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UserFetchCallback implements Callback<User> {

    final MatchesFragment owner;

    UserFetchCallback(MatchesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onResponse(Call<User> call, Response<User> response) {

        if (owner.isFragmentActive()) {
            if (response.isSuccessful()) {
                owner.user = response.body();
                User.getInstance().updateFrom(owner.user);
                User.getInstance().dispatchUserUpdated();
                // Loads only if initUser found no cached user, so the list is not loaded twice.
                if (!owner.userLoaded) {
                    owner.userLoaded = true;
                    owner.loadMatches();
                    owner.updateUserViews();
                }
            }
        }
    }

    @Override
    public void onFailure(Call<User> call, Throwable t) {

    }
}
