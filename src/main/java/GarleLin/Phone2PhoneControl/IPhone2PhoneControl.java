/*
 * Declares the callbacks for a phone-to-phone call, an update carrying CallInformation and an end
 * carrying cause and location, plus the types behind them. CallInformation holds one SideInfo per
 * side. Each SideInfo holds a number, a PhoneState, connected seconds and an optional Charge. Most
 * parse methods fall back to a default on unknown codes, but PhoneState.parse throws instead.
 */
package GarleLin.Phone2PhoneControl;

import java.security.InvalidParameterException;

public interface IPhone2PhoneControl
{
	void IPhone2PhoneControlCallUpdate(int iSystemReference, CallInformation aInfo);
	void IPhone2PhoneControlCallEnd(int iSystemReference, EndCause aCause, EndLocation aLocation);

	
	public enum EndLocation
	{
		Unknown (0),
		ASideRemoteNetwork (1),
		BSideRemoteNetwork (2),
		Initiator (3);
		
		private final int code;
		
		EndLocation(int aCode) { this.code = aCode; }
		public int getId() { return code; }
		
		/**
		 * Values outside 0 to 3 give Unknown.
		 */
		public static EndLocation parse(int aValue)
		{
			switch (aValue)
			{
				case 0: return Unknown;
				case 1: return ASideRemoteNetwork;
				case 2: return BSideRemoteNetwork;
				case 3: return Initiator;
				default: return Unknown;
			}
		}
	}
	
	/**
	 * No constant uses code 6, so parse(6) returns Unknown.
	 */
	public enum EndCause
	{
		Unknown (0),
		Normal (1),
		Busy (2),
		NoAnswer (3),
		SystemFailure (4),
		ExternalProtocolCause (5),
		BalanceTooLow (7),
		InvalidNumber (8),
		NotFound (9),
		ServiceNotAllowdForThisLabel(10);
		
		private final int code;
		
		EndCause(int aCode) { this.code = aCode; }
		
		public int getId() { return code; }

		public static EndCause parse(int aValue)
		{
			switch (aValue)
			{
				case 0: return Unknown;
				case 1: return Normal;
				case 2: return Busy;
				case 3: return NoAnswer;
				case 4: return SystemFailure;
				case 5: return ExternalProtocolCause;
				case 7: return BalanceTooLow;
				case 8: return InvalidNumber;
				case 9: return NotFound;
				case 10: return ServiceNotAllowdForThisLabel;
				default: return Unknown;
			}
		}

		/**
		 * Most labels are spaced phrases, but codes 9 and 10 print the raw constant names.
		 */
		public String toString()
		{
			switch (code)
			{
				case 0: return "Unknown";
				case 1: return "Normal";
				case 2: return "Busy";
				case 3: return "No answer";
				case 4: return "System failure";
				case 5: return "External protocol cause";
				case 7: return "Balance too low";
				case 8: return "Invalid number";
				case 9: return "NotFound";
				case 10: return "ServiceNotAllowdForThisLabel";
				default: return "Unknown";
			}
		}
	}

	/**
	 * As a member class of an interface, this class is implicitly public and static.
	 */
	class CallInformation
	{
		public SideInfo ASideInfo;
		public SideInfo BSideInfo;

		/**
		 * The first seven arguments describe the A side and the last seven describe the B side, in
		 * the same order. An invalid state on either side throws out of this constructor.
		 */
		public CallInformation(String aNr, int aState, int aConnectedSecs, boolean aHasCharge, long aSetupCharge, long aTariff, int aInterval, String bNr, int bState, int bConnectedSecs, boolean bHasCharge, long bSetupCharge, long bTariff, int bInterval)
		{
			ASideInfo = new SideInfo(aNr, aState, aConnectedSecs, aHasCharge, aSetupCharge, aTariff, aInterval);
			BSideInfo = new SideInfo(bNr, bState, bConnectedSecs, bHasCharge, bSetupCharge, bTariff, bInterval);
		}
		
		public static class SideInfo
		{
			public String Nr;
			public PhoneState State;
			public int ConnectedSecs;
			public Charge Charge;

			/**
			 * The state code goes through PhoneState.parse, so a code such as 4 throws
			 * InvalidParameterException. When hasCharge is false, Charge stays null and the three
			 * charge values are dropped.
			 */
			public SideInfo(String nr, int state, int connectedSecs, boolean hasCharge, long setupCharge, long tariff, int interval)
			{
				this.Nr = nr;
				this.State = PhoneState.parse(state);
				this.ConnectedSecs = connectedSecs;
				if(hasCharge)
				{
					this.Charge = new Charge(setupCharge, tariff, interval);
				}
				else
					this.Charge = null;
			}
		}

		public static class Charge
		{
			public long SetupCharge;
			public long Tariff;
			public int Interval;

			public Charge(long setupCharge, long tariff, int interval)
			{
				this.SetupCharge = setupCharge;
				this.Tariff = tariff;
				this.Interval = interval;
			}
		}

		public enum PhoneState
		{
			psIdle (0),
			psDialing (1),
			psRinging (2),
			psConnected (3);

			private final int code;
			PhoneState(int aCode) { this.code = aCode; }
			public int getId() { return code; }
			/**
			 * Unlike the other parse methods here, this one throws on any value outside 0 to 3
			 * rather than returning a default.
			 */
			public static PhoneState parse(int aValue)
			{
				switch (aValue)
				{
					case 0: return psIdle;
					case 1: return psDialing;
					case 2: return psRinging;
					case 3: return psConnected;
					default: throw new InvalidParameterException();
				}
			}
		}
	}
}
