package games.my.mrgs.ump.internal.api

import games.my.mrgs.internal.MRGSHost
import games.my.mrgs.internal.api.RestClient

/** What the UMP check needs: the SDK's back-end URLs and the client that calls it. */
internal class UmpRequestContext(val settings: MRGSHost, val restClient: RestClient)
