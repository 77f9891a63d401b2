package com.telvevel.logocore.models;

/**
 * Look-and-feel switches of this build of the game (the layout flavour), read by the screens and
 * adapters that draw it.
 */
public class LayoutConfig {

    /** The ribbon over the logo image shows the game name (LogoViewHolder). */
    public static boolean has_logo_ribbon = true;

    /** The area around a logo image is filled with the colour of its top-left pixel. */
    public static boolean smart_image_background_fill = false;

    /** Pack rows use the background of their type colour (bg_packs_list_item_[color]). */
    public static boolean has_pack_color = true;

    /** A divider between the items of the hints store list. */
    public static boolean earn_hints_item_divider_enabled = false;

    /** Which store view the hint manager offers (2: store items in the list). */
    public static int iap_view = 1;

    /** Multiplayer match rows are coloured by their group (finished, in progress, requests). */
    public static boolean matches_background_by_group = false;

    /** Player pictures are drawn round. */
    public static boolean player_image_rounded = true;
}
