/*
 * Caches each pack's logo list by pack id on first request. getLogo searches only the cached packs
 * and otherwise queries the content source without caching the result. reload empties the cache so
 * later calls read again.
 */
package com.telvevel.logocore.models.viewModels;

import com.telvevel.logocore.models.types.Logo;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.resources.data.ContentDataSource;

/**
 * The logos of each pack, read from the content database on first use and kept.
 */
public class LogosViewModel {

    private final ConcurrentHashMap<Integer, ArrayList<Logo>> packLogos = new ConcurrentHashMap<>();

    public ArrayList<Logo> getPackLogosArray(int pid) {
        ArrayList<Logo> logos = packLogos.get(pid);
        if (logos == null) {
            logos = ContentDataSource.getPackLogos(pid);
            packLogos.put(pid, logos);
        }
        return logos;
    }

    public Logo getLogo(int lid) {
        for (ArrayList<Logo> list : packLogos.values())
            for (Logo l : list) if (l.getLid() == lid) return l;
        return ContentDataSource.getLogo(lid);
    }

    public void reload() {
        packLogos.clear();
    }
}
