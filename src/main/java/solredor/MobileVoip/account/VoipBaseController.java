/*
 * Wraps the shared CGarleLin instance as a service that is started once with all its listener
 * interfaces and can be stopped again. start and stop are guarded by the started flag and return
 * false when the call would not change it. start moves the state through Starting to Started, and
 * stop moves it through Stopping to Stopped. Every change goes through setState, which logs it,
 * traces it under CLock and broadcasts its code through the constructor's context.
 */
package solredor.MobileVoip.account;

import GarleLin.CGarleLin;
import GarleLin.CLock;
import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

import android.content.Context;
import android.content.Intent;

import solredor.MobileVoip.trace.TraceScope;
import solredor.MobileVoip.trace.Tracer;
import shared.MobileVoip.EventLog2;
import shared.MobileVoip.EventLog2.EventType;

public class VoipBaseController implements VoipBase
{
    private boolean started = false;
    /**
     * Read by getState and written only by setState, and both methods are synchronized on this
     * object.
     */
    private ServiceState state = ServiceState.Unstarted;
    
    private Context context;

    public VoipBaseController(Context context)
    {
    	this.context = context;
    	/**
    	 * Only creates the common code instance here; it is started later.
    	 */
    	CGarleLin.getInstance(); 
    }
    
    @Override
    public boolean start(
    		ICallControl callControl, 
    		IConnections connections, 
    		IUserAlert userAlert, 
    		IConfigurationStorage configStorage, 
    		IMedia media, 
    		IUserAccount userAccount, 
    		IP2P p2pControl, 
    		IChat chatControl, 
    		IStorage chatStorage, 
    		ICharge charge, 
    		IPhone2PhoneControl phone2PhoneControl, 
    		ISms sms, 
    		ILocalAccess localAccess, 
    		ITest test)
    {
    	// A second start while running returns false and keeps the listeners from the first start.
    	if (started)
    		return false;
		
		TraceScope.begin();
        try {
    	
    		setState(ServiceState.Starting);

    		// If Init throws, the finally only closes the trace scope: the state stays Starting
    		// and started stays false, so start can be called again.
    		CGarleLin.getInstance().Init(
    				callControl,
    				connections, 
    				userAlert,
    				configStorage, 
    				media, 
    				userAccount, 
    				p2pControl, 
    				chatControl, 
    				chatStorage, 
    				charge, 
    				phone2PhoneControl,
    				sms,
    				localAccess,
    				test
    		);
    		
    		Tracer.getInstance().enable();
    		setState(ServiceState.Started);
    		started = true;

		} finally {
			TraceScope.end();
		}

    	return true;
    }
    
    @Override
    public boolean stop()
    {
		TraceScope.begin();
		try {
			// Stopping when not started returns false with no state change and no broadcast.
			if (started == false) 
				return false;

			setState(ServiceState.Stopping);
			
			CGarleLin.getInstance().Exit();
			
			setState(ServiceState.Stopped);
			started = false;
			
		} finally {
			TraceScope.end();
		}
    	return true;
    }

    @Override
    public synchronized ServiceState getState()
    {
    	return state;
    }
    
    private synchronized void setState(ServiceState newState)
    {
		TraceScope.begin();
		try {
			// Logged before the state is assigned, so the event log records each transition even
			// if the broadcast later fails.
			EventLog2.log(EventType.Application, "Voip base is " + newState.toString());
			state = newState;
	        Intent intent = new Intent("solredor.MobileVoip.Value.VCCB_STATE");
	        intent.putExtra("solredor.MobileVoip.Value.CURRENT_STATE", newState.getCode());

			// Only the trace line is written under CLock; the broadcast is sent after the lock is
			// released, while the object monitor is still held.
			CLock.getInstance().myLock();
			try
			{
				TraceScope.logFormat(this, "SENDING VALUE_CURRENT_VCCB_STATE{%s}", newState.toString());
			} finally
			{
				CLock.getInstance().myUnlock();
			}
	
	        context.sendBroadcast(intent);
		} finally {
			TraceScope.end();
		}
    	
    }
 }
