/*
 * Immutable value holding an address, a token and a millisecond timestamp. toJson writes these
 * under the same three keys that the JSONObject constructor reads back, so the two form a round
 * trip.
 */
package games.my.mrgs.coppa.internal;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class Email {

    private final String email;
    private final String token;
    private final long timestamp;

    public Email(String email, String token) {
        this.email = email;
        this.token = token;
        // Stamps a new entry with the current wall-clock time in milliseconds.
        this.timestamp = System.currentTimeMillis();
    }

    @SneakyThrows
    public Email(JSONObject json) {
        this.email = json.getString("email");
        this.token = json.getString("token");
        this.timestamp = json.getLong("timestamp");
    }

    public static Email create(String email, String token) {
        return new Email(email, token);
    }

    public static Email from(JSONObject object) {
        return new Email(object);
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @SneakyThrows
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("email", email);
        json.put("token", token);
        json.put("timestamp", timestamp);
        return json;
    }
}
