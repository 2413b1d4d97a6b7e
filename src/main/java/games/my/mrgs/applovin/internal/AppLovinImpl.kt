package games.my.mrgs.applovin.internal

/** The MRGSAppLovin instance: a wrapper of the revenue subscriber. */
class AppLovinImpl : AppLovinWrapper()
