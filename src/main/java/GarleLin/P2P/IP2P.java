/*
 * Declares the callbacks a session listener receives (incoming, alerting, accepted, server
 * information, end, statistics and error) and the enums that carry their session type and outcome.
 * Each enum pairs a constant with a fixed integer code; getId yields that code and parse maps a
 * code back, falling back to a default constant instead of failing on unknown input.
 */
package GarleLin.P2P;

public interface IP2P
{
	void IP2PIncommingSession(int iSystemReference, SessionType aSessionType, String sFromName, String sFromNr, String sToNr);

	void IP2PSessionAlerting(int iSystemReference, SessionType aSessionType, String sFromName, String sFromNr);

	void IP2PSessionAccepted(int iSystemReference, SessionType aSessionType, String sFromName, String sFromNr);

	void IP2PSessionServerInformation(int iSystemReference, SessionType aSessionType, String sFromName, String sFromNr);

	void IP2PEndSession(int iSystemReference, SessionType aSessionType, String sFromName, SessionResult aResult, String sFromNr);

	void IP2PCallStatistics(SessionType aSessionType, String sFromNr, String sToNr, SessionResult aResult);

	void IP2PSessionError(int iSystemReference, SessionType aSessionType, String sFromName, int iErrorCode, String sErrorMessage);


	/**
	 * Calls use code 1 and chats use code 2.
	 */
	public enum SessionType
	{
		sessionTypeCall (1),
		sessionTypeChat (2);

		private final int code;
		
		SessionType(int aCode) { this.code = aCode; }
		public int getId() { return code; }
		
		/**
		 * Any value other than 2 gives sessionTypeCall, so 1, 0 and 7 all parse as a call.
		 */
		public static SessionType parse(int aValue)
		{
			switch (aValue)
			{
				case 1: return sessionTypeCall;
				case 2: return sessionTypeChat;
				default: return sessionTypeCall;
			}
		}
	}
	
	/**
	 * Codes 0 to 5 have no gaps; P2P.EndSession sends getId of one of these constants to native
	 * code.
	 */
	public enum CallResult
	{
		callResultUnknown (0),
		callResultAnswered (1),
		callResultRejected (2),
		callResultMissed (3),
		callResultAnsweredOtherDevice (4),
		callResultBusy(5);
		
		private final int code;
		
		CallResult(int aCode) { this.code = aCode; }
		public int getId() { return code; }

		/**
		 * Values outside 0 to 5, such as -1 or 6, give callResultUnknown.
		 */
		public static CallResult parse(int aValue)
		{
			switch (aValue)
			{
				case 0: return callResultUnknown;
				case 1: return callResultAnswered;
				case 2: return callResultRejected;
				case 3: return callResultMissed;
				case 4: return callResultAnsweredOtherDevice;
				case 5: return callResultBusy;
				default: return callResultUnknown;
			}
		}
	}
	
	public enum SessionResult
	{
		Unspecified (0),
		Busy (1),
		Reject (2),
		NoCodecFound (3),
		AcceptedOtherDevice (4),
		NoProxyData (5),
		ProxyReleased (6),
		UserNotFound (7),
		ConnectionLost (8),
		
		Missed (9),
		Accepted (10);
		
		private final int code;
		
		SessionResult(int aCode) { this.code = aCode; }
		public int getId() { return code; }
		
		/**
		 * Values outside 0 to 10 give Unspecified.
		 */
		public static SessionResult parse(int aValue)
		{
			switch (aValue)
			{
				case 0: return Unspecified;
				case 1: return Busy;
				case 2: return Reject;
				case 3: return NoCodecFound;
				case 4: return AcceptedOtherDevice;
				case 5: return NoProxyData;
				case 6: return ProxyReleased;
				case 7: return UserNotFound;
				case 8: return ConnectionLost;
				case 9: return Missed;
				case 10: return Accepted;
				default: return Unspecified;
			}
		}
		
		/**
		 * Switches on the code rather than the constant name, so the text can differ from the
		 * name, e.g. Reject prints "Rejected" and NoCodecFound prints "No codec found". The
		 * default branch is never reached, because every constant's code is between 0 and 10.
		 */
		public String toString()
		{
			switch (code)
			{
				case 0: return "Unspecified";
				case 1: return "Busy";
				case 2: return "Rejected";
				case 3: return "No codec found";
				case 4: return "Accepted at another device";
				case 5: return "No proxy data";
				case 6: return "Proxy released";
				case 7: return "User not found";
				case 8: return "Connection lost";
				case 9: return "Missed";
				case 10: return "Accepted";
				default: return "Unspecified";
			}
		}
	}
}
