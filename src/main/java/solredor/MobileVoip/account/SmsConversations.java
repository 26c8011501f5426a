/*
 * Groups the phone's text messages into conversations by the store's thread id and caches the
 * result. refresh queries every message newest first and files each row under its thread. It names
 * each thread by a contact lookup of the address on that thread's first, newest row, then stores
 * the list and also hands it to the callback. getConversations loads only when nothing is cached,
 * and getConversationsFor filters the cached list by number.
 */
package solredor.MobileVoip.account;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import shared.MobileVoip.PhoneNumber;

/**
 * The conversations of the phone's SMS store, newest first. The loaded list is kept until the next
 * refresh.
 */
public class SmsConversations
{
    private final Context context;
    /**
     * Null until the first refresh; afterwards a list, possibly empty, so getConversations does
     * not query the store again.
     */
    private ArrayList<SmsConversation> conversations = null;

    public SmsConversations(Context context)
    {
        this.context = context;
    }

    /**
     * Reads the store again and hands the conversations to the callback.
     */
    public void refresh(Object req, Callback callback)
    {
        // The map's insertion order follows each thread's newest message because rows arrive by
        // DATE DESC. Rows of thread 7 at time 300, thread 3 at 200 and thread 7 at 100 give [7
        // (messages 300, 100), 3 (200)].
        LinkedHashMap<Long, SmsConversation> threads = new LinkedHashMap<>();
        Cursor cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{Telephony.Sms._ID, Telephony.Sms.THREAD_ID, Telephony.Sms.ADDRESS, Telephony.Sms.DATE, Telephony.Sms.BODY, Telephony.Sms.TYPE, Telephony.Sms.STATUS},
                null, null, Telephony.Sms.DATE + " DESC");
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                // Column indices follow the projection: 0 id, 1 thread, 2 address, 3 date, 4 body,
                // 5 type, 6 status. Only inbox rows are incoming; sent, failed and every other
                // type count as outgoing.
                int type = cursor.getInt(5);
                SmsModels.SmsMessage message = new SmsModels.SmsMessage(new PhoneNumber(cursor.getString(2)), new Date(cursor.getLong(3)), cursor.getString(4),
                        SmsModels.SmsMessage.Status.fromColumns(type, cursor.getInt(6)),
                        type == Telephony.Sms.MESSAGE_TYPE_INBOX ? SmsModels.SmsMessage.Direction.incoming : SmsModels.SmsMessage.Direction.outgoing);
                message.id = cursor.getInt(0);
                SmsConversation conversation = threads.get(cursor.getLong(1));
                // The contact lookup runs once per thread, on the address of its first and newest
                // row, so later rows of the thread do not change its name.
                if (conversation == null)
                {
                    conversation = new SmsConversation(lookupName(message.number));
                    threads.put(cursor.getLong(1), conversation);
                }
                conversation.messages.add(message);
            }
            cursor.close();
        }
        // A null cursor leaves the map empty, so the callback still runs, with a true result and
        // an empty list.
        conversations = new ArrayList<>(threads.values());
        callback.onResolved(req, true, conversations);
    }

    /**
     * Answers the loaded conversations; the first call loads them and also answers through the
     * callback.
     */
    public ArrayList<SmsConversation> getConversations(Object req, Callback callback)
    {
        // When this call loads, the callback fires before the list is returned; once a list is
        // cached the callback is not called.
        if (conversations == null)
            refresh(req, callback);
        return conversations;
    }

    /**
     * The loaded conversations that hold a message with one of the numbers.
     */
    public ArrayList<SmsConversation> getConversationsFor(Object req, Callback callback, ArrayList<PhoneNumber> numbers)
    {
        ArrayList<SmsConversation> result = new ArrayList<>();
        for (SmsConversation conversation : getConversations(req, callback))
        {
            for (PhoneNumber number : numbers)
            {
                if (conversation.contains(number))
                {
                    result.add(conversation);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The name of the phone's contact with this number, or the number when there is none.
     */
    private String lookupName(PhoneNumber number)
    {
        String name = number.getNumber();
        Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number.getNumber())),
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
                name = cursor.getString(0);
            cursor.close();
        }
        return name;
    }

    public interface Callback
    {
        void onResolved(Object req, boolean result, ArrayList<SmsConversation> conversations);
    }

    public static class SmsConversation
    {
        private final String contactName;
        private final ArrayList<SmsModels.SmsMessage> messages = new ArrayList<>();

        SmsConversation(String contactName)
        {
            this.contactName = contactName;
        }

        /**
         * Newest first.
         */
        public ArrayList<SmsModels.SmsMessage> getMessages()
        {
            return messages;
        }

        /**
         * The newest message.
         */
        public SmsModels.SmsMessage getMessage()
        {
            // Each conversation receives a message in the same step that creates it, so this list
            // is never empty.
            return messages.get(0);
        }

        public String getContactName()
        {
            return contactName;
        }

        public boolean contains(PhoneNumber number)
        {
            for (SmsModels.SmsMessage message : messages)
            {
                if (message.number.equals(number))
                    return true;
            }
            return false;
        }
    }
}
