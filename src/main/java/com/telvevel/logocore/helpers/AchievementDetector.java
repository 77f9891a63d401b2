/*
 * Spots newly reached milestones: pack unlocked or completed, pack type unlocked or completed, all
 * unlocked packs completed, a level change, and the daily puzzle unlocking. It does this by
 * comparing live game state with the sets and values recorded by snapshotState. Each check updates
 * the recorded state whether or not anything is shown. A result is reported only when the static
 * active flag is set, an owner is attached and the matching bit of
 * Config.achievement_dialogs_enabled is on. In immediate mode the result becomes an
 * AchievementEvent in the static pendingQueue, which flushQueue later turns into dialogs, the
 * daily one last; otherwise the dialog is shown at once. The active flag, lock and queue are
 * static, so they are shared by every detector.
 */
package com.telvevel.logocore.helpers;

import androidx.fragment.app.FragmentActivity;

import com.telvevel.logocore.helpers.share.ShareAnalytics;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.Pack;
import com.telvevel.logocore.models.types.PackType;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class takes an owner, snapshot the current state of packs/daily/level, and allow you to
 * check to see if any of these has changed. Changed elements should trigger an achievement.
 */
public class AchievementDetector {

    /**
     * The keys are pack ids and the values are always true, so each of these maps acts as a set of
     * ids already reported or present at snapshot time.
     */
    private LinkedHashMap<Integer, Boolean> unlockedPacks;
    private LinkedHashMap<Integer, Boolean> completedPacks;
    private LinkedHashMap<Integer, Boolean> completedTypes;
    private LinkedHashMap<Integer, Boolean> unlockedTypes;
    private boolean dailyUnlocked;
    /** Whether every unlocked pack was complete at the last check, so it is reported once. */
    private boolean allPacksComplete;
    private int level;
    private FragmentActivity owner;
    /**
     * Checks still update the recorded state while this is false, so milestones reached during a
     * pause are never reported later.
     */
    private static boolean active;
    /**
     * Taken by pauseAchievements and released by resumeAchievements; being reentrant, the unlock
     * must come from the same thread that locked it.
     */
    private static ReentrantLock lock = new ReentrantLock();
    /**
     * Starts true, which sends results to pendingQueue instead of showing dialogs directly.
     */
    private static boolean immediateMode = true;
    public static Queue<AchievementEvent> pendingQueue = new LinkedList<>();

    /**
     * Snapshotting here means packs, types, the level and the daily state that already exist are
     * not reported as new.
     */
    public AchievementDetector(FragmentActivity owner) {
        this.owner = owner;
        // Setting the shared flag here re-enables reporting for every detector.
        active = true;
        snapshotState();
    }

    public static void pauseAchievements() {
        active = false;
        lock.lock();
    }

    public static void resumeAchievements() {
        active = true;
        lock.unlock();
    }

    public void checkDailyAchievement() {
        boolean achievementHappened = false;
        boolean unlocked = Game.daily_puzzle.isDailyUnlocked();

        // Only a change to unlocked counts. dailyUnlocked is not reset when the puzzle locks
        // again, so a later unlock is missed until snapshotState runs again.
        if (unlocked && unlocked != dailyUnlocked) {
            achievementHappened = true;
            dailyUnlocked = unlocked;
        }

        FragmentActivity owner = getOwner();
        // Bit 8 gates the daily achievement. The owner must implement
        // NotificationsHelper.HasNotificationsHelper, or the cast throws.
        if (achievementHappened && active && owner != null
                && AppUtils.hasFlag(Config.achievement_dialogs_enabled, 8)) {
            ((NotificationsHelper.HasNotificationsHelper)owner).getNotificationsHelper().refreshDailySchedule();
            if (immediateMode)
            { pendingQueue.add(new AchievementEvent(AchievementEvent.TYPE_DAILY)); }
            else
            { AchievementDialogs.showDailyAchievement(owner); }
        }
    }

    public void checkLevelAchievement() {
        boolean achievementHappened = false;

        // Any change counts, including a drop, and the event carries the new level.
        if (User.getInstance().getSpStats().getLevel() != this.level) {
            achievementHappened = true;
            this.level = User.getInstance().getSpStats().getLevel();
        }

        FragmentActivity owner = getOwner();
        // Bit 4 gates level achievements.
        if (achievementHappened && active && owner != null
                && AppUtils.hasFlag(Config.achievement_dialogs_enabled, 4)) {
            if (immediateMode)
            { pendingQueue.add(new AchievementEvent(AchievementEvent.TYPE_LEVEL, this.level)); }
            else
            { AchievementDialogs.showLevelAchievement(owner, this.level); }
        }
    }

    public void checkPacksAchievements() {
        Logger.log("LogosSynchronizer", "AchievementDetector checkPacksAchievements called!");
        Collection<Pack> list = Game.packs.getPacksList();

        FragmentActivity owner = getOwner();

        for (Pack pack : list) {
            if (!pack.isLocked())
            {
                if (!unlockedPacks.containsKey(pack.getPid())) {
                    // The owner check comes before the flag check, so the analytics event and the
                    // background download also need active and an owner, but bit 1 gates only the
                    // dialog.
                    if (active && owner != null) {
                        if (AppUtils.hasFlag(Config.achievement_dialogs_enabled, 1)) {
                            if (immediateMode)
                            { pendingQueue.add(new AchievementEvent(AchievementEvent.TYPE_PACK_UNLOCK, pack)); }
                            else
                            { AchievementDialogs.showPackUnlocked(owner, pack); }
                        }
                        ShareAnalytics.EventLogger.logEvent(owner, "pack_unlock", "pack", pack.getNameEnglish());
                        PackDownloadHelper downloadHelper = new PackDownloadHelper(owner);
                        downloadHelper.downloadPackInBackground(pack.getPid(), true);
                    }
                    // The pack is recorded even when nothing was reported, so it will not fire
                    // later.
                    unlockedPacks.put(pack.getPid(), true);
                }
            }

            // Completion is checked independently of lock state, under bit 2.
            if (pack.isCompleted() && !completedPacks.containsKey(pack.getPid()))
            {
                if (active && owner != null && AppUtils.hasFlag(Config.achievement_dialogs_enabled, 2))
                {
                    if (immediateMode)
                    { pendingQueue.add(new AchievementEvent(AchievementEvent.TYPE_PACK_COMPLETE, pack)); }
                    else
                    { AchievementDialogs.showPackCompleted(owner, pack); }
                }

                completedPacks.put(pack.getPid(), true);
            }
        }

        if (Game.packTypesViewModel.hasMultiple()) {
            // Bit 16 gates type completion; in multiple-choice mode a second event follows the
            // completion event for the same type.
            if(AppUtils.hasFlag(Config.achievement_dialogs_enabled, 16)){
                for (PackType type : Game.packTypesViewModel.getTypeList().values()) {
                    // Type completion
                    if (type.isComplete() && !completedTypes.containsKey(type.getTid())) {
                        if (active && owner != null) {
                            if (immediateMode) {
                                pendingQueue.add(new AchievementEvent(AchievementEvent.TYPE_PACK_TYPE_COMPLETE, type));
                                if (Config.multiple_choice_mode) {
                                    pendingQueue.add(new AchievementEvent(AchievementEvent.TYPE_MULTIPLE_CHOICE, type));
                                }
                            }
                            else {
                                AchievementDialogs.showTypeCompleted(owner, type.getTid());
                                if (Config.multiple_choice_mode) {
                                    AchievementDialogs.showMultipleChoiceType(owner, type);
                                }
                            }
                        }
                        completedTypes.put(type.getTid(), true);
                    }
                }
            }

            // Type unlocks are checked whenever there are several types, and bit 16 does not gate
            // them.
            for (PackType type : Game.packTypesViewModel.getTypeList().values()) {
                if(!type.isLocked() && !unlockedTypes.containsKey(type.getTid())) {
                    if (active && owner != null) {
                        if (immediateMode) {
                            pendingQueue.add(new AchievementEvent(AchievementEvent.TYPE_TYPE_UNLOCK, type));
                        } else {
                            AchievementDialogs.showTypeUnlocked(owner, type.getTid());
                        }
                    }
                    unlockedTypes.put(type.getTid(), true);
                }
            }
        }

        // Check for all packs complete
        boolean allComplete = unlockedPacks.size() == completedPacks.size();
        if (active && AppUtils.hasFlag(Config.achievement_dialogs_enabled, 32) && owner != null && allComplete && !allPacksComplete)
        {
            if (immediateMode)
            { pendingQueue.add(new AchievementEvent(AchievementEvent.TYPE_ALL_COMPLETE)); }
            else
            { AchievementDialogs.showAllComplete(owner); }
        }
        // Updated even when nothing was shown, so the all-complete event fires only on a change
        // from false to true.
        allPacksComplete = allComplete;
    }

    public FragmentActivity getOwner() {
        return owner;
    }

    /**
     * With no owner, checks keep recording state but report nothing.
     */
    public void clearOwner()
    {
        owner = null;
    }

    /**
     * Checks the level and daily achievements.
     */
    public void checkAll() {
        // Pack and type changes are not covered here; checkPacksAchievements must be called for
        // those.
        checkLevelAchievement();
        checkDailyAchievement();
    }

    /**
     * Rebuilds every map from current state.
     */
    public void snapshotState() {
        // Replacing every map drops earlier records, so only changes after this call are reported.
        dailyUnlocked = Game.daily_puzzle.isDailyUnlocked();

        this.level = User.getInstance().getSpStats().getLevel();

        Collection<Pack> list = Game.packs.getPacksList();
        Collection<PackType> types = Game.packTypesViewModel.getTypeList().values();

        unlockedPacks = new LinkedHashMap<>();
        completedPacks = new LinkedHashMap<>();

        completedTypes = new LinkedHashMap<>();
        unlockedTypes = new LinkedHashMap<>();

        for (Pack pack : list)
        {
            if(!pack.isLocked())
            {
                unlockedPacks.put(pack.getPid(), true);
            }

            if(pack.isCompleted()) {
                completedPacks.put(pack.getPid(), true);
            }
        }

        allPacksComplete = unlockedPacks.size() == completedPacks.size();

        for (PackType type : types) {
            if (!type.isLocked()) {
                unlockedTypes.put(type.getTid(), true);
            }

            if (type.isComplete()) {
                completedTypes.put(type.getTid(), true);
            }
        }
    }

    /**
     * Empties the whole queue even when owner is null, in which case every event is dropped. If
     * several daily events are queued, only the last one polled is kept and shown after all the
     * others.
     */
    public static void flushQueue(FragmentActivity owner) {
        AchievementEvent dailyEvent = null;

        while (pendingQueue.size() > 0) {
            AchievementEvent event = pendingQueue.poll();
            if (event.type == AchievementEvent.TYPE_DAILY) {
                // show this event last.
                dailyEvent = event;
            } else if (owner != null) {
                event.show(owner);
            }
        }
        if (dailyEvent != null && owner != null) dailyEvent.show(owner);
    }

    public interface AchievementDetectorOwner {
        AchievementDetector getAchievementDetector();
    }

    /**
     * A queued achievement; pack is set for the pack types, achievementLevel for the level type
     * and packType for the type-based types, while unused fields stay null or -1.
     */
    static class AchievementEvent {

        public static final int TYPE_PACK_COMPLETE = 1;
        public static final int TYPE_PACK_UNLOCK = 0;
        public static final int TYPE_LEVEL = 2;
        public static final int TYPE_DAILY = 3;
        public static final int TYPE_PACK_TYPE_COMPLETE = 4;
        public static final int TYPE_ALL_COMPLETE = 5;
        public static final int TYPE_TYPE_UNLOCK = 6;
        public static final int TYPE_MULTIPLE_CHOICE = 7;

        private int type;
        private Pack pack;
        private int achievementLevel;
        private PackType packType;

        AchievementEvent(int type) {
            this(type, null, -1, null);
        }

        AchievementEvent(int type, Pack pack) {
            this(type, pack, -1, null);
        }

        AchievementEvent(int type, PackType packType) {
            this(type, null, -1, packType);
        }

        AchievementEvent(int type, int achievementLevel) {
            this(type, null, achievementLevel, null);
        }

        AchievementEvent(int type, Pack pack, int achievementLevel, PackType packType) {
            this.type = type;
            this.pack = pack;
            this.achievementLevel = achievementLevel;
            this.packType = packType;
        }

        /**
         * Dispatches on type to the matching dialog; a type outside these cases shows nothing.
         */
        public void show(FragmentActivity owner) {
            switch (type) {
                case TYPE_PACK_COMPLETE:
                    AchievementDialogs.showPackCompleted(owner, pack);
                    break;
                case TYPE_PACK_UNLOCK:
                    AchievementDialogs.showPackUnlocked(owner, pack);
                    break;
                case TYPE_LEVEL:
                    AchievementDialogs.showLevelAchievement(owner, this.achievementLevel);
                    break;
                case TYPE_DAILY:
                    AchievementDialogs.showDailyAchievement(owner);
                    break;
                case TYPE_PACK_TYPE_COMPLETE:
                    AchievementDialogs.showTypeCompleted(owner, this.packType.getTid());
                    break;
                case TYPE_ALL_COMPLETE:
                    AchievementDialogs.showAllComplete(owner);
                    break;
                case TYPE_TYPE_UNLOCK:
                    AchievementDialogs.showTypeUnlocked(owner, this.packType.getTid());
                    break;
                case TYPE_MULTIPLE_CHOICE:
                    AchievementDialogs.showMultipleChoiceType(owner, this.packType);
                    break;
            }
        }
    }
}
