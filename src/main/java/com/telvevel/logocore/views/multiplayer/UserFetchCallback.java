package com.telvevel.logocore.views.multiplayer;

import com.telvevel.logocore.models.user.User;

import n.b;
import n.d_2;
import n.r;

/**
 * Handles the result of fetchUser and ignores it once the owner no longer has a view.
 */
class UserFetchCallback implements d_2<User> {

    final MatchesFragment owner;

    UserFetchCallback(MatchesFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(b<User> call, r<User> response) {

        if (owner.isFragmentActive()) {
            if (response.e()) {
                owner.user = response.a();
                User.getInstance().updateFrom(owner.user);
                User.getInstance().dispatchUserUpdated();
                // Only a first load, with no cached user in initUser, triggers loading matches
                // here.
                if (!owner.userLoaded) {
                    owner.userLoaded = true;
                    owner.loadMatches();
                    owner.updateUserViews();
                }
            }
        }
    }

    /**
     * Left empty, so the cached user stays on screen.
     */
    @Override
    public void a(b<User> call, Throwable t) {

    }
}
