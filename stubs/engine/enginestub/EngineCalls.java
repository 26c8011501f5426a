package enginestub;

import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl.EndCause;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl.EndLocation;
import GarleLin.Phone2PhoneControl.Phone2PhoneControl;
import GarleLin.UserAccount.UserAccount;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the native VoIP engine's calls (part of the engine stand-in, see Engine): the VoIP
 * call (CallControl), the callback call that the servers set up between two phones
 * (Phone2PhoneControl) and incoming P2P sessions. The far ends behave as EngineServer says (busy,
 * no answer, hang up); charges follow EngineServer's rates and are taken from the balance when the
 * call ends. Callers hold the lock (CLock).
 */
final class EngineCalls
{
	// ICallControl.End causes
	static final int END_NORMAL = 1;
	static final int END_BUSY = 2;
	static final int END_NO_ANSWER = 3;
	static final int END_BALANCE_TOO_LOW = 7;
	static final int END_INVALID_NUMBER = 8;

	// IPhone2PhoneControl.CallInformation.PhoneState ids
	static final int IDLE = 0;
	static final int DIALING = 1;
	static final int RINGING = 2;
	static final int CONNECTED = 3;

	static final class Call
	{
		final int ref;
		final String number;
		final EngineServer.Rate rate;
		final EngineServer.Account account;
		boolean connected;
		long connectedAt;
		boolean ended;

		Call(int ref, String number, EngineServer.Rate rate, EngineServer.Account account)
		{
			this.ref = ref;
			this.number = number;
			this.rate = rate;
			this.account = account;
		}
	}

	static final class Callback
	{
		final int ref;
		final String a;
		final String b;
		final EngineServer.Rate aRate;
		final EngineServer.Rate bRate;
		final EngineServer.Account account;
		int aState = IDLE;
		int bState = IDLE;
		long aConnectedAt = -1;
		long bConnectedAt = -1;
		boolean ended;

		Callback(int ref, String a, String b, EngineServer.Account account)
		{
			this.ref = ref;
			this.a = a;
			this.b = b;
			this.aRate = EngineServer.rate(a);
			this.bRate = EngineServer.rate(b);
			this.account = account;
		}
	}

	static final class Session
	{
		final int ref;
		final String from;
		final String name;

		Session(int ref, String from, String name)
		{
			this.ref = ref;
			this.from = from;
			this.name = name;
		}
	}

	static Call call;
	static Callback callback;
	static final Set<Integer> endedCalls = new HashSet<Integer>();
	static final Map<Integer, Session> sessions = new LinkedHashMap<Integer, Session>();

	private EngineCalls()
	{
	}

	static void reset()
	{
		call = null;
		callback = null;
		endedCalls.clear();
		sessions.clear();
	}

	// ---------------------------------------------------------------- VoIP call (CallControl)

	/**
	 * Ringing, Connected, Charge (when a rate applies), the media start and the audio method follow
	 * for a number that answers; a busy, unanswered or unroutable number, or too little credit, ends
	 * the call instead (End and TotalCharge).
	 */
	static int startCall(int[] refs, String number)
	{
		EngineServer.Account account = Engine.session;
		if (account == null || call != null)
		{
			return Engine.ERR_WRONG_STATE;
		}
		if (!account.features.contains(UserAccount.FEATURE_VOIP))
		{
			return Engine.ERR_NOT_ALLOWED;
		}
		final Call c = new Call(Engine.newRef(), number, EngineServer.rate(number), account);
		refs[0] = c.ref;
		call = c;
		String n = EngineServer.normalize(number);
		if (!EngineServer.routable(n))
		{
			endLater(c, END_INVALID_NUMBER, 0);
		}
		else if (EngineServer.busy.contains(n))
		{
			endLater(c, END_BUSY, 0);
		}
		else if (!EngineServer.affordable(account, c.rate))
		{
			endLater(c, END_BALANCE_TOO_LOW, 0);
		}
		else
		{
			whileLive(c, () -> Engine.callControl.Ringing(c.ref));
			if (EngineServer.noAnswer.contains(n))
			{
				endLater(c, END_NO_ANSWER, 0);
			}
			else
			{
				whileLive(c, () -> answered(c));
				if (c.rate != null)
				{
					whileLive(c, () -> Engine.callControl.Charge(c.ref, c.rate.setupMicro, c.rate.tariffMicroPerMinute, c.rate.intervalSecs));
				}
				whileLive(c, () -> {
					Engine.lock();
					int rate = EngineMedia.start(n, false);
					Engine.unlock();
					Engine.media.IMediaStartMicrophoneAndSpeaker(rate, rate, true);
				});
				// the audio runs through the app's Java threads (audio method 0)
				whileLive(c, () -> Engine.media.IMediaAudioMethodSwitched(0));
			}
		}
		return Engine.OK;
	}

	private static void answered(final Call c)
	{
		Engine.lock();
		try
		{
			c.connected = true;
			c.connectedAt = Engine.now();
			// the call ends when the credit is used up
			if (c.rate != null && c.rate.intervalMicro() > 0)
			{
				long intervals = (c.account.balanceMicro - c.rate.setupMicro) / c.rate.intervalMicro();
				endLater(c, END_BALANCE_TOO_LOW, intervals * c.rate.intervalSecs * 1000L);
			}
		}
		finally
		{
			Engine.unlock();
		}
		Engine.callControl.Connected(c.ref);
	}

	/** The user hangs up: no End follows, only the media stop and TotalCharge. */
	static int endCall(int ref)
	{
		if (call != null && call.ref == ref)
		{
			finish(call, END_NORMAL, false);
			return Engine.OK;
		}
		return endedCalls.contains(ref) ? Engine.OK : Engine.ERR_WRONG_STATE;
	}

	static void sendDtmf(int ref, String tones)
	{
		if (call == null || call.ref != ref || !call.connected || tones == null)
		{
			return;
		}
		String n = EngineServer.normalize(call.number);
		if (!EngineServer.tones.containsKey(n))
		{
			EngineServer.tones.put(n, new StringBuilder());
		}
		EngineServer.tones.get(n).append(tones.replaceAll("[^0-9*#A-D]", ""));
	}

	private static void whileLive(final Call c, final Runnable step)
	{
		Engine.post(() -> {
			if (!c.ended)
			{
				step.run();
			}
		});
	}

	private static void endLater(final Call c, final int cause, long delayMs)
	{
		Engine.postDelayed(() -> {
			Engine.lock();
			try
			{
				if (!c.ended)
				{
					finish(c, cause, true);
				}
			}
			finally
			{
				Engine.unlock();
			}
		}, delayMs);
	}

	/** Ends the call: the charge is taken from the balance; media stop, End (when notify) and TotalCharge follow. */
	static void finish(final Call c, final int cause, boolean notify)
	{
		c.ended = true;
		call = null;
		endedCalls.add(c.ref);
		final int durationMs = c.connected ? (int) (Engine.now() - c.connectedAt) : 0;
		final long charge = (c.connected && c.rate != null) ? c.rate.cost(durationMs) : 0;
		c.account.balanceMicro -= charge;
		// the media stops as the app is told to stop its audio: no microphone frame of the app meets stopped media
		Engine.post(() -> {
			Engine.lock();
			try
			{
				if (EngineMedia.stop())
				{
					Engine.media.IMediaStopMicrophoneAndSpeaker();
				}
			}
			finally
			{
				Engine.unlock();
			}
		});
		if (notify)
		{
			Engine.post(() -> Engine.callControl.End(c.ref, cause));
		}
		Engine.post(() -> Engine.callControl.TotalCharge(c.ref, true, charge, durationMs));
		if (charge > 0)
		{
			Engine.postBalance(c.account);
		}
	}

	// ---------------------------------------------------------------- callback call (Phone2PhoneControl)

	/**
	 * The servers ring phone A, and once A answers ring phone B; each change is one CallUpdate. A
	 * busy, unanswered or unroutable leg, or too little credit, ends the call with CallEnd.
	 */
	static int startCallback(int[] refs, String a, String b)
	{
		EngineServer.Account account = Engine.session;
		if (account == null || callback != null)
		{
			return Engine.ERR_WRONG_STATE;
		}
		if (!account.features.contains(UserAccount.FEATURE_PHONE2PHONE))
		{
			return Engine.ERR_NOT_ALLOWED;
		}
		Callback c = new Callback(Engine.newRef(), a, b, account);
		refs[0] = c.ref;
		callback = c;
		String na = EngineServer.normalize(a);
		String nb = EngineServer.normalize(b);
		long needed = setupAndInterval(c.aRate) + setupAndInterval(c.bRate);
		if (!EngineServer.routable(na))
		{
			endLater(c, EndCause.InvalidNumber, EndLocation.ASideRemoteNetwork, 0);
			return Engine.OK;
		}
		if (account.balanceMicro < needed)
		{
			endLater(c, EndCause.BalanceTooLow, EndLocation.Initiator, 0);
			return Engine.OK;
		}
		update(c, DIALING, IDLE);
		if (EngineServer.busy.contains(na))
		{
			endLater(c, EndCause.Busy, EndLocation.ASideRemoteNetwork, 0);
			return Engine.OK;
		}
		update(c, RINGING, IDLE);
		if (EngineServer.noAnswer.contains(na))
		{
			endLater(c, EndCause.NoAnswer, EndLocation.ASideRemoteNetwork, 0);
			return Engine.OK;
		}
		update(c, CONNECTED, DIALING);
		if (!EngineServer.routable(nb))
		{
			endLater(c, EndCause.InvalidNumber, EndLocation.BSideRemoteNetwork, 0);
		}
		else if (EngineServer.busy.contains(nb))
		{
			endLater(c, EndCause.Busy, EndLocation.BSideRemoteNetwork, 0);
		}
		else
		{
			update(c, CONNECTED, RINGING);
			if (EngineServer.noAnswer.contains(nb))
			{
				endLater(c, EndCause.NoAnswer, EndLocation.BSideRemoteNetwork, 0);
			}
			else
			{
				update(c, CONNECTED, CONNECTED);
			}
		}
		return Engine.OK;
	}

	private static long setupAndInterval(EngineServer.Rate rate)
	{
		return rate == null ? 0 : rate.setupMicro + rate.intervalMicro();
	}

	private static void update(final Callback c, final int aState, final int bState)
	{
		Engine.post(() -> {
			IPhone2PhoneControl.CallInformation info;
			Engine.lock();
			try
			{
				if (c.ended)
				{
					return;
				}
				long now = Engine.now();
				if (aState == CONNECTED && c.aState != CONNECTED)
				{
					c.aConnectedAt = now;
				}
				if (bState == CONNECTED && c.bState != CONNECTED)
				{
					c.bConnectedAt = now;
					scheduleCreditEnd(c);
				}
				c.aState = aState;
				c.bState = bState;
				info = information(c);
			}
			finally
			{
				Engine.unlock();
			}
			Engine.phone2Phone.IPhone2PhoneControlCallUpdate(c.ref, info);
		});
	}

	/** With both legs connected, the call ends when the credit for both is used up. */
	private static void scheduleCreditEnd(final Callback c)
	{
		long perSecond = perSecond(c.aRate) + perSecond(c.bRate);
		if (perSecond <= 0)
		{
			return;
		}
		long left = c.account.balanceMicro - cost(c.aRate, c.aConnectedAt, c.bConnectedAt) - (c.bRate == null ? 0 : c.bRate.setupMicro);
		endLater(c, EndCause.BalanceTooLow, EndLocation.Initiator, Math.max(0, left) * 1000L / perSecond);
	}

	private static long perSecond(EngineServer.Rate rate)
	{
		return rate == null ? 0 : rate.tariffMicroPerMinute / 60;
	}

	private static long cost(EngineServer.Rate rate, long connectedAt, long now)
	{
		return (rate == null || connectedAt < 0) ? 0 : rate.cost(now - connectedAt);
	}

	private static void endLater(final Callback c, final EndCause cause, final EndLocation location, long delayMs)
	{
		Engine.postDelayed(() -> {
			Engine.lock();
			try
			{
				if (!c.ended)
				{
					finish(c, cause, location, true);
				}
			}
			finally
			{
				Engine.unlock();
			}
		}, delayMs);
	}

	/** Ends the callback call: both legs' charges are taken from the balance; CallEnd follows when notify. */
	static void finish(final Callback c, final EndCause cause, final EndLocation location, boolean notify)
	{
		c.ended = true;
		callback = null;
		long now = Engine.now();
		long charge = cost(c.aRate, c.aConnectedAt, now) + cost(c.bRate, c.bConnectedAt, now);
		c.account.balanceMicro -= charge;
		if (notify)
		{
			Engine.post(() -> Engine.phone2Phone.IPhone2PhoneControlCallEnd(c.ref, cause, location));
		}
		if (charge > 0)
		{
			Engine.postBalance(c.account);
		}
	}

	/** The user ends the callback call: no CallEnd follows. */
	static int endCallback(int ref)
	{
		if (callback == null || callback.ref != ref)
		{
			return Engine.ERR_WRONG_STATE;
		}
		finish(callback, EndCause.Normal, EndLocation.Initiator, false);
		return Engine.OK;
	}

	/** Hands the state of the callback call to Phone2PhoneControl.SetCallInformation; false when there is no such call. */
	static boolean describe(int ref, Phone2PhoneControl target)
	{
		Callback c = callback;
		if (c == null || c.ref != ref)
		{
			return false;
		}
		long now = Engine.now();
		target.SetCallInformation(c.a, c.aState, seconds(c.aConnectedAt, now), c.aRate != null, setup(c.aRate), tariff(c.aRate), interval(c.aRate),
				c.b, c.bState, seconds(c.bConnectedAt, now), c.bRate != null, setup(c.bRate), tariff(c.bRate), interval(c.bRate));
		return true;
	}

	private static IPhone2PhoneControl.CallInformation information(Callback c)
	{
		long now = Engine.now();
		return new IPhone2PhoneControl.CallInformation(c.a, c.aState, seconds(c.aConnectedAt, now), c.aRate != null, setup(c.aRate), tariff(c.aRate), interval(c.aRate),
				c.b, c.bState, seconds(c.bConnectedAt, now), c.bRate != null, setup(c.bRate), tariff(c.bRate), interval(c.bRate));
	}

	private static int seconds(long connectedAt, long now)
	{
		return connectedAt < 0 ? 0 : (int) ((now - connectedAt) / 1000);
	}

	private static long setup(EngineServer.Rate rate)
	{
		return rate == null ? 0 : rate.setupMicro;
	}

	private static long tariff(EngineServer.Rate rate)
	{
		return rate == null ? 0 : rate.tariffMicroPerMinute;
	}

	private static int interval(EngineServer.Rate rate)
	{
		return rate == null ? 0 : rate.intervalSecs;
	}

	// ---------------------------------------------------------------- incoming P2P sessions

	static boolean callIn(String from, String name)
	{
		if (Engine.session == null)
		{
			return false;
		}
		final Session s = new Session(Engine.newRef(), from, name);
		sessions.put(s.ref, s);
		// read by the app as (reference, type, other party's number, other party's name, information)
		Engine.post(() -> Engine.p2p.IP2PIncommingSession(s.ref, IP2P.SessionType.sessionTypeCall, s.from, s.name, ""));
		return true;
	}

	/** The app ends an incoming session; the call statistics (for the call log) follow. */
	static int endSession(int ref, final IP2P.SessionResult result)
	{
		final Session s = sessions.remove(ref);
		if (s == null)
		{
			return Engine.ERR_WRONG_STATE;
		}
		Engine.post(() -> Engine.p2p.IP2PCallStatistics(IP2P.SessionType.sessionTypeCall, s.from, s.name, result));
		return Engine.OK;
	}

	static IP2P.SessionResult sessionResult(IP2P.CallResult result)
	{
		switch (result)
		{
			case callResultAnswered:
				return IP2P.SessionResult.Accepted;
			case callResultRejected:
				return IP2P.SessionResult.Reject;
			case callResultMissed:
				return IP2P.SessionResult.Missed;
			case callResultAnsweredOtherDevice:
				return IP2P.SessionResult.AcceptedOtherDevice;
			case callResultBusy:
				return IP2P.SessionResult.Busy;
			default:
				return IP2P.SessionResult.Unspecified;
		}
	}

	// ---------------------------------------------------------------- far end hangs up, session ends

	static void hangUp(String number)
	{
		if (call != null && EngineServer.normalize(call.number).equals(number))
		{
			finish(call, END_NORMAL, true);
		}
		if (callback != null)
		{
			if (EngineServer.normalize(callback.a).equals(number))
			{
				finish(callback, EndCause.Normal, EndLocation.ASideRemoteNetwork, true);
			}
			else if (EngineServer.normalize(callback.b).equals(number))
			{
				finish(callback, EndCause.Normal, EndLocation.BSideRemoteNetwork, true);
			}
		}
		Iterator<Session> it = sessions.values().iterator();
		while (it.hasNext())
		{
			final Session s = it.next();
			if (EngineServer.normalize(s.from).equals(number))
			{
				it.remove();
				Engine.post(() -> Engine.p2p.IP2PEndSession(s.ref, IP2P.SessionType.sessionTypeCall, s.from, IP2P.SessionResult.Missed, ""));
				Engine.post(() -> Engine.p2p.IP2PCallStatistics(IP2P.SessionType.sessionTypeCall, s.from, s.name, IP2P.SessionResult.Missed));
			}
		}
	}

	/** The session ends (LogOff, Exit): calls end, with their callbacks when notify. */
	static void endAll(boolean notify)
	{
		if (call != null)
		{
			finish(call, END_NORMAL, notify);
		}
		if (callback != null)
		{
			finish(callback, EndCause.Normal, EndLocation.Initiator, notify);
		}
		sessions.clear();
	}
}
