/*
 * Builds the in-memory pack catalogue from PackDataSource rows and answers queries over it.
 * getRawPacks lazily loads the raw and localized rows into static caches that every instance
 * shares. fetch turns each row into a Pack, swaps in non-empty localized name and image when the
 * language is not "en", and indexes the packs by id, in load order, by type, and by summed logo
 * count per type. reload swaps in new instance collections, optionally clears the static caches,
 * refetches and posts PACKS_UPDATED. Query methods walk packsList or a per-type list, locking a
 * per-type list while iterating it.
 */
package com.telvevel.logocore.models.viewModels;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;
import android.util.SparseIntArray;

import com.telvevel.logocore.helpers.LanguageHelper;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.Pack;
import com.telvevel.logocore.models.types.PackType;
import com.telvevel.logocore.utils.EventBus;
import com.telvevel.logocore.utils.AppEvent;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;

import app.resources.ResourceIds;
import app.resources.data.PackDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PacksViewModel {

    private final static String TAG="PacksViewModel";

    /**
     * Static and shared by all instances; an empty list is the signal to reload from
     * PackDataSource, so if the source returns no rows it is queried again on every call.
     */
    private static ArrayList<ContentValues> rawPacks = new ArrayList<>();
    private static LinkedHashMap<Integer,ContentValues> localizedPacks = new LinkedHashMap<>();
    /**
     * Seconds keyed by pack id; reload does not touch this map, so counters survive a rebuild.
     */
    private final HashMap<Integer, Integer> packRetryHurryCounter = new HashMap<>();

    private ConcurrentHashMap<Integer,Pack> packs = new ConcurrentHashMap<>();
    private CopyOnWriteArrayList<Pack> packsList = new CopyOnWriteArrayList<>();
    /**
     * Each value is a Collections.synchronizedList, which must be locked by hand while iterating,
     * as done in getCompletedPacksCountByType and getPacksListForDownload.
     */
    private ConcurrentHashMap<Integer,List<Pack>> packsListByType = new ConcurrentHashMap<>();

    private ConcurrentHashMap<Integer,Integer> packTypesLogoCount = new ConcurrentHashMap<>();

    private void dispatchPacksUpdatedEvent(){
        EventBus.post(AppEvent.PACKS_UPDATED);
    }

    public static ArrayList<ContentValues> getRawPacks() {

        // Raw and localized rows are loaded together, and only when rawPacks is empty;
        // reload(true) empties it so the next call rereads both.
        if(rawPacks.size() == 0){
            rawPacks = PackDataSource.getPacks();
            localizedPacks = PackDataSource.getLocalizedPacks();
        }
        return rawPacks;
    }

    // Saves pack data to db
    public static void sync_dbSave(SQLiteDatabase db, Pack packData){
        PackDataSource.savePack(db, packData);
    }

    // Initialization
    public void init()
    {
        fetch();
    }

    /**
     * fetch appends to the current collections and clears nothing, so it expects them empty;
     * reload creates fresh ones before calling init. Being synchronized keeps it from interleaving
     * with reload.
     */
    public synchronized void fetch(){

        Logger.log(TAG,"Fetch call start");

        ArrayList<Pack> _packs_list = new ArrayList<Pack>();

        ArrayList<ContentValues> _packs = getRawPacks();

        for (int i = 0; i < _packs.size(); i++) {

            ContentValues _pack = _packs.get(i);
            // Each pack starts with an answer count of 0 here.
            Pack _pm = new Pack(
                    _pack.getAsInteger("PID"),
                    _pack.getAsString("LANG"),
                    _pack.getAsInteger("TID"),
                    _pack.getAsString("NAME"),
                    _pack.getAsInteger("LOGOS_COUNT"),
                    0,
                    _pack.getAsInteger("ORDER"),
                    _pack.getAsInteger("UNLOCK_SCORE"),
                    _pack.getAsInteger("UNLOCK_LEVEL"),
                    _pack.getAsString("IMAGE"),
                    _pack.getAsString("ENABLED"),
                    _pack.getAsString("OPTIONS")
            );

            // Localize only if lang is not the default (en)
            if( !LanguageHelper.getLanguage().equals("en") ){
                // Check if this pack localised data exist
                if (localizedPacks.containsKey(_pm.getPid())){
                    ContentValues _localized = localizedPacks.get(_pm.getPid());
                    // Replacing values with localized ones
                    _pm.setName(_localized.getAsString("NAME").isEmpty() ? _pm.getName() : _localized.getAsString("NAME"));
                    _pm.setImage(_localized.getAsString("IMAGE").isEmpty() ? _pm.getImage() : _localized.getAsString("IMAGE"));
                }
            }

            // A repeated PID overwrites the map entry, but both packs still go into packsList and
            // the per-type list.
            packs.put(_pm.getPid(), _pm);

            _packs_list.add(_pm);

            if(packsListByType.containsKey(_pm.getTid())){
                packsListByType.get(_pm.getTid()).add(_pm);
            }else{
                List<Pack> list = Collections.<Pack>synchronizedList(new ArrayList<Pack>());
                list.add(_pm);
                packsListByType.put(_pm.getTid(), list);
            }

            // Prepare logo counts - sum of logos for each type
            int type_logo_count = packTypesLogoCount.containsKey(_pm.getTid()) ? packTypesLogoCount.get(_pm.getTid()):0;
            type_logo_count = type_logo_count + _pm.getLogosCount();

            packTypesLogoCount.put(_pm.getTid(), type_logo_count);
        }

        // Added in one addAll after the loop, so the copy-on-write list copies its array once
        // rather than once per pack.
        packsList.addAll(_packs_list);

        Logger.log(TAG,"Fetch call end");

    }

    public int getTypeLogoCount(int typeId ){
        return packTypesLogoCount.containsKey(typeId)? packTypesLogoCount.get(typeId) : 0;
    }

    /**
     * Summing the per-type totals gives the same result as summing every loaded pack's logo count.
     */
    public int getTotalLogoCount(){
        int total = 0;
        for (Integer value : packTypesLogoCount.values()) {
            total = total + value;
        }
        return total;
    }

    public SparseIntArray getEnabledPacksIds(){

        SparseIntArray _ids = new SparseIntArray();

        for( Pack p : packsList ){
            // Used as a set of enabled ids; every value is 1.
            if(p.isEnabled()) _ids.append(p.getPid(),1);
        }

        return _ids;
    }

    public ArrayList<Integer> getCompletedPacksIds(){

        ArrayList<Integer> _ids = new ArrayList<>();

        for( Pack p : packsList ){
            if(p.isCompleted()) _ids.add(p.getPid());
        }

        return _ids;
    }

    public int getCompletedPacksCountByType(int type_id){

        List<Pack> _packs = getPacksListByType(type_id);
        int count = 0;

        synchronized (_packs){
            for(Pack pack : _packs){
                // In multiple-choice mode a completed pack counts only once its answers reach its
                // logo count; a completed 20-logo pack with 19 answers is not counted.
                if( Config.multiple_choice_mode ? pack.isCompleted() && pack.getAnswersCount() >= pack.getLogosCount() : pack.isCompleted() )
                    count = count+1;
            }
        }

        return count;
    }

    public void onAnswersCountUpdated(){
        dispatchPacksUpdatedEvent();
    }

    public void setPackRetryTimeCounter(int packId, int secs){
        packRetryHurryCounter.put(packId,secs);
    }

    public int getPackRetryTimeCounter(Integer packId) {
        return packRetryHurryCounter.containsKey(packId)? packRetryHurryCounter.get(packId) : 0;
    }

    public Pack getPack(int pid) {

        // The daily puzzle id gets a new Pack on each call, built from fixed values and never
        // stored in packs.
        if(pid == Config.daily_puzzle_pid)
            return new Pack(Config.daily_puzzle_pid,"en", 0,
                    ResourceUtils.getString(ResourceIds.dailyPuzzlePackName),
                    0,
                    0, 0, 0,
                    0, "cat.png","n",""
            );

        return packs.get(pid);
    }

    public CopyOnWriteArrayList<Pack> getPacksList() {
        return packsList;
    }

    public List<Pack> getPacksListByType(int tid) {
        // An unknown type yields a new empty list that is not stored, so anything added to it is
        // lost.
        return packsListByType.get(tid) == null ? new ArrayList<Pack>() : packsListByType.get(tid);
    }

    public Pair<Integer,Integer> getUserUnlockedCompletePacksCounts(){
        int unlocked_packs = 0;
        int completed_packs = 0;

        for(Pack p : packsList){
            // Packs unlocked by default are left out of the unlocked count.
            if(p.isUnlocked() && ! p.isUnlockedByDefault()) unlocked_packs++;
            if(p.isCompleted()) completed_packs++;
        }

        return new Pair<>(unlocked_packs,completed_packs);
    }

    /**
     * Returns the locked pack of the current type that needs
     * the fewest answers to unlock (packs unlocked by default not included).
     */
    public Pack getNextPackToUnlock(){
        Pack packToUnlock = null;
        // Starting at MAX_VALUE makes the first eligible pack win; the strict comparison keeps the
        // earlier pack on ties, and null is returned if none qualify.
        int lowest_remaining = Integer.MAX_VALUE;
        for(Pack p : packsList){
            if(
                    !p.isUnlockedByDefault() &&
                            p.isLocked() &&
                            p.getTid() == Game.getTypeId() && lowest_remaining > p.getUnlockRemainingAnswersCount()
                    ){
                packToUnlock = p;
                lowest_remaining = p.getUnlockRemainingAnswersCount();
            }
        }

        return packToUnlock;
    }

    /**
     * Returns two Lists of not completed packs:
     *      PacksList unlocked
     *      PacksList locked
     */
    public Pair<ArrayList<Pack>,ArrayList<Pack>> getPacksListForDownload(){

        Logger.log(TAG,"Get Pack List call start");

        // Output order follows the pack type list, then each type's load order.
        LinkedHashMap<Integer, PackType> pt = Game.packTypesViewModel.getTypeList();
        ArrayList<PackType> packTypes = new ArrayList<>(pt.values());

        ArrayList<Pack> _packs_unlocked_list = new ArrayList<>();
        ArrayList<Pack> _packs_locked_list = new ArrayList<>();

        for (PackType _pt : packTypes) {

            if(packsListByType.get(_pt.getTid()) == null) continue;

            List<Pack> _packs = packsListByType.get(_pt.getTid());

            if (_packs != null) {

                // Locks the synchronized list so iteration cannot overlap a concurrent add.
                synchronized (_packs) {
                    for( Pack _pm : _packs ){

                        // Filter out completed packs
                        if(_pm.isCompleted()) continue;

                        if (!_pm.isLocked())
                            _packs_unlocked_list.add(_pm);
                        else
                            _packs_locked_list.add(_pm);
                    }
                }
            }
        }
        Logger.log(TAG,"Get Pack List call end");
        return new Pair<ArrayList<Pack>, ArrayList<Pack>>(_packs_unlocked_list,_packs_locked_list);
    }

    /**
     * With reset_cached_data false, the cached static rows are reused and only the Pack objects
     * are rebuilt, with localization applied again for the current language. New collections are
     * assigned rather than cleared, so callers still holding the old packsList keep the old
     * contents.
     */
    public synchronized void reload(boolean reset_cached_data){
        Logger.log("LogosSynchronizer","PacksModel reload called!");

        if (reset_cached_data) {
            rawPacks = new ArrayList<>();
            localizedPacks = new LinkedHashMap<>();
        }

        packs = new ConcurrentHashMap<>();
        packsList = new CopyOnWriteArrayList<>();
        packsListByType = new ConcurrentHashMap<>();
        packTypesLogoCount = new ConcurrentHashMap<>();

        init();

        dispatchPacksUpdatedEvent();
    }
}
