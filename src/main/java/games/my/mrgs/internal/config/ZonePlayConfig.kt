/*
 * Reads the extendedStatisticsEnabled flag from JSON; only the value 1 enables it, and a missing
 * field counts as disabled.
 */
package games.my.mrgs.internal.config

import org.json.JSONObject

internal class ZonePlayConfig(json: JSONObject) {
    private val isExtendedStatisticsEnabled: Boolean = json.optInt("extendedStatisticsEnabled", 0) == 1

    override fun toString() = "ZonePlayConfig(isExtendedStatisticsEnabled=$isExtendedStatisticsEnabled)"
}
