/*
 * Keeps one shared mapping between ERP groups, the variables each group may see, and derived
 * "combined" groups, and persists it to a config file. getInstance loads the stored state once.
 * buildFromJson replaces the groups from JSON only when they differ, then recomputes the derived
 * maps through buildGroupConfig and writes everything back through saveToConfig. Variable lookups
 * uppercase the name, so matching ignores case. isVariableVisible asks whether a variable's
 * combined groups include the one assigned to a given ERP group.
 */
package de.rennevio.catalogsearch.lucene.index;

import de.rennevio.catalogsearch.CADENAS;
import de.rennevio.util.PConfig;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErpConfiguration {
    /**
     * Created lazily by the synchronized getInstance.
     */
    private static ErpConfiguration instance = null;

    private static class Group {
        /**
         * Variable names exactly as configured; case is normalized only when buildGroupConfig
         * builds the lookup map.
         */
        Set<String> varList = new HashSet<>();
    }

    /**
     * ERP group name to its variables; buildFromJson swaps in a whole new map, so this field is
     * not final.
     */
    private Map<String, Group> erpGroups = new HashMap<>();
    /**
     * Uppercased variable name to the names of every combined group whose variable set contains
     * it.
     */
    private final Map<String, Set<String>> groupsByVarName = new HashMap<>();
    /**
     * ERP group name to its combined group; groups with identical variable sets share one name.
     */
    private final Map<String, String> erpGroupToCombinedGroup = new HashMap<>();
    /**
     * Set only when buildFromJson installs new groups; saveToConfig writes only while it is set.
     */
    private boolean modified = false;
    /**
     * Recorded by loadFromConfig and reused by buildFromJson when saving.
     */
    private String configPath = "";

    /**
     * Gives each distinct variable set the name "group" plus the number of distinct sets seen
     * before it. For example, A={X,Y}, B={Y,X} and C={Z} yield two combined groups, with A and B
     * sharing one. HashMap iteration decides the numbering, so names can differ between rebuilds.
     */
    private void buildGroupConfig() {
        Map<Set<String>, String> groupLookup = new HashMap<>();

        // Both derived maps are cleared first, so entries from groups that were removed do not
        // survive.
        erpGroupToCombinedGroup.clear();
        groupsByVarName.clear();
        erpGroups.forEach((groupName, group) -> {
            // Sets compare by content as keys, so equal variable lists reuse the name already
            // assigned.
            String combinedGroup = groupLookup.computeIfAbsent(group.varList, (key) -> "group" + groupLookup.size());
            erpGroupToCombinedGroup.put(groupName, combinedGroup);
        });

        groupLookup.forEach((varList, groupName) -> {
            for (String varName : varList) {
                // Uppercased to match the toUpperCase calls in every lookup method.
                varName = varName.toUpperCase();
                Set<String> groups = groupsByVarName.computeIfAbsent(varName, (key) -> new HashSet<>());
                groups.add(groupName);
            }
        });
    }

    /**
     * getJSONObject throws if "groups" is missing; a group without a "varList" array gets an empty
     * set.
     */
    private Map<String, Group> parseFromJson(JSONObject jConfig) {
        Map<String, Group> groups = new HashMap<>();
        JSONObject jGroups = jConfig.getJSONObject("groups");
        for (String groupName : jGroups.keySet()) {
            JSONObject jGroup = jGroups.getJSONObject(groupName);
            Group group = new Group();
            JSONArray jVarList = jGroup.optJSONArray("varList");
            if (jVarList != null) {
                for (int i = 0; i < jVarList.length(); i++) {
                    group.varList.add(jVarList.getString(i));
                }
            }
            groups.put(groupName, group);
        }

        return groups;
    }

    /**
     * Returns true when the configs differ: a different size, a group name missing from the old
     * config, or a changed variable set.
     */
    private boolean compareErpGroups(Map<String, Group> oldConfig, Map<String, Group> newConfig) {
        if (oldConfig.size() != newConfig.size()) {
            return true;
        }
        for (Map.Entry<String, Group> entry : newConfig.entrySet()) {
            Group oldGroup = oldConfig.get(entry.getKey());
            if (oldGroup == null) {
                return true;
            }
            if (!entry.getValue().varList.equals(oldGroup.varList)) {
                return true;
            }
        }

        return false;
    }

    private ErpConfiguration() {

    }

    /**
     * The first call also loads erp.cfg from the index directory.
     */
    public static synchronized ErpConfiguration getInstance() {
        if (instance == null) {
            instance = new ErpConfiguration();
            String configPath = Paths.get(CADENAS.CADENAS_INDEX, "erp.cfg").toString();
            instance.loadFromConfig(configPath);
        }
        return instance;
    }

    public synchronized boolean isValid() {
        // A config whose groups all have empty variable lists maps no variables and so counts as
        // invalid.
        return !groupsByVarName.isEmpty();
    }

    public synchronized void buildFromJson(JSONObject jConfig) {
        Map<String, Group> newConfig = parseFromJson(jConfig);
        if (newConfig.isEmpty()) {
            return;
        }
        // While the current state is invalid, new groups are installed even if they equal the old
        // ones.
        if (this.isValid()) {
            if (!compareErpGroups(erpGroups, newConfig)) {
                return;
            }
        }

        erpGroups = newConfig;
        modified = true;

        buildGroupConfig();
        saveToConfig(configPath);
    }

    public synchronized void saveToConfig(String configPath) {
        if (!modified) {
            return;
        }

        // The flag is cleared before writing, so a failed write is not retried by a later call.
        modified = false;
        try (PConfig config = new PConfig(configPath)) {
            // The file is rewritten completely from the in-memory state.
            config.clearConfig();

            erpGroups.forEach((name, group) -> {
                // Each ERP group gets its own block with a Variables key; the CombinedGroups and
                // VarsToGroups blocks hold name-keyed entries, matching what loadFromConfig reads.
                config.writeString("Variables", name, String.join(",", group.varList));
                config.writeString(name, "CombinedGroups", erpGroupToCombinedGroup.getOrDefault(name, ""));
            });

            groupsByVarName.forEach((varName, groups) -> {
                config.writeString(varName, "VarsToGroups", String.join(",", groups));
            });

            config.write();
        }
    }

    /**
     * Derived maps are read back as stored rather than recomputed, and modified stays false.
     */
    private void loadFromConfig(String configPath) {
        this.configPath = configPath;
        try (PConfig config = new PConfig(configPath)) {
            String[] varNames = config.getKeys("VarsToGroups");
            if (varNames != null) {
                for (String varName : varNames) {
                    String[] groupNames = config.getStringArray(varName, "VarsToGroups");
                    groupsByVarName.put(varName.toUpperCase(), new HashSet<>(Arrays.asList(groupNames)));
                }
            }

            String[] erpGroups = config.getKeys("CombinedGroups");
            if (erpGroups != null) {
                for (String erpGroup : erpGroups) {
                    String combinedGroup = config.getValue(erpGroup, "CombinedGroups");
                    if (combinedGroup == null || combinedGroup.isEmpty()) {
                        continue;
                    }
                    erpGroupToCombinedGroup.put(erpGroup, combinedGroup);
                }
            }

            // Every block is tried; only those with a non-empty Variables entry become groups.
            String[] blocks = config.getBlocks();
            if (blocks != null && blocks.length > 0) {

                for (String block : blocks) {
                    String[] variables = config.getStringArray("Variables", block);
                    if (variables == null || variables.length == 0) {
                        continue;
                    }
                    Group group = new Group();
                    group.varList = new HashSet<>(Arrays.asList(variables));
                    this.erpGroups.put(block, group);
                }
            }
        }
    }

    public synchronized Set<String> getGroupsForVarName(String varName) {
        // Returns null for an unknown variable, and returns the internal set, not a copy.
        return groupsByVarName.get(varName.toUpperCase());
    }

    public synchronized String getCombinedGroup(String erpGroup) {
        return erpGroupToCombinedGroup.get(erpGroup);
    }

    public synchronized boolean isErpVariable(String variable) {
        return groupsByVarName.containsKey(variable.toUpperCase());
    }

    public synchronized boolean isVariableVisible(String variable, String groupName) {
        Set<String> groups = groupsByVarName.get(variable.toUpperCase());
        // not an ERP variable
        if (groups == null) {
            return false;
        }
        // unknown ERP group
        String combinedGroup = erpGroupToCombinedGroup.get(groupName);
        if (combinedGroup == null) {
            return false;
        }

        return groups.contains(combinedGroup);
    }
}
