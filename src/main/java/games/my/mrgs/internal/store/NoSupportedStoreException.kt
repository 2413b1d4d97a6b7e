package games.my.mrgs.internal.store

/** No store of the app's platform can give the country. */
class NoSupportedStoreException(message: String) : Exception(message)
