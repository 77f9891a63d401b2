/*
 * Immutable pair that the login code builds: the user now in effect, and a flag that tells callers
 * whether this user differs from the one signed in before.
 */
package com.telvevel.logocore.models.responses;

import com.telvevel.logocore.models.user.User;

/**
 * Outcome of a login: the user it produced and whether it is another user than before.
 */
public class AuthResult {
    private final User user;
    private final boolean userChanged;

    public AuthResult(User user, boolean isUserChanged) {
        this.user = user;
        this.userChanged = isUserChanged;
    }

    public User getUser() {
        return user;
    }

    public boolean isUserChanged() {
        return userChanged;
    }
}
