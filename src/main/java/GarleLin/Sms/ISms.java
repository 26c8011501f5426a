/*
 * Declares the callback that reports the outcome of an SMS by reference and the SmsResult codes it
 * carries. Codes map to constants through parse, which returns Unknown for any value it does not
 * know. toString prints each constant's name.
 */
package GarleLin.Sms;

public interface ISms
{
	void ISmsResult(int iSmsReference, SmsResult aResult, String sErrorMessage);

	/**
	 * Codes run from 0 to 16 with no gaps, and 1 alone means success.
	 */
	public enum SmsResult
	{
		Unknown (0),
		Success (1),
		ConnectionFail (2),
		OperatorFail (3),
		UnsupportedOperator (4),
		ExtractResultError (5),
		DatabaseError (6),
		NoRoute (7),
		MissingMandatoryParameter (8),
		SystemInMaintenance (9),
		InvalidTimezone (10),
		MaxScheduleTimeExceeded (11),
		CarrierNotSupported (12),
		OperatorDeliveryReportFail (13),
		ServerError (14),
		BalanceTooLow (15),
		ServiceNotAllowdForThisLabel(16);

		private final int code;
		SmsResult(int aCode) { this.code = aCode; }
		public int getId() { return code; }
		/**
		 * Out-of-range values, such as 17 or -1, give Unknown.
		 */
		public static SmsResult parse(int aValue)
		{
			switch (aValue)
			{
				case 0: return Unknown;
				case 1: return Success;
				case 2: return ConnectionFail;
				case 3: return OperatorFail;
				case 4: return UnsupportedOperator;
				case 5: return ExtractResultError;
				case 6: return DatabaseError;
				case 7: return NoRoute;
				case 8: return MissingMandatoryParameter;
				case 9: return SystemInMaintenance;
				case 10: return InvalidTimezone;
				case 11: return MaxScheduleTimeExceeded;
				case 12: return CarrierNotSupported;
				case 13: return OperatorDeliveryReportFail;
				case 14: return ServerError;
				case 15: return BalanceTooLow;
				case 16: return ServiceNotAllowdForThisLabel;
				default: return Unknown;
			}
		}

		/**
		 * Each label matches its constant name. The default "Unspecified" is never reached,
		 * because every code is between 0 and 16.
		 */
		public String toString()
		{
			switch (code)
			{
				case 0: return "Unknown";
				case 1: return "Success";
				case 2: return "ConnectionFail";
				case 3: return "OperatorFail";
				case 4: return "UnsupportedOperator";
				case 5: return "ExtractResultError";
				case 6: return "DatabaseError";
				case 7: return "NoRoute";
				case 8: return "MissingMandatoryParameter";
				case 9: return "SystemInMaintenance";
				case 10: return "InvalidTimezone";
				case 11: return "MaxScheduleTimeExceeded";
				case 12: return "CarrierNotSupported";
				case 13: return "OperatorDeliveryReportFail";
				case 14: return "ServerError";
				case 15: return "BalanceTooLow";
				case 16: return "ServiceNotAllowdForThisLabel";
				default: return "Unspecified";
			}
		}
	}
}
