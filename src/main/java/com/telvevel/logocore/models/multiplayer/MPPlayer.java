/*
 * Serializable player record filled from server JSON, with a copy constructor from MPFriend, plus
 * static helpers that write a player's data into views. Each helper returns quietly on a null view
 * and falls back on empty input: a placeholder picture, an empty country name or a cleared flag.
 * getSingleOpponent picks the opponent from a match's player list by comparing ids with the
 * signed-in User.
 */
package com.telvevel.logocore.models.multiplayer;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.ApiUrls;
import com.telvevel.logocore.utils.AppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import app.resources.DrawableRes;

/**
 * A player in a multiplayer match, plus the helpers that show a player's level, picture, country
 * and flag.
 */
public class MPPlayer implements Serializable {
    private String id;
    private String name;
    private String picture;
    private String country;
    private int level;
    private String status;
    private boolean dummyPlayer;

    public MPPlayer() {
    }

    public MPPlayer(MPFriend friend) {
        // Copies through MPFriend's getters: id, name, picture, country, level and status.
        this.id = friend.getId();
        this.name = friend.getName();
        this.picture = friend.getPicture();
        this.country = friend.getCountry();
        this.level = friend.getLevel();
        this.status = friend.getStatus();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public String getCountry() {
        return country;
    }

    public int getLevel() {
        return level;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * A placeholder seat (no real account) that is never invited.
     */
    public boolean isDummyPlayer() {
        return dummyPlayer;
    }

    public static void setPlayerLevel(TextView view, int level) {
        if (view != null) {
            view.setText(String.valueOf(level));
        }
    }

    /**
     * Loads the picture rounded into a circle of the given size; without a URL the placeholder is
     * shown.
     */
    public static void setProfileRoundImageView(ImageView view, String url, int size) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            // The corner radius is half the size, so a square view of that size is drawn as a
            // circle: size 96 gives radius 48.
            AppUtils.displayRoundedResourceImage(DrawableRes.playerImagePlaceholder, view, size / 2);
        } else {
            AppUtils.displayRoundedImage(url, view, size / 2, DrawableRes.playerImagePlaceholder);
        }
    }

    /**
     * country is an ISO 3166 code ("US"); the name is shown in the device language.
     */
    public static void setCountryName(TextView view, String country) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(country)) {
            view.setText("");
        } else {
            // A Locale with an empty language and this country gives the country name in the
            // device's default locale; if Java has no name for the code, the raw code is shown.
            String name = new Locale("", country).getDisplayCountry();
            view.setText(TextUtils.isEmpty(name) ? country : name);
        }
    }

    public static void setCountryFlag(ImageView view, String country) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(country)) {
            view.setImageDrawable(null);
        } else {
            // The flag URL is the base plus the lower-cased code, so "US" becomes "us.png";
            // Locale.US keeps the lower-casing the same on every device. A transparent colour is
            // used as the placeholder.
            AppUtils.displayImage(ApiUrls.regionIconsUrl + country.toLowerCase(Locale.US) + ".png", view, android.R.color.transparent);
        }
    }

    /**
     * The first player who is not the current user, or null when there is none.
     */
    public static MPPlayer getSingleOpponent(ArrayList<MPPlayer> players) {
        if (players == null || players.isEmpty()) {
            return null;
        }
        User user = User.getInstance();
        // With no current user or no id, myId stays null and the first player in the list is
        // returned.
        String myId = user != null ? user.getId() : null;
        for (MPPlayer player : players) {
            // Players whose id equals the user's are skipped; if every player is the user, null is
            // returned.
            if (myId == null || !myId.equals(player.getId())) {
                return player;
            }
        }
        return null;
    }
}
