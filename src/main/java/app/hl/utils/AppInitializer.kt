package app.hl.utils

import app.feed2.DebugMenuPage

/**
 * A/B experiment groups, such as the feed variant of the "shl_2024_test_3" experiment. No response
 * of the backend carries an assigned group, so a group only comes from the debug menu's feed
 * variant override (DebugMenuPage.FeedVariant).
 */
object AppInitializer {
    /**
     * The group the server assigned for this experiment key. None is assigned, so this is null.
     */
    fun getExperimentGroup(key: String): String? {
        return null
    }

    /**
     * The variant to use: the debug menu's override while it is on, unless ignoreOverride is set,
     * otherwise the assigned group. Null means no variant, so none is sent.
     */
    fun getVariant(key: String, ignoreOverride: Boolean = false): String? {
        // The override wins unless ignoreOverride is set, even when the override's variant is
        // null.
        if (!ignoreOverride && DebugMenuPage.isOverrideEnabled()) return DebugMenuPage.currentVariant()
        return getExperimentGroup(key)
    }

    /**
     * The test group reported with every analytics event: the feed variant in use.
     */
    fun getTestGroup(): String? {
        // Null whenever the debug override is off, because getExperimentGroup always returns null.
        return getVariant("shl_2024_test_3")
    }
}
