/*
 * Writes app messages into the SMS content provider and reports each outcome to the single
 * Listener given at construction, passing back the caller's request object so that answers can be
 * matched to requests. A message's send or receive status is kept as a pair of the store's type
 * and status columns. putResult encodes that pair on insert and update, and Status.fromColumns
 * decodes it when SmsConversations reads rows.
 */
package solredor.MobileVoip.account;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;

import java.util.ArrayList;
import java.util.Date;

import shared.MobileVoip.PhoneNumber;

/**
 * The app's text messages in the phone's SMS store (content://sms). Each request is answered
 * through the Listener with the request object it was given. Android lets only the default SMS
 * app write there; for any other app inserts fail and deletes remove nothing.
 */
public class SmsModels
{
    private final Context context;
    private final Listener listener;

    public SmsModels(Context context, Listener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    public void insertSms(SmsMessage sms, Object req)
    {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, sms.number.getNumber());
        values.put(Telephony.Sms.DATE, sms.date.getTime());
        values.put(Telephony.Sms.BODY, sms.text);
        putResult(values, sms);
        // The new row's id is the last path segment of the returned URI, so a URI ending in /42
        // gives 42. A null URI means the insert failed and is reported as false with id -1.
        Uri row = context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
        listener.onSmsInserted(req, row != null, row != null ? Long.parseLong(row.getLastPathSegment()) : -1);
    }

    public void updateSms(SmsMessage sms, Object req, Field[] fields)
    {
        ContentValues values = new ContentValues();
        // Only Field.result writes anything, so the status is the only part an update changes; the
        // row is found by the message's id.
        for (Field field : fields)
        {
            if (field == Field.result)
                putResult(values, sms);
        }
        int count = context.getContentResolver().update(Telephony.Sms.CONTENT_URI, values, Telephony.Sms._ID + " = ?", new String[]{String.valueOf(sms.id)});
        // Success means at least one row changed.
        listener.onSmsUpdated(req, count > 0);
    }

    public void deleteSms(PhoneNumber number, Object req)
    {
        // Removes every stored message whose address equals this number's string exactly, and
        // reports how many rows were removed.
        listener.onSmsDeleted(req, context.getContentResolver().delete(Telephony.Sms.CONTENT_URI, Telephony.Sms.ADDRESS + " = ?", new String[]{number.getNumber()}));
    }

    public void deleteSmsById(Object req, long id)
    {
        listener.onSmsDeleted(req, context.getContentResolver().delete(Telephony.Sms.CONTENT_URI, Telephony.Sms._ID + " = ?", new String[]{String.valueOf(id)}));
    }

    /**
     * The status goes into the store's type and status columns; SmsMessage.Status.fromColumns
     * reads it back.
     */
    private static void putResult(ContentValues values, SmsMessage sms)
    {
        // The type starts from the direction; only a request failure overrides it, with the failed
        // type.
        int type = sms.direction == SmsMessage.Direction.incoming ? Telephony.Sms.MESSAGE_TYPE_INBOX : Telephony.Sms.MESSAGE_TYPE_SENT;
        int status = Telephony.Sms.STATUS_NONE;
        switch (sms.status)
        {
            // As a round trip, an outgoing sendRequestSuccess is written as sent/pending and read
            // back as sendRequestSuccess. sendResponseFailed keeps the sent type with failed
            // status, which is how fromColumns tells it apart from sendRequestFailed.
            case sendRequestSuccess:
                status = Telephony.Sms.STATUS_PENDING;
                break;
            case sendRequestFailed:
                type = Telephony.Sms.MESSAGE_TYPE_FAILED;
                status = Telephony.Sms.STATUS_FAILED;
                break;
            case sendResponseSuccess:
            case receiveSuccess:
                status = Telephony.Sms.STATUS_COMPLETE;
                break;
            case sendResponseFailed:
                status = Telephony.Sms.STATUS_FAILED;
                break;
            // unknown writes the direction's type with STATUS_NONE; for an outgoing message,
            // fromColumns reads that back as sendResponseSuccess.
            default:
                break;
        }
        values.put(Telephony.Sms.TYPE, type);
        values.put(Telephony.Sms.STATUS, status);
    }

    public interface Listener
    {
        void onSmsInserted(Object req, boolean result, long rowid);

        void onSmsUpdated(Object req, boolean result);

        void onSmsDeleted(Object req, int count);

        void onSmsFetched(Object req, ArrayList<SmsMessage> list);
    }

    /**
     * The parts of a stored message an update writes.
     */
    public enum Field
    {
        result
    }

    public static class SmsMessage
    {
        /**
         * The row id in the SMS store, -1 until the message is stored.
         */
        public int id = -1;
        public PhoneNumber number;
        public Date date;
        public String text;
        /**
         * The first line of the text.
         */
        public String preview;
        public Status status;
        public Direction direction;

        public SmsMessage(PhoneNumber number, Date date, String text, Status status, Direction direction)
        {
            this.number = number;
            this.date = date;
            this.text = text;
            // The text must not be null. "Hi\nthere" previews as "Hi", and text without a line
            // break previews in full.
            this.preview = text.split("\n", 2)[0];
            this.status = status;
            this.direction = direction;
        }

        public enum Status
        {
            unknown,
            sendRequestSuccess,
            sendRequestFailed,
            sendResponseSuccess,
            sendResponseFailed,
            receiveSuccess;

            static Status fromColumns(int type, int status)
            {
                // Checks run in this order: an inbox row is a received message whatever its
                // status, a failed-type row is a failed request, and types other than sent, such
                // as drafts, are unknown.
                if (type == Telephony.Sms.MESSAGE_TYPE_INBOX)
                    return receiveSuccess;
                if (type == Telephony.Sms.MESSAGE_TYPE_FAILED)
                    return sendRequestFailed;
                if (type != Telephony.Sms.MESSAGE_TYPE_SENT)
                    return unknown;
                switch (status)
                {
                    case Telephony.Sms.STATUS_PENDING:
                        return sendRequestSuccess;
                    case Telephony.Sms.STATUS_NONE: // sent, without a delivery report
                    case Telephony.Sms.STATUS_COMPLETE:
                        return sendResponseSuccess;
                    case Telephony.Sms.STATUS_FAILED:
                        return sendResponseFailed;
                    default:
                        return unknown;
                }
            }
        }

        public enum Direction
        {
            outgoing,
            incoming
        }
    }
}
