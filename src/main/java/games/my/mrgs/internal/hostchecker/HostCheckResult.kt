/*
 * Holds a host check's outcome as reachable and unreachable host lists, both copied at
 * construction so later edits to the caller's lists are not seen.
 */
package games.my.mrgs.internal.hostchecker

import games.my.mrgs.MRGSHostChecker

internal class HostCheckResult(
    hosts: List<MRGSHostChecker.HostInfo>,
    unreachableHosts: List<MRGSHostChecker.UnreachableHostInfo>
): MRGSHostChecker.HostCheckResult {

    private val hosts: List<MRGSHostChecker.HostInfo>
    private val unreachableHosts: List<MRGSHostChecker.UnreachableHostInfo>

    init {
        this.hosts = hosts.toList()
        this.unreachableHosts = unreachableHosts.toList()
    }

    override fun getBestHost(): MRGSHostChecker.HostInfo? {
        // Relies on list order: the first reachable host counts as best, and an empty list gives
        // null.
        return hosts.firstOrNull()
    }

    override fun getHosts(): List<MRGSHostChecker.HostInfo> {
        return hosts
    }

    override fun getUnreachableHosts(): List<MRGSHostChecker.UnreachableHostInfo> {
        return unreachableHosts
    }
}
