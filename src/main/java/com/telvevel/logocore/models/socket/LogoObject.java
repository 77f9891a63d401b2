/*
 * Read-only question data that Gson fills from socket messages; it is Serializable so it can
 * travel inside the Serializable GameObject.
 */
package com.telvevel.logocore.models.socket;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One question of a multiplayer match: the logo image to guess, the revealed image and the
 * answer options.
 */
public class LogoObject implements Serializable {
    private String id;
    private String questionImageUrl;
    private String answerImageUrl;
    private String answer;
    private ArrayList<String> options;

    public String getId() {
        return id;
    }

    public String getQuestionImageUrl() {
        return questionImageUrl;
    }

    public String getAnswerImageUrl() {
        return answerImageUrl;
    }

    public String getAnswer() {
        return answer;
    }

    public ArrayList<String> getOptions() {
        // A missing options array yields an unstored empty list, so callers can loop without a
        // null check.
        return options != null ? options : new ArrayList<>();
    }
}
