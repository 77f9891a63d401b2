/*
 * Keeps a sorted map from answer count to number of players, built up with addPlayers, and ranks a
 * player's count against it.
 */
package com.telvevel.logocore.models.types;

import java.util.TreeMap;

/**
 * How many players reached each answer count in a pack type, to place the player among them.
 */
public class PackTypeStats {

    /** answers count -> players with exactly that count */
    private final TreeMap<Integer, Integer> players = new TreeMap<>();

    public void addPlayers(int answers, int count) {
        Integer old = players.get(answers);
        // Repeated counts add up, e.g. adding 5 players and then 3 at 10 answers stores 8.
        players.put(answers, (old == null ? 0 : old) + count);
    }

    public int getTotal() {
        int total = 0;
        for (int c : players.values()) total += c;
        return total;
    }

    /** Percent of players with fewer answers. */
    public double calculateUserPercentile(int answers) {
        int total = getTotal();
        if (total == 0) return 0;
        int below = 0;
        // E.g. with {3:2, 5:3, 8:5} and 5 answers, 2 of 10 players are below, giving 20.0; players
        // tied at 5 are not counted.
        for (Integer c : players.headMap(answers, false).values()) below += c;
        return below * 100.0 / total;
    }

    /** 1 + players with more answers. */
    public long calculateUserRank(int answers) {
        long above = 0;
        // With the same map and 5 answers, the 5 players above give rank 6; ties share a rank.
        for (Integer c : players.tailMap(answers, false).values()) above += c;
        return above + 1;
    }
}
