package games.my.mrgs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/** An error with a domain, a code and a text, passed to callbacks across the SDK. */
public class MRGSError implements Parcelable {

    public static final String MRGS_DOMAIN = "games.my.mrgs";

    private final String domain;
    private final int errorCode;
    private final String errorText;

    public MRGSError(int code, String text) {
        this(MRGS_DOMAIN, code, text);
    }

    public MRGSError(String domain, int code, String text) {
        this.domain = domain;
        this.errorCode = code;
        this.errorText = text;
    }

    protected MRGSError(Parcel in) {
        domain = in.readString();
        errorCode = in.readInt();
        errorText = in.readString();
    }

    public String getDomain() {
        return domain;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(domain);
        dest.writeInt(errorCode);
        dest.writeString(errorText);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            return new MRGSError(in);
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    @NonNull
    @Override
    public String toString() {
        return "MRGSError{domain='" + domain + "', code=" + errorCode + ", text='" + errorText + "'}";
    }
}
