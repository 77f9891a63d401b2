/*
 * Gson target for the loading event; getLogos gives an unstored empty list when the server sent
 * none.
 */
package com.telvevel.logocore.models.socket;

import java.util.ArrayList;

/**
 * Socket event "loading": the questions of the match, whose images the players preload.
 */
public class LoadingObject {
    private ArrayList<LogoObject> logos;

    public ArrayList<LogoObject> getLogos() {
        return logos != null ? logos : new ArrayList<>();
    }
}
