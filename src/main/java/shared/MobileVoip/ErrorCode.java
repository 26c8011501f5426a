package shared.MobileVoip;

import android.content.Context;

import solredor.VoipJumper.R;

/**
 * The engine's result codes, with the header and text the app shows for them. A code the app does
 * not know reads as eUnknownError.
 */
public enum ErrorCode {
	eNoError(0, R.string.ErrorCode_NoError_Header, R.string.ErrorCode_NoError_Text),
	connectionLostError(1, R.string.ErrorCode_ConnectionLost_Header, R.string.ErrorCode_ConnectionLost_Text),
	eUnknownError(-1, R.string.ErrorCode_Unknown_Header, R.string.ErrorCode_Unknown_Text);

	private final int code;
	private final int header;
	private final int text;

	ErrorCode(int code, int header, int text) {
		this.code = code;
		this.header = header;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public static ErrorCode fromCode(int code) {
		for (ErrorCode e : values()) {
			if (e.code == code) {
				return e;
			}
		}
		return eUnknownError;
	}

	public static String getHeader(ErrorCode error, Context context) {
		return context.getString(error.header);
	}

	public static String getText(ErrorCode error, Context context) {
		return context.getString(error.text);
	}
}
