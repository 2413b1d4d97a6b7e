/*
 * Operations to register an e-mail with a language and to check tokens.
 */
package games.my.mrgs.coppa.internal.api;

import java.util.List;

public interface CoppaApi {

    void createEmail(String email, String lang, Callback callback);

    void checkEmail(List<String> tokens, Callback callback);
}
