/*
 * Holds the server endpoint URLs as static strings built from Config. Most URLs are
 * Config.api_base_url, then Config.api_version, then a path. The image credits, applinks and
 * twitter card URLs leave out the version. The static block fills the fields the first time the
 * class is used, and initUrls rebuilds them; it has to be called again whenever Config's base URL
 * or version changes.
 */
package com.telvevel.logocore.utils;

import com.telvevel.logocore.models.Config;

public class ApiUrls {
    public static String contentUrl;
    public static String kbGameDataUrl;
    public static String mcGameDataUrl;
    public static String resetGameDataUrl;
    public static String eventsUrl;
    public static String friendsUrl;
    public static String friendsStatsUrl;
    public static String authUrl;
    public static String deauthUrl;
    public static String userUrl;
    public static String matchesUrl;
    public static String matchesFindByUrl;
    public static String matchesWithOpponentUrl;
    public static String regionIconsUrl;
    public static String imageCreditsUrl;
    public static String applinksUrl;
    public static String twitterCardUrl;

    static {
        // Runs once when the class loads, so the fields hold the Config values from that moment
        // until initUrls is called again.
        initUrls();
    }

    public static void initUrls() {
        contentUrl = Config.api_base_url + Config.api_version + "content";
        kbGameDataUrl = Config.api_base_url + Config.api_version + "gameData/kb";
        mcGameDataUrl = Config.api_base_url + Config.api_version + "gameData/mc";
        resetGameDataUrl = Config.api_base_url + Config.api_version + "gameData/reset";
        friendsUrl = Config.api_base_url + Config.api_version + "friends";
        friendsStatsUrl = Config.api_base_url + Config.api_version + "friends/spStats";
        eventsUrl = Config.api_base_url + Config.api_version + "events";
        authUrl = Config.api_base_url + Config.api_version + "auth";
        deauthUrl = Config.api_base_url + Config.api_version + "deauth";
        userUrl = Config.api_base_url + Config.api_version + "user";
        matchesUrl = Config.api_base_url + Config.api_version + "matches";
        matchesFindByUrl = Config.api_base_url + Config.api_version + "matches/findBy";
        matchesWithOpponentUrl = Config.api_base_url + Config.api_version + "matches/withOpponent";
        // Ends with a slash so callers can append an icon file name.
        regionIconsUrl = Config.api_base_url + Config.api_version + "assets/images/region_icons_36px/";
        imageCreditsUrl = Config.api_base_url + "imageCredits";
        applinksUrl = Config.api_base_url + "applinks";
        // Ends with an open logoId query parameter, so callers append the logo id directly.
        twitterCardUrl = Config.api_base_url + "twitterCard?logoId=";
    }


}
