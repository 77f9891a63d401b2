package com.telvevel.logocore.models.multiplayer;

import java.io.Serializable;

/**
 * A friend of the user as the server lists it for the invite screen (Gson body of the friends call).
 */
public class MPFriend implements Serializable {
    private String id;
    private String name;
    private String picture;
    private String country;
    private int level;
    private String status;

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
}
