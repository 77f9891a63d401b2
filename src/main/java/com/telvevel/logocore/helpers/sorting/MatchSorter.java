/*
 * Sorts matches with one combined comparator: group rank first, then the caller's comparator or
 * updatedAt newest first. One Collections.sort call is enough, and since that sort is stable,
 * matches that compare equal keep their earlier order.
 */
package com.telvevel.logocore.helpers.sorting;

import com.telvevel.logocore.models.multiplayer.OpponentMatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Orders the match list: requests first, then matches in progress, then finished ones; inside a
 * group the given order, or the most recently updated first.
 */
public class MatchSorter {

    /**
     * The rank of a group in the list; unknown groups go last.
     */
    static int groupRank(String group) {
        // Matching is exact and case-sensitive, so a null group or "finished" gets rank 3 and
        // sorts after "Finished".
        if ("Requests".equals(group)) {
            return 0;
        }
        if ("Progress".equals(group)) {
            return 1;
        }
        if ("Finished".equals(group)) {
            return 2;
        }
        return 3;
    }

    /**
     * Sorts the list in place. withinGroup may be null.
     */
    public void sort(ArrayList<OpponentMatch> matches, Comparator<OpponentMatch> withinGroup) {
        if (matches == null) {
            return;
        }
        // The arguments are compared as b, a to get newest first: updatedAt 200 sorts before 100.
        final Comparator<OpponentMatch> inGroup = withinGroup != null ? withinGroup
                : (a, b) -> Long.compare(b.getUpdatedAt(), a.getUpdatedAt());
        Collections.sort(matches, (a, b) -> {
            int byGroup = Integer.compare(groupRank(a.getGroup()), groupRank(b.getGroup()));
            return byGroup != 0 ? byGroup : inGroup.compare(a, b);
        });
    }
}
