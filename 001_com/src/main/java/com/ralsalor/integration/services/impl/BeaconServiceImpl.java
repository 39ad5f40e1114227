package com.ralsalor.integration.services.impl;

import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.type.BeaconModel;
import com.ralsalor.common.type.BeaconTriggerAssociationDetailModel;
import com.ralsalor.common.type.BeaconTriggerAssociationModel;
import com.ralsalor.common.type.BeaconTriggerModel;
import com.ralsalor.integration.services.api.BeaconDetails;
import com.ralsalor.integration.services.api.BeaconService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Manages beacons/triggers/associations. Note: this is the in-memory implementation.
 */
public class BeaconServiceImpl implements BeaconService {

    private final static RalsalorServerLogger logger = new RalsalorServerLogger(
            BeaconServiceImpl.class,
            RalsalorLogger.MessagesBundles.CORE);

    private final static Pattern MATCH_ANY_STRING = Pattern.compile(".*");
    private final static String HASH = "#";
    private final static String OR = "|";
    private final static String ANY_VALID_MAJOR_OR_MINOR_PATTERN = "\\d{1,5}";

    /**
     * Beacons are stored under key(), e.g. uuid U, major 1, minor 2 gives "U#1#2", and triggers
     * under their trigger name. Both caches are shared by all applications, while
     * associationsCache refers to entries only by these keys.
     */
    private Map<String, BeaconModel> beaconsCache;
    private Map<String, BeaconTriggerModel> triggersCache;
    //{appName -> {beacon key -> [triggers names]}} 
    private Map<String, Map<String, Set<String>>> associationsCache;

    public BeaconServiceImpl() {
        this.beaconsCache = new HashMap<String, BeaconModel>();
        this.triggersCache = new HashMap<String, BeaconTriggerModel>();
        this.associationsCache = new HashMap<String, Map<String, Set<String>>>();
    }

    @Override
    public synchronized void addBeacon(BeaconModel beacon) {
        final String SOURCEMETHOD = "addBeacon";
        logger.entering(SOURCEMETHOD);

        String beaconKey = key(beacon);
        //replace only if already present
        if (beaconsCache.containsKey(beaconKey)) {
            // A beacon only enters the cache through addAssociations. Here an unknown key is
            // ignored, and a known one has its model replaced for every application using it.
            beaconsCache.put(beaconKey, beacon);
        }

        logger.exiting(SOURCEMETHOD);
    }

    @Override
    public synchronized void deleteBeacon(BeaconModel beacon) {
        final String SOURCEMETHOD = "deleteBeacon";
        logger.entering(SOURCEMETHOD);

        String beaconKey = key(beacon);
        //if exists ...
        if (beaconsCache.containsKey(beaconKey)) {
            //remove beacon
            beaconsCache.remove(beaconKey);
            //remove all associations (second level map in associations cache)
            Collection<Map<String, Set<String>>> allAssociations = associationsCache.values();
            for (Map<String, Set<String>> appAssociations : allAssociations) {
                // Removing the key from every application drops all its trigger links; the
                // triggers themselves stay in triggersCache.
                appAssociations.remove(beaconKey);
            }
        }

        logger.exiting(SOURCEMETHOD);
    }

    @Override
    public synchronized void addTrigger(BeaconTriggerModel trigger) {
        final String SOURCEMETHOD = "addTrigger";
        logger.entering(SOURCEMETHOD);

        String triggerKey = trigger.getTriggerName();
        //replace only if already present
        if (triggersCache.containsKey(triggerKey)) {
            // Same rule as addBeacon: unknown trigger names are ignored, and new triggers only
            // arrive through addAssociations.
            triggersCache.put(triggerKey, trigger);
        }

        logger.exiting(SOURCEMETHOD);
    }

    @Override
    public synchronized void deleteTrigger(BeaconTriggerModel trigger) {
        final String SOURCEMETHOD = "deleteTrigger";
        logger.entering(SOURCEMETHOD);

        String triggerKey = trigger.getTriggerName();
        //if exists ...
        if (triggersCache.containsKey(triggerKey)) {
            //remove trigger
            triggersCache.remove(triggerKey);
            //remove all associations that contain the trigger
            Collection<Map<String, Set<String>>> allAssociations = associationsCache.values();
            for (Map<String, Set<String>> appAssociations : allAssociations) {
                // Beacon keys are collected and removed only after the scan, because removing from
                // appAssociations while iterating its keySet would throw
                // ConcurrentModificationException. Changing the trigger sets during the scan is
                // fine, since they are values, not keys.
                Set<String> toRemoveAppAssociations = new HashSet<String>();
                Set<String> beaconKeys = appAssociations.keySet();
                for (String beaconKey : beaconKeys) {
                    Set<String> triggers = appAssociations.get(beaconKey);
                    if (triggers.contains(triggerKey)) {
                        triggers.remove(triggerKey);
                        // Only beacons that lost their last trigger here are dropped; a beacon
                        // whose set was already empty keeps its entry.
                        if (triggers.isEmpty()) {
                            toRemoveAppAssociations.add(beaconKey);
                        }
                    }
                }
                if (!toRemoveAppAssociations.isEmpty()) {
                    for (String toRemoveAppAssociation : toRemoveAppAssociations) {
                        appAssociations.remove(toRemoveAppAssociation);
                    }
                }
            }
        }

        logger.exiting(SOURCEMETHOD);
    }

    @Override
    public synchronized void addAssociations(String appName, BeaconModel[] beacons,
            BeaconTriggerModel[] triggers) {
        final String SOURCEMETHOD = "addAssociations";
        logger.entering(SOURCEMETHOD);

        Map<String, Set<String>> appAssociations = associationsCache.get(appName);
        if (appAssociations == null) { //create new
            appAssociations = new HashMap<String, Set<String>>();
            associationsCache.put(appName, appAssociations);
        }

        // Every beacon is linked to every trigger: 2 beacons and 3 triggers give 6 pairs. With no
        // triggers the beacon still gets an empty set, so get returns it, but deleteAssociation
        // counts it as unused.
        for (BeaconModel beacon : beacons) {
            String beaconKey = key(beacon);
            //add beacon
            beaconsCache.put(beaconKey, beacon);

            //get already existing associated triggers for this beacon
            Set<String> associatedTriggers = appAssociations.get(beaconKey);
            if (associatedTriggers == null) {//create new
                associatedTriggers = new HashSet<String>();
                appAssociations.put(beaconKey, associatedTriggers);
            }

            for (BeaconTriggerModel trigger : triggers) {
                String triggerKey = trigger.getTriggerName();
                //add trigger
                triggersCache.put(triggerKey, trigger);
                //associate with beacon
                //note: no duplicates (as associatedTriggers is Set)
                associatedTriggers.add(triggerKey);
            }
        }

        logger.exiting(SOURCEMETHOD);
    }

    @Override
    public synchronized void deleteAssociation(String appName,
            BeaconTriggerAssociationModel association) {
        final String SOURCEMETHOD = "deleteAssociation";
        logger.entering(SOURCEMETHOD);

        String beaconKey = key(association);
        String triggerName = association.getTriggerName();
        Map<String, Set<String>> appAssociations = associationsCache.get(appName);

        //for appName and beaconKey : remove trigger name
        Set<String> triggerNames = appAssociations == null ? null : appAssociations.get(beaconKey);
        if (triggerNames == null) {
            logger.exiting(SOURCEMETHOD);
            return;
        }
        if (triggerNames.contains(triggerName)) {
            triggerNames.remove(triggerName);
        }

        //if no triggers (left) : remove beaconKey
        if (triggerNames.isEmpty()) {
            appAssociations.remove(beaconKey);
        }

        //if beacon is not used by any application : delete beacon from cache
        //if trigger is not used by any application : delete trigger from cache
        boolean deleteBeaconFromCache = true;
        boolean deleteTriggerFromCache = true;

        Collection<Map<String, Set<String>>> allAssociations = associationsCache.values();
        for (Map<String, Set<String>> otherAppAssociations : allAssociations) {
            //if beaconKey is not used by any application, it is deleted from beacon cache
            //if beaconKey is used by an application, it is kept in beacon cache
            if (otherAppAssociations.containsKey(beaconKey)) {
                Set<String> otherTriggerNames = otherAppAssociations.get(beaconKey);
                //if not empty, keep the beacon, as it is associated with at least one trigger
                deleteBeaconFromCache &= otherTriggerNames.isEmpty();
            }
            // if trigger is not used by any application, it is deleted from trigger cache
            // if trigger is used by an application, it is kept in trigger cache
            // as trigger is not grouped by beaconKey, all associations of the application must be browsed
            Collection<Set<String>> triggerNameValues = otherAppAssociations.values();
            // A trigger name can sit under any beacon key, so every set of every application is
            // checked.
            for (Set<String> triggerNamesOfBeacon : triggerNameValues) {
                //if triggerName is among triggers of a beacon, don't delete triggerName from cache
                deleteTriggerFromCache &= !triggerNamesOfBeacon.contains(triggerName);
            }
        }

        //delete beacon
        if (deleteBeaconFromCache) {
            beaconsCache.remove(beaconKey);
        }
        //delete trigger
        if (deleteTriggerFromCache) {
            triggersCache.remove(triggerName);
        }

        logger.exiting(SOURCEMETHOD);
    }

    @Override
    public synchronized void addAssociations(String appName, BeaconTriggerAssociationDetailModel[] associationDetails) {
        final String SOURCEMETHOD = "addAssociations";
        logger.entering(SOURCEMETHOD);

        Map<String, Set<String>> appAssociations = associationsCache.get(appName);
        if (appAssociations == null) { //create new
            appAssociations = new HashMap<String, Set<String>>();
            associationsCache.put(appName, appAssociations);
        }

        // Each detail links exactly one beacon to one trigger, so no cross product is formed.
        for (BeaconTriggerAssociationDetailModel associationDetail : associationDetails) {
            String beaconKey = key(associationDetail.getBeacon());
            //add beacon
            beaconsCache.put(beaconKey, associationDetail.getBeacon());

            //get already existing associated triggers for this beacon
            Set<String> associatedTriggers = appAssociations.get(beaconKey);
            if (associatedTriggers == null) {//create new
                associatedTriggers = new HashSet<String>();
                appAssociations.put(beaconKey, associatedTriggers);
            }

            BeaconTriggerModel trigger = associationDetail.getBeaconTrigger();
            String triggerKey = trigger.getTriggerName();
            //add trigger
            triggersCache.put(triggerKey, trigger);
            //associate with beacon
            //note: no duplicates (as associatedTriggers is Set)
            associatedTriggers.add(triggerKey);
        }

        logger.exiting(SOURCEMETHOD);
    }

    @Override
    public synchronized BeaconDetails get(String appName, BeaconModel[] beacons) {
        // A null or empty array applies no beacon filter and returns every association of the
        // application.
        if (beacons == null || beacons.length == 0) {
            //if no beacons : return all associations for given appName (no filtering by beacons)
            return get(appName, MATCH_ANY_STRING);
        } else {
            return get(appName, buildBeaconPattern(beacons));
        }
    }

    /**
     * Builds a pattern matching the keys of the given beacons, joined with OR.
     * If any of the given beacons has no uuid, MATCH_ANY_STRING is returned.
     * 
     * @param beacons
     * @return the pattern matching the given beacons
     */
    private Pattern buildBeaconPattern(BeaconModel[] beacons) {
        StringBuilder patternBuilder = new StringBuilder();

        int beaconsSize = beacons.length;
        for (int idx = 0; idx < beaconsSize; idx++) {
            BeaconModel beacon = beacons[idx];
            //if any uuid is not valid -> return the most 'wild' (match any) pattern
            if (beacon.getUuid() == null) {
                // One beacon without a uuid widens the whole query to every beacon of the
                // application, not only that one.
                return MATCH_ANY_STRING;
            }
            patternBuilder.append(buildBeaconWildPattern(beacon));
            //if not last - append OR
            if (idx != beaconsSize - 1) {
                // Alternatives are joined at the top level, so under matches() "A#1#2|B#3#4" must
                // equal one whole key.
                patternBuilder.append(OR);
            }
        }

        return Pattern.compile(patternBuilder.toString());
    }

    /**
     * Builds the pattern for a single beacon: UUID#MAJOR#MINOR, where a major or minor
     * of -1 is replaced by a pattern matching any number of 1 to 5 digits.
     * 
     * @param beacon
     * @return the pattern for the given beacon
     */
    private String buildBeaconWildPattern(BeaconModel beacon) {
        String uuid = beacon.getUuid();
        int major = beacon.getMajor();
        int minor = beacon.getMinor();

        StringBuilder patternBuilder = new StringBuilder();

        patternBuilder.append(uuid);
        patternBuilder.append(HASH);
        //if no major : any number of 1 to 5 digits
        if (major == -1) {
            patternBuilder.append(ANY_VALID_MAJOR_OR_MINOR_PATTERN);
        } else {
            patternBuilder.append(major);
        }
        patternBuilder.append(HASH);
        //if no minor : any number of 1 to 5 digits
        if (minor == -1) {
            patternBuilder.append(ANY_VALID_MAJOR_OR_MINOR_PATTERN);
        } else {
            patternBuilder.append(minor);
        }
        return patternBuilder.toString();
    }

    private BeaconDetails get(String appName, Pattern pattern) {
        Map<String, BeaconModel> beacons = new HashMap<String, BeaconModel>();
        Map<String, BeaconTriggerModel> beaconTriggers = new HashMap<String, BeaconTriggerModel>();
        Collection<BeaconTriggerAssociationModel> beaconTriggerAssociations = new ArrayList<BeaconTriggerAssociationModel>();

        Map<String, Set<String>> appAssociations = associationsCache.get(appName);
        // A missing or empty application yields a BeaconDetails with three empty collections.
        if (appAssociations != null && !appAssociations.isEmpty()) {
            Set<Map.Entry<String, Set<String>>> appAssociationEntries = appAssociations.entrySet();
            for (Map.Entry<String, Set<String>> appAssociationEntry : appAssociationEntries) {
                String beaconKey = appAssociationEntry.getKey();
                Set<String> triggerNames = appAssociationEntry.getValue();

                //if beacon key matches pattern
                if (pattern.matcher(beaconKey).matches()) {
                    //get beacon
                    BeaconModel beaconModel = beaconsCache.get(beaconKey);
                    // Beacons and triggers are collected in maps keyed like the caches, so each is
                    // returned once however many associations share it. The association list holds
                    // one entry per beacon-trigger pair.
                    beacons.put(beaconKey, beaconModel);
                    for (String triggerName : triggerNames) {
                        //get trigger
                        BeaconTriggerModel triggerModel = triggersCache.get(triggerName);
                        beaconTriggers.put(triggerName, triggerModel);
                        // Each association is rebuilt from the cached models, so a trigger name
                        // linked here must still be present in triggersCache.
                        BeaconTriggerAssociationModel association = new BeaconTriggerAssociationModel(triggerModel.getTriggerName(),
                                beaconModel.getUuid(), beaconModel.getMajor(), beaconModel.getMinor());
                        beaconTriggerAssociations.add(association);

                    }
                }

            }
        }

        return new BeaconDetails(beaconTriggerAssociations, beaconTriggers.values(), beacons.values());
    }

    private String key(BeaconModel beacon) {
        return key(beacon.getUuid(), beacon.getMajor(), beacon.getMinor());
    }

    private String key(BeaconTriggerAssociationModel association) {
        return key(association.getUuid(), association.getMajor(), association.getMinor());
    }

    /**
     * Major and minor are written in decimal, so negative values keep their minus sign: ("U", 1,
     * -1) gives "U#1#-1".
     */
    private String key(String uuid, int major, int minor) {
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append(uuid);
        keyBuilder.append(HASH);
        keyBuilder.append(major);
        keyBuilder.append(HASH);
        keyBuilder.append(minor);
        return keyBuilder.toString();
    }
}
