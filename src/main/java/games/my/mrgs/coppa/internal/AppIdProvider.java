/*
 * Supplies the app id to the COPPA API by reading it from CoppaIml on each get(). The api is built
 * before setUp runs, so it still sees credentials that are set later.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.utils.optional.Provider;

class AppIdProvider implements Provider<String> {

    private final CoppaIml coppaIml;

    AppIdProvider(CoppaIml coppaIml) {
        this.coppaIml = coppaIml;
    }

    @Override
    public String get() {
        return coppaIml.getAppId();
    }

}
