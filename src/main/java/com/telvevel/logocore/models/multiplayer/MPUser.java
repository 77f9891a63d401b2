/*
 * Serializable holder of a stored profile with id, name, picture, country and level; this class
 * has no accessors, so its fields are reached only through serialisation.
 */
package com.telvevel.logocore.models.multiplayer;

import java.io.Serializable;

/**
 * The multiplayer profile as older versions stored it in the "user_data" preference (read only by
 * the deprecated MPPreferences.getMpUser).
 */
public class MPUser implements Serializable {
    private String id;
    private String name;
    private String picture;
    private String country;
    private int level;
}
