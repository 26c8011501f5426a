/*
 * Callbacks ending a local access number request, keyed by request reference. Success carries the
 * number to use. Failure carries an ELocalAccessResult reason and a description.
 */
package GarleLin.LocalAccess;

public interface ILocalAccess
{
	void ILocalAccessResultOk(int iRequestReference, String sLocalAccessNumberToUse);

	void ILocalAccessResultError(int iRequestReference, ELocalAccessResult eLocalAccessResult, String sDescription);

	public enum ELocalAccessResult
	{
		Unknown,
		Unspecified,
		DestinationNotSupported,
		NoGeoNumberForThisArea,
		ConditionRed,
		NotFree,
		MaxFreeCallsReached,
		MaxTariffReached,
		Blocked,
		InvalidNumber,
		GeoNumberNotRecognized,
		ServiceNotAllowdForThisLabel,
		AllGeoNumbersInUseForThisSource,
		QueryServerTimeout,
		NoQueryServerAvailable,
		GeoCallServerRespTimeout,
		GeoCallServerNotAvailable,
		EncodeErrorToQs,
		DecodeErrorFromQs,
		DecodeError,
		MissingIE,
		MissingMessageType,
		UnsupportedMessageType,
		LoginFailed,
		LowBalance
	}
}
