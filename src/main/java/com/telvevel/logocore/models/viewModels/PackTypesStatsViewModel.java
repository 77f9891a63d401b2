/*
 * Reads all type stats from the content source once, at construction, and serves every later
 * lookup from that map.
 */
package com.telvevel.logocore.models.viewModels;

import com.telvevel.logocore.models.types.PackTypeStats;

import java.util.HashMap;

import app.resources.data.ContentDataSource;

/**
 * How all players did per pack type (CONTENT.TYPE_STATS), for the percentile and rank texts. A
 * type without stats gives null.
 */
public class PackTypesStatsViewModel {

    private final HashMap<Integer, PackTypeStats> stats;

    public PackTypesStatsViewModel() {
        stats = ContentDataSource.getTypeStats();
    }

    public PackTypeStats getTypeStats(int tid) {
        return stats.get(tid);
    }
}
