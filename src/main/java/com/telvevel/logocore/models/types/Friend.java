/*
 * Plain Gson target for one leaderboard row; every getter returns the field as sent, with null
 * strings and 0 numbers for missing keys.
 */
package com.telvevel.logocore.models.types;

/**
 * One row of the friends leaderboard, as the server sends it in friends/spStats (Gson target).
 */
public class Friend {
    private String id;
    private String name;
    private String picture;
    private int rank;
    private int level;
    private int solvedCount;
    private int score;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public int getRank() {
        return rank;
    }

    public int getLevel() {
        return level;
    }

    public int getSolvedCount() {
        return solvedCount;
    }

    public int getScore() {
        return score;
    }
}
