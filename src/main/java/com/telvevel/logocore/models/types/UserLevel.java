/*
 * Holds one user level: its number, name and the score that unlocks it.
 */
package com.telvevel.logocore.models.types;

import com.telvevel.logocore.models.Config;

public class UserLevel {
    int lid;
    String name;
    int unlockscore;

    public UserLevel(int lid, String name, int unlockscore){
        this.lid = lid;
        this.name = name;
        this.unlockscore = unlockscore;
    }

    /**
     * Level 4 gives cdn_url + "levels/4.png".
     */
    public static String getImageUrl(int number){
        return Config.cdn_url+"levels/"+number+".png";
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return lid;
    }

    public int getUnlockScore() {
        return unlockscore;
    }
}
