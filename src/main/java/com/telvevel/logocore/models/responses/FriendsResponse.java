/*
 * Holds the friends list that Gson reads from the server's answer and exposes it through one
 * getter.
 */
package com.telvevel.logocore.models.responses;

import com.google.gson.annotations.SerializedName;
import com.telvevel.logocore.models.types.Friend;

import java.util.ArrayList;

/**
 * Body of the friends/spStats answer (Gson target).
 */
public class FriendsResponse {
    @SerializedName("friends")
    private ArrayList<Friend> friendsList = new ArrayList<>();

    public ArrayList<Friend> getFriendsList() {
        return friendsList;
    }
}
