package games.my.mrgs.gdpr.internal;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The compliance service's answer: the current agreement (version, time, publisher), where the
 * user is and which laws apply, the server time, the age gate flags. The JSON is kept as received,
 * so that it is stored with every key (the UMP check reads "showUmp" from it).
 */
public class ComplianceInfo {

    private final JSONObject json;

    public ComplianceInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    public int getAgreementVersion() {
        return json.optInt("agreementVersion", 1);
    }

    public long getAgreementTime() {
        return json.optLong("agreementTime");
    }

    public String getPublisher() {
        return json.optString("publisher", null);
    }

    public int getPublisherAgreementVersion() {
        return json.optInt("publisherAgreementVersion");
    }

    public String getCountry() {
        return json.optString("country", null);
    }

    public boolean isUnderGDPR() {
        return json.optBoolean("isUnderGDPR");
    }

    public boolean isUnderPIPA() {
        return json.optBoolean("isUnderPIPA");
    }

    public boolean isUnderCOPPA() {
        return json.optBoolean("isUnderCOPPA");
    }

    public boolean isUnderBrazilLGPD() {
        return json.optBoolean("isUnderBrazilLGPD");
    }

    public long getServerTimeUnix() {
        return json.optLong("serverTime");
    }

    public boolean getSkipAgeGate() {
        return json.optBoolean("skipAgeGate");
    }

    public boolean getSkipAgeGateErrors() {
        return json.optBoolean("skipAgeGateErrors");
    }

    @NonNull
    @Override
    public String toString() {
        return "ComplianceInfo" + json;
    }
}
