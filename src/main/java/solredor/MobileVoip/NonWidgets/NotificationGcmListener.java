/*
 * Receives Firebase push messages and turns their string data payload into app actions.
 * onMessageReceived passes any non-empty payload to handlePush, which reads the known keys,
 * rejects pushes whose view type isViewTypeAllowed refuses, tracks an analytics event, and then,
 * by view type, broadcasts configuration parsed by putPayloadExtras, stores a test time limit,
 * starts a test, or marks the push as a user message. A message push is broadcast when the call
 * screen is active and the permission flow isn't skipped, and otherwise shown by showNotification
 * as a system notification that opens MainActivity.
 */
package solredor.MobileVoip.NonWidgets;

import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Vtp.Destination;
import GarleLin.Vtp.Dns;
import GarleLin.Vtp.Proxy;
import GarleLin.Vtp.Setting;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.trace.Log2;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.VoipJumper.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import shared.MobileVoip.MobileApplication;

public class NotificationGcmListener extends FirebaseMessagingService
{

    /**
     * Only messages with at least one data entry reach handlePush; a message with an empty data
     * map is just logged.
     */
    @Override
    public void onMessageReceived( RemoteMessage msg )
    {
        String from = msg.getFrom();
        Map<String, String> extras = msg.getData();
 
        Log2.logTrace( "NotificationGcmListener", ">>> [onMessageReceived] <<<" );
        Log2.logTrace( "NotificationGcmListener", "From: " + from );

        // Check if message contains a data payload.
        if ( msg.getData().size() > 0 )
        {
            Log2.logTrace( "NotificationGcmListener", "Message data payload: " + msg.getData() );
            handlePush( from, extras );

        }
    }

    /**
     * Reads the payload keys, filters by view type, then dispatches; isViewTypeAllowed must run
     * before the parse at the switch, because it returns false for a null viewType and so keeps a
     * push without one from reaching Integer.parseInt.
     */
    private void handlePush( String from, Map<String, String> data )
    {
        // Missing keys leave these empty; title starts as null so an absent title can take the
        // default below, and viewType as null so a push without one is dropped.
        String content = "";
        String viewType = null;
        String url = "";
        String button = "";
        String title = null;
        String messageStatusId = "";
        String messageStatusCreated = "";
        String sound = "";

        if ( data.containsKey( "content" ) )
        {
            content = data.get( "content" ).toString();
        }
        if ( data.containsKey( "viewtype" ) )
        {
            viewType = data.get( "viewtype" ).toString();
        }
        if ( data.containsKey( "url" ) )
        {
            url = data.get( "url" ).toString();
        }
        if ( data.containsKey( "buttontext" ) )
        {
            button = data.get( "buttontext" ).toString();
        }

        if ( data.containsKey( "title" ) )
        {
            title = data.get( "title" ).toString();
        }

        if ( data.containsKey( "messagestatusid" ) )
        {
            messageStatusId = data.get( "messagestatusid" ).toString();
        }

        if ( data.containsKey( "messagestatuscreated" ) )
        {
            messageStatusCreated = data.get( "messagestatuscreated" ).toString();
        }
        if ( data.containsKey( "sound" ) )
        {
            sound = data.get( "sound" ).toString();
        }
        // sound starts as an empty string, so it is never null here; any non-empty value turns
        // sound on, whatever its text, and only this flag reaches showNotification while the
        // broadcast carries the raw string.
        boolean hasSound = sound != null && !sound.isEmpty();
        Log2.logTrace( "NotificationGcmListener", "messagestatusid: " + messageStatusId );
        Log2.logTrace( "NotificationGcmListener", "messagestatuscreated: " + messageStatusCreated );
        Log2.logTrace( "NotificationGcmListener", "from: " + from );
        Log2.logTrace( "NotificationGcmListener", "url: " + url );
        Log2.logTrace( "NotificationGcmListener", "buttontext: " + button );
        Log2.logTrace( "NotificationGcmListener", "content: " + content );
        Log2.logTrace( "NotificationGcmListener", "viewtype: " + viewType );
        Log2.logTrace( "NotificationGcmListener", "title: " + title );
        Log2.logTrace( "NotificationGcmListener", "sound: " + sound );

        // Defaulting happens after the trace, so the log shows null for a push without a title
        // while the broadcast and notification get the default.
        if ( title == null )
        {
            title = "New Message";
        }

        // A given viewtype must be numeric: an empty or non-numeric value makes Integer.parseInt
        // throw. Disallowed types return before analytics and dispatch.
        if ( !isViewTypeAllowed( viewType ) )
        {
            Log2.logError( "NotificationGcmListener", "It is currently NOT allowed to handle the push notification!" );
            return;
        }
        else
        {
            // Tracking uses viewType as the event label with a value of 1; when the application
            // instance isn't set it is skipped and dispatch still goes ahead.
            if ( solredor.MobileVoip.application.MobileVoipApplication.instance != null )
            {
                solredor.MobileVoip.application.MobileVoipApplication.instance.getServiceManager().trackEvent( getBaseContext().getResources().getString( R.string.AnalyticsCategories_PushRequest ),
                        getBaseContext().getResources().getString( R.string.AnalyticsEventAction_PushRequestViewType ), viewType, 1l );
            }
        }

        // viewType is non-null and numeric here, because isViewTypeAllowed already parsed it
        // without throwing.
        PushNotificationViewType type = PushNotificationViewType.fromInt( Integer.parseInt( viewType ) );
        boolean shouldStartMessageActivity = false;

        // Each case decides whether the push becomes a user-visible message; VtpProxies and
        // DynamicTest act directly and leave it false, and types reaching default keep false too.
        switch ( type )
        {
            case VtpProxies:
                {
                    // Broadcast receivers match on the exact action string, spelling included, so
                    // it must stay as written.
                    Intent pIntent = new Intent( "MobibleVoipApplication_Broadcast_Push_Notification_Proxies" );
                    pIntent.putExtra( "ViewType", viewType );
                    // Adds the settings, proxies and dns payload entries as parcelable list extras
                    // when they parse.
                    putPayloadExtras( data, pIntent );
                    getBaseContext().sendBroadcast( pIntent );
                    shouldStartMessageActivity = false;
                }
                break;
            case BuyCredit:
            case Diagnose:
            case Feedback:
            case Register:
            case TopUp:
            case Contacts:
            case Dialpad:
            case Url:
            case Rates:
            case Login:
            case History:
            case CallerId:
                {
                    // These are shown to the user as a message.
                    shouldStartMessageActivity = true;
                    break;
                }
            case DynamicTest:
                {
                    if ( getBaseContext() == null )
                    {
                        Log2.logDebug( "NotificationGcmListener", "CONTEXT is not set yet! NULL POINTER" );
                    }
                    // With a timelimit key the value is stored and no test starts; without one, a
                    // start-test broadcast is sent instead.
                    if ( data.containsKey( "timelimit" ) )
                    {
                        String limit = data.get( "timelimit" ).toString();
                        // An empty timelimit falls back to 60 * 60 * 1000 = 3600000; "30000"
                        // stores 30000, and non-numeric text makes parseInt throw.
                        int timeLimit = ( ( ( limit != null ) && !limit.isEmpty() ) ? Integer.parseInt( data.get( "timelimit" ).toString() ) : 60 * 60 * 1000 );
                        MobileApplication.instance.configStorage.putInt( "DynamicTestTimeLimit", timeLimit );

                        shouldStartMessageActivity = false;
                    }
                    else
                    {
                        final Intent intent = new Intent( "MobibleVoipApplication_Broadcast_Push_Notification_StartTest" );
                        getBaseContext().sendBroadcast( intent );
                        shouldStartMessageActivity = false;
                    }
                }
                break;
            default:
                break;
        }
        // The broadcast path needs a current activity reporting the call screen active and the
        // permission flow not skipped; every other case, including no current activity, takes the
        // notification path.
        if ( BaseActivity.currentActivity != null && BaseActivity.currentActivity.isCallScreenActive() && !BaseActivity.isSkipPermissionFlow() )
        {
            Log2.logTrace( "NotificationGcmListener", "App is visible: " + BaseActivity.currentActivity );
            // These extras mirror the ones showNotification puts on its activity intent, plus
            // Sound.
            Intent pnIntent = new Intent( "MobibleVoipApplication_Broadcast_Push_Notification" );
            pnIntent.putExtra( "MessageStatusId", messageStatusId );
            pnIntent.putExtra( "MessageStatusCreated", messageStatusCreated );
            pnIntent.putExtra( "PushNotification", true );
            pnIntent.putExtra( "Title", title );
            pnIntent.putExtra( "Content", content );
            pnIntent.putExtra( "ViewType", viewType );
            pnIntent.putExtra( "Url", url );
            pnIntent.putExtra( "Button", button );
            pnIntent.putExtra( "Sound", sound );
            if ( shouldStartMessageActivity )
            {
                // Only message-type pushes are broadcast; for other types the intent is built and
                // not sent.
                getBaseContext().sendBroadcast( pnIntent );
            }
        }
        else
        {
            Log2.logTrace( "NotificationGcmListener", "App is NOT visible" );
            // Being created only changes the trace; the notification below is shown either way.
            if ( MainActivity.isCreated() )
            {
                Log2.logTrace( "NotificationGcmListener", "App is ON BACKGROUND" );
            }
            if ( shouldStartMessageActivity )
            {
                // The two trailing false arguments select the CLEAR_TOP intent and turn channel
                // vibration off.
                showNotification( messageStatusId, messageStatusCreated, title, content, viewType, url, button, hasSound, false, false );
            }
        }
    }

    /**
     * Parses three optional JSON payload keys in separate try blocks, so a JSONException in one
     * block drops only that block's extra and extras already put stay on the intent.
     */
    private void putPayloadExtras( Map<String, String> data, Intent pIntent )
    {
        String settings = null;
        try
        {
            // Set Settings
            if ( data.containsKey( "settings" ) )
            {
                settings = data.get( "settings" ).toString();
            }

            if ( ( settings != null ) && !settings.isEmpty() )
            {
                // Each top-level key of the settings object becomes one Setting; {"a":"1","b":"2"}
                // yields two Settings.
                JSONObject json = new JSONObject( settings );
                Iterator<String> keys = json.keys();
                ArrayList<Setting> setArr = new ArrayList<Setting>();
                String key = null;
                String value = null;
                while ( keys.hasNext() )
                {
                    key = keys.next();
                    value = json.getString( key );
                    Setting setting = new Setting( key, value );
                    setArr.add( setting );
                }

                // An empty settings object adds no extra.
                if ( setArr.size() > 0 )
                {
                    pIntent.putParcelableArrayListExtra( "settings", setArr );
                }
            }
        }
        catch ( JSONException ex )
        { /* invalid json. Ignore this setting */ }
        String proxies = null;
        try
        {
            // Set proxies
            if ( data.containsKey( "proxies" ) )
            {
                proxies = data.get( "proxies" ).toString();
            }
            if ( ( proxies != null ) && !proxies.isEmpty() )
            {
                JSONArray array = new JSONArray( proxies );
                ArrayList<Proxy> proArr = new ArrayList<Proxy>();
                for ( int i = 0; i < array.length(); i++ )
                {
                    JSONObject json = array.getJSONObject( i );
                    // Entries missing ipaddress or servicename are skipped, and a missing port
                    // becomes 443; an entry with both names but no port gives one Proxy on port
                    // 443.
                    String ipAddr = json.optString( "ipaddress", null );
                    String serviceName = json.optString( "servicename", null );
                    int port = json.optInt( "port", 443 );

                    if ( ( ipAddr != null ) && ( serviceName != null ) )
                    {
                        Proxy proxy = new Proxy( ipAddr, serviceName, port );
                        proArr.add( proxy );
                    }
                }

                if ( proArr.size() > 0 )
                {
                    pIntent.putParcelableArrayListExtra( "proxies", proArr );
                }
            }
        }

        catch ( JSONException ex )
        { /* invalid json. Ignore this setting */ }

        String dnsEntries = null;
        try
        {
            // Set dns entries
            if ( data.containsKey( "dns" ) )
            {
                dnsEntries = data.get( "dns" ).toString();
            }
            if ( ( dnsEntries != null ) && !dnsEntries.isEmpty() )
            {
                JSONArray array = new JSONArray( dnsEntries );
                ArrayList<Dns> dnsArr = new ArrayList<Dns>();
                for ( int i = 0; i < array.length(); i++ )
                {
                    JSONObject json = array.getJSONObject( i );
                    String serverName = json.optString( "servername", null );
                    // destinations is read as a string and then parsed as a second, nested JSON
                    // array.
                    String destinationsString = json.optString( "destinations", null );

                    if ( ( serverName != null ) && ( destinationsString != null ) )
                    {
                        JSONArray destinations = new JSONArray( destinationsString );
                        ArrayList<Destination> destArr = new ArrayList<Destination>();

                        for ( int j = 0; j < destinations.length(); j++ )
                        {
                            JSONObject dest = destinations.getJSONObject( j );
                            String ipAddr = dest.optString( "ipaddress", null );
                            int port = dest.optInt( "port", 443 );

                            // Destinations without ipaddress are dropped, yet the Dns entry is
                            // still added even when none remain.
                            if ( ipAddr != null )
                            {
                                Destination destination = new Destination( ipAddr, port );
                                destArr.add( destination );
                            }
                        }
                        Dns dnsEntry = new Dns( serverName, (Destination[]) destArr.toArray( new Destination[destArr.size()] ) );
                        dnsArr.add( dnsEntry );
                    }
                }

                // Unlike settings and proxies, the dns extra is put even when the list is empty,
                // as long as the dns string was non-empty and parsed.
                pIntent.putParcelableArrayListExtra( "dns", dnsArr );
            }
        }
        catch ( JSONException ex )
        { /* invalid json. Ignore this setting */ }

    }

    /**
     * Decides by the view type's enum value and, for five purchase and account types, also by the
     * application type; a null viewType is refused.
     */
    private boolean isViewTypeAllowed( String viewType )
    {
        if ( viewType != null )
        {
            PushNotificationViewType type = PushNotificationViewType.fromInt( Integer.parseInt( viewType ) );
            //
            // Check here if the received type of push notification may be handled
            //
            Log2.logTrace( "NotificationGcmListener", "Current Activty: " + BaseActivity.currentActivity );
            // Requires MobileApplication.instance to be set, since it is read without a check.
            IConfigurationStorage.ApplicationType appType = MobileApplication.instance.getApplicationType();
            switch ( type )
            {
                //
                // These are only allowed when the application type is not YourDialer:
                //
            case BuyCredit:
            case Diagnose:
            case Feedback:
            case Register:
            case TopUp:
            {
                // These five types are refused for one application type and allowed for all
                // others.
                if ( appType != IConfigurationStorage.ApplicationType.YourDialer )
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
                case VtpProxies:
                case DynamicTest:
                case Contacts:
                case Dialpad:
                case Url:
                case Login:
                case History:
                case CallerId:
                    return true;
            // Any other value, Rates included, is logged and refused.
            default:
            {
                Log2.logDebug( "PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: " + type + ")" );
                return false;
            }
            }
        }
        return false;
    }

    /**
     * Builds and posts one notification on a fixed channel id; tapping it opens MainActivity with
     * the push fields as extras.
     */
    private void showNotification( String messageStatusId, String messageStatusCreated, String title, String message, String viewId, String url,
            String button, boolean oPlaySound, boolean oCancelable, boolean oForwardToCaller )
    {
        String channelId = "my_channel_id_01";
        // declare notification object
        NotificationCompat.Builder builder = new NotificationCompat.Builder( this, channelId );

        Intent intent = null;
        // When true, an existing MainActivity is reused or reordered to the front in a new task;
        // otherwise the CLEAR_TOP branch below is used.
        if ( oForwardToCaller )
        {
            intent = new Intent( this, MainActivity.class );
            intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        }
        else
        {
            // Bring the running MainActivity to the top, clearing the activities above it.
            intent = new Intent( this, MainActivity.class );
            intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        }

        intent.putExtra( "MessageStatusId", messageStatusId );
        intent.putExtra( "MessageStatusCreated", messageStatusCreated );
        intent.putExtra( "PushNotification", true );
        intent.putExtra( "Title", title );
        intent.putExtra( "Content", message );
        intent.putExtra( "ViewType", viewId );
        intent.putExtra( "Url", url );
        intent.putExtra( "Button", button );

        // FLAG_ONE_SHOT lets this pending intent be sent only once; FLAG_UPDATE_CURRENT gives it
        // this push's extras when an earlier push's pending intent is still there.
        PendingIntent startIntent = PendingIntent.getActivity( this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT );

        builder.setAutoCancel( true );

        // The two defaults differ only by whether sound is requested; the sound itself is also set
        // explicitly below.
        if ( oPlaySound )
        {
            builder.setDefaults( 5 );
        }
        else
        {
            builder.setDefaults( 4 );
        }

        builder.setContentIntent( startIntent );

        builder.setSmallIcon( R.drawable.ic_stat_notify_logo_white_24dp );

        // The large icon bitmap is decoded from resources on each call.
        Bitmap icon = BitmapFactory.decodeResource( getResources(), R.drawable.icon );
        builder.setLargeIcon( icon );
        builder.setContentTitle( title );
        builder.setStyle( new NotificationCompat.BigTextStyle().bigText( message ) );
        builder.setContentText( message );

        if ( oPlaySound )
        {
            Uri alarmSound = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );
            builder.setSound( alarmSound );
        }

        NotificationManager notificationManager = (NotificationManager) this.getSystemService( Context.NOTIFICATION_SERVICE );

        // Since android Oreo notification channel is needed.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            // Once a channel with this id exists, creating it again leaves its importance, lights
            // and vibration unchanged, so the first call decides these settings.
            NotificationChannel channel = new NotificationChannel( channelId, "My Notifications", NotificationManager.IMPORTANCE_HIGH );

            // Configure the notification channel.
            channel.setDescription( "Channel description" );

            channel.enableLights( true );
            channel.setLightColor( Color.RED );

            // oCancelable controls only vibration here; auto-cancel is set on the builder
            // regardless.
            if ( oCancelable )
            {
                channel.setVibrationPattern( new long[]
                    { 0, 1000, 500, 1000 } );
                channel.enableVibration( true );
            }
            else
            {
                channel.enableVibration( false );
            }

            if ( notificationManager != null )
            {
                notificationManager.createNotificationChannel( channel );
            }
        }

        Log2.logTrace( "PUSH", "sendNotification: sound = " + oPlaySound );
        // The fixed id 112 makes each new push notification replace one still shown.
        notificationManager.notify( 112, builder.build() );

    }

}
