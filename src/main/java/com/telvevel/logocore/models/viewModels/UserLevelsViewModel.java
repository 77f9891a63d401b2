/*
 * Loads the user levels, keyed by level number, from UserLevelDataSource at construction and turns
 * scores into levels. calcUserLevel starts at a given level and climbs while the score reaches the
 * next level's unlock score; calcScoreUntilNextLevel reads the next level's threshold.
 */
package com.telvevel.logocore.models.viewModels;

import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.UserLevel;

import app.resources.data.UserLevelDataSource;

import java.util.LinkedHashMap;

public class UserLevelsViewModel {

    LinkedHashMap<Integer, UserLevel> userLevels = new LinkedHashMap<>();

    public UserLevelsViewModel() {
        fetch();
    }

    private void fetch() {
        userLevels = UserLevelDataSource.getUserLevels();
    }

    public int calcUserLevel(int unlock_score, int unlock_level) {

        // A start level of 0 or below is treated as level 1.
        if(unlock_level <= 0 ) unlock_level = 1;

        UserLevel level = null;

        while (true){

            // A start above the level count is clamped to the entry keyed by the count, which
            // assumes keys run 1..size. Example: unlock scores 0, 100 and 250 with
            // calcUserLevel(120, 1) reach level 2, because 120 ≥ 100 but 120 < 250.
            if(level == null) level = unlock_level <= userLevels.size() ? userLevels.get(unlock_level) : userLevels.get(userLevels.size());

            UserLevel next_level = userLevels.get(level.getNumber()+1);

            if( next_level == null || unlock_score < next_level.getUnlockScore()) break;

            level = next_level;
        }

        return level.getNumber();
    }

    public static String getNameById(int levelId) {
        // Reads the level list through Game.user_levels, not through an instance's own map.
        return Game.user_levels.getLevelList().get(levelId).getName();
    }

    public int calcUserLevel(int unlock_score){
        return calcUserLevel(unlock_score, 1);
    }

    public int calcScoreUntilNextLevel(int currentLevel, int unlockScore){

        // With next unlock score 250 and current score 120 the result is 130; at the highest level
        // there is no next entry, so 0 is returned.
        if( userLevels.containsKey(currentLevel + 1) ){
            UserLevel nextLevel = userLevels.get(currentLevel + 1);
            return nextLevel.getUnlockScore() - unlockScore;
        }

        return 0;
    }

    public LinkedHashMap<Integer, UserLevel> getLevelList() {
        return userLevels;
    }
}
