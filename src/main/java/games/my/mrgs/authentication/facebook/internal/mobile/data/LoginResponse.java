/*
 * Turns the redirect URL of the web login dialog into a Parcelable result that can travel in a
 * Bundle through a ResultReceiver. A token is taken only when the state returned in the URL equals
 * the one the dialog was opened with. The error flag is set by an error parameter or by a missing
 * or invalid token, and an MRGSError is built only from the error parameters.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

public class LoginResponse implements Parcelable {

	public static final Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {
		@Override
		public LoginResponse createFromParcel(Parcel in) {
			return new LoginResponse(in);
		}

		@Override
		public LoginResponse[] newArray(final int size) {
			return new LoginResponse[size];
		}
	};

	private final boolean isError;
	private MRGSError error;
	private Token token;
	private long expires;

	/**
	 * Example: a matching state and a valid token with no error parameter gives isError false. A
	 * mismatched state with no error parameter leaves the token null, so isError is true while
	 * error stays null.
	 */
	public LoginResponse(@NonNull final String url, String expectedState) {
		Bundle parameters = Utility.parseResponseUri(url);

		String receivedState = parameters.getString("state");
		// An empty returned state is rejected even if the expected state is also empty.
		if (!MRGSStringUtils.isEmpty(receivedState) && receivedState.equals(expectedState)) {
			token = Token.fromBundle(parameters);
		}

		String errString = parameters.getString("error");
		if (errString == null) {
			isError = !(token != null && token.isValid());
			return;
		}

		isError = true;
		// For example, error=access_denied with no description yields the message "access_denied:
		// Unknown error.".
		String errDescription = parameters.getString("error_description", "Unknown error.");
		error = AuthErrors.apiError(errString + ": " + errDescription);
	}

	/**
	 * Fields are read in the order writeToParcel writes them: flag byte, error, token, expires.
	 */
	protected LoginResponse(Parcel parcel) {
		isError = parcel.readByte() != 0;
		error = parcel.readParcelable(MRGSError.class.getClassLoader());
		token = parcel.readParcelable(Token.class.getClassLoader());
		expires = parcel.readLong();
	}

	public boolean isError() {
		return isError;
	}

	@NonNull
	public Optional getError() {
		return Optional.ofNullable(error);
	}

	public Token getToken() {
		return token;
	}

	public long getExpires() {
		return expires;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeByte((byte) (isError ? 1 : 0));
		dest.writeParcelable(error, flags);
		dest.writeParcelable(token, flags);
		dest.writeLong(expires);
	}
}
