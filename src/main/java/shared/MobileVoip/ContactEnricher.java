/*
 * Background worker that copies phone numbers from the device contacts into data rows of the app's
 * own MIME type, creating raw contacts in the app's account when needed, and removes such rows
 * once their number is gone. One low-priority thread sleeps in waitForUpdate until requestUpdate
 * or cancel signals it, spaces passes with an adaptive delay, then runs enrichContacts. A pass
 * reads phone rows and app rows sorted by display name and treats each run of equal names as one
 * contact. It queues inserts, deletes or aggregation exceptions and applies them in batches. block
 * and unblock pause a pass at batch boundaries, and cancel ends the thread.
 */
package shared.MobileVoip;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;

import solredor.MobileVoip.trace.Log2;
import solredor.VoipJumper.R;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.HashSet;

public class ContactEnricher extends BackgroundWorker {
  private Context context = null;
  private Thread thread;
  
  /**
   * Monitor on which requestUpdate and cancel hand requests to the worker and wake it inside
   * waitForUpdate.
   */
  private final Object stateLock = new Object();
  private boolean stopRequested = false;
  private boolean updatePending = false;
  
  /**
   * Monitor for the pause handshake: block sets blocked, unblock sets released and notifies, and
   * waitForRelease consumes released.
   */
  private final Object blockLock = new Object();
  private volatile boolean blocked = false;
  private boolean released = false;
  
  /**
   * Time of the last pass that returned without throwing. The initial 0 makes the first request
   * run at once, because the elapsed time then exceeds any delay.
   */
  private long lastSyncTime = 0L;
  /**
   * Minimum gap between passes. After each wait it is doubled, up to 8 hours, when a request had
   * to wait, and halved, down to 10 seconds, when it did not.
   */
  private long retryDelayMs = 10000L;
  
  /**
   * Raw contact and aggregate contact ids of the last phone row and the last app row seen in the
   * current name group. These live in fields so that resetState can clear them between groups.
   */
  private String phoneRawId = null;
  private String emailRawId = null;
  
  private String phoneContactId = null;
  private String emailContactId = null;
  
  private String displayName = null;
  private String nextDisplayName = null;
  
  @Override
  public void start(Context context) {
    this.context = context;
    stopRequested = false;
    // Each cycle waits for a request and then runs one pass; only a pass that returns updates
    // lastSyncTime. A thrown exception is logged and the loop rechecks stopRequested; this
    // includes the InterruptedException that checkBlock raises after cancel.
    thread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          while (!stopRequested) {
            waitForUpdate();
            if (!stopRequested) {
              try {
                Log2.logInfo("enrich thrd", "Start");
                enrichContacts();
                Log2.logInfo("enrich thrd", "Done");
                lastSyncTime = System.currentTimeMillis();
              } catch (Throwable t) {
                Log2.logDebugException("Exception while enriching contacts", t);
              }
            }
          }
        } catch (Throwable t) {
          Log2.logDebugException("Exception while running enriching contacts thread", t);
        }
      }
    });
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }
  
  /**
   * Returns once an update is pending and retryDelayMs has passed since lastSyncTime, or once stop
   * is requested. Example with retryDelayMs 10000: a request 4000 ms after the last pass gives
   * waitTimeMs 6000, so the thread waits about that long, recomputes a value at or below 0 and
   * exits; syncFailed is true, so the delay becomes 20000. A request 30000 ms after the pass gives
   * -20000, runs at once and halves the delay to 5000, which is raised to 10000.
   */
  private void waitForUpdate() {
    synchronized (stateLock) {
      long waitTimeMs = -1L;
      boolean syncFailed = false;
      do {
        //wait for next cycle
        if (!updatePending || (waitTimeMs > -1L)) {
          do {
            try {
              if (waitTimeMs == -1L) {
                stateLock.wait();
              } else {
                stateLock.wait(waitTimeMs);
              }          
            } catch (InterruptedException e) {
              Log2.logDebugException("waitOnUpdateSignal", e);
            }
          } while (!updatePending);
        }
        //wait until the previous specified time expires
        long currTime = System.currentTimeMillis();
        long elapsedTimeMs = (currTime - lastSyncTime);
        waitTimeMs = retryDelayMs - elapsedTimeMs;
        syncFailed |= (waitTimeMs > 0L);
      //loop while stop not requested and wait time not yet elapsed
      } while (!stopRequested && (waitTimeMs > 0L));
      // Cleared only here, so a request made during the following pass causes one more pass
      // instead of being lost.
      updatePending = false;
      if (syncFailed) {
        retryDelayMs = retryDelayMs * 2;
        final long delayMax = (3600L * 8L * 1000L);
        retryDelayMs = (retryDelayMs > delayMax) ? delayMax : retryDelayMs;
      } else {
        retryDelayMs = retryDelayMs / 2;
        final long delayMin = (10L * 1000L);
        retryDelayMs = (retryDelayMs < delayMin) ? delayMin : retryDelayMs;
      }
    }
  }
  
  private void waitForRelease() {
    synchronized(blockLock) {
      while (!released) {
        try {
          blockLock.wait();
        } catch (InterruptedException e) {
          Log2.logDebugException("waitOnBlockReleaseSignal", e);
        }
      }
      released = false;
    }
  }
  
  @Override
  public void requestUpdate() {
    Log2.logInfo("enrich thrd", "Update");
    synchronized (stateLock) {
      updatePending = true;
      // Wakes a worker that is waiting indefinitely, or one in a timed throttle wait, which then
      // recomputes the remaining delay.
      stateLock.notify();
    }
  }

  @Override
  public void cancel() {
    Log2.logInfo("enrich thrd", "Cancel");
    synchronized (stateLock) {
      // updatePending is set as well so that the inner wait loop exits. unblock frees a worker
      // parked in checkBlock so that it can see stopRequested.
      updatePending = true;
      stopRequested = true;
      stateLock.notifyAll();
    }
    unblock();
  }
  
  @Override
  public void block() {
    Log2.logInfo("enrich thrd", "Block");
    synchronized (blockLock) {
      blocked = true;
      // Dropping any earlier release makes the worker wait for the next unblock.
      released = false;
    }
  }
  
  @Override
  public void unblock() {
    Log2.logInfo("enrich thrd", "Unblock");
    synchronized (blockLock) {
      blocked = false;
      released = true;
      blockLock.notify();
    }
  }
  
  /**
   * Called only before the query and before each applyOperations, so a block takes effect at the
   * next boundary and never splits a batch. After release it throws if cancel was requested, which
   * ends the pass.
   */
  private void checkBlock() throws InterruptedException {
    while (blocked) {
      Log2.logInfo("enrich thrd", "checkBlock - blocked");
      waitForRelease();
      Log2.logInfo("enrich thrd", "checkBlock - unblocked");
    }
    if (stopRequested) {
      throw new InterruptedException("Contact enrichment was stopped");
    }
  }
  
  private void enrichContacts() throws InvalidObjectException, InterruptedException {    
    final ContentResolver contentResolver = context.getContentResolver();
    // The service name doubles as the account name and as DATA2 on each data row this class
    // inserts.
    final String contactsServiceAccountType = context.getString(R.string.AccountType);
    final String vccbItemMimeType = context.getString(R.string.MimeType);
    final String vccbServiceName = context.getString(R.string.app_name);
    final AccountManager manager = AccountManager.get(context.getApplicationContext());
    Account[] accounts = manager.getAccountsByType(contactsServiceAccountType);
    final ContentValues contentValues = new ContentValues();
    
    // With no account of this type, the account is created directly through AccountManager. A
    // Settings row inserted as sync adapter makes its ungrouped contacts visible. The account list
    // is read again so that accounts[0] exists, and automatic sync is switched on.
    if (accounts.length == 0) {
      Account account = new Account(vccbServiceName, contactsServiceAccountType);
      if (!manager.addAccountExplicitly(account, "enrichContacts", null)) {
        // Aborts the pass before any contact is read; the worker logs it and waits for the next
        // request.
        throw new InvalidObjectException("Unable to create account");
      }
      ContentProviderClient settingsProvider = 
        contentResolver.acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
      contentValues.clear();
      contentValues.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
      contentValues.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
      contentValues.put(ContactsContract.Settings.UNGROUPED_VISIBLE, true);
      if (settingsProvider != null) {
        try {
          settingsProvider.insert(ContactsContract.Settings.CONTENT_URI.buildUpon().appendQueryParameter(
                  ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), contentValues);
        } catch (RemoteException e) {
          e.printStackTrace();            
        }
      }
      if (settingsProvider != null) {
        settingsProvider.release();
      }
      accounts = manager.getAccountsByType(contactsServiceAccountType);
      ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
    }

    // curEmailAddresses holds DATA3 of the app rows, which this class writes as the phone number,
    // so both lists hold numbers and can be compared directly.
    final ArrayList<String> curPhoneNumbers = new ArrayList<String>();
    final ArrayList<String> curEmailAddresses = new ArrayList<String>();
    final ArrayList<String> missingPhoneNumbers = new ArrayList<String>();
    final ArrayList<String> zombieEmailAddresses = new ArrayList<String>();
    final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

    final String[] fields =
      {ContactsContract.Data.MIMETYPE,
       ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
       ContactsContract.CommonDataKinds.Phone.NUMBER,
       ContactsContract.Data.DATA3,
       ContactsContract.Data.CONTACT_ID,
       ContactsContract.Data.DISPLAY_NAME
      };

    checkBlock();
    operationList.clear();
    // Sorting by display name keeps all rows of one name adjacent, so contacts that share a
    // display name are handled as one group.
    Cursor cursor =
      contentResolver.query(
        ContactsContract.Data.CONTENT_URI,
        fields,
        ContactsContract.Data.MIMETYPE
          + " = '"
          + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
          + "' OR "
          + ContactsContract.Data.MIMETYPE
          + " = '"
          + vccbItemMimeType
          + "'", null, ContactsContract.Data.DISPLAY_NAME + " ASC");
    int fieldMimeType = -1;
    int fieldRawContactId = -1;
    int fieldPhoneNumber = -1;
    int fieldEmailAddress = -1;
    int fieldContactId = -1;
    int fieldDisplayName = -1;
    if (cursor != null) {
      fieldMimeType = cursor.getColumnIndex(fields[0]);
      fieldRawContactId = cursor.getColumnIndex(fields[1]);
      fieldPhoneNumber = cursor.getColumnIndex(fields[2]);
      fieldEmailAddress = cursor.getColumnIndex(fields[3]);
      fieldContactId = cursor.getColumnIndex(fields[4]);
      fieldDisplayName = cursor.getColumnIndex(fields[5]);
    }
    resetState(curPhoneNumbers, curEmailAddresses);
    if (cursor != null) {
      try {
      while (cursor.moveToNext()) {
        // Peeks at the next row's name and steps back. Rows with a null name are skipped without
        // changing the group, and on the last row an empty next name closes the group.
        if (!cursor.isLast()) {
          displayName = cursor.getString(fieldDisplayName);
          if (displayName == null) {
            continue;
          }
          cursor.moveToNext();
          nextDisplayName = cursor.getString(fieldDisplayName);
          nextDisplayName = (nextDisplayName == null) ? "" : nextDisplayName;
          cursor.moveToPrevious();
        } else {
          displayName = cursor.getString(fieldDisplayName);
          nextDisplayName = "";
        }
        final String mimeType = cursor.getString(fieldMimeType);
        if (mimeType.contentEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
          curPhoneNumbers.add(cursor.getString(fieldPhoneNumber));
          phoneRawId = cursor.getString(fieldRawContactId);
          phoneContactId = cursor.getString(fieldContactId);
        } else if (mimeType.contentEquals(vccbItemMimeType)) {
          curEmailAddresses.add(cursor.getString(fieldEmailAddress));
          emailRawId = cursor.getString(fieldRawContactId);
          emailContactId = cursor.getString(fieldContactId);
        }
        if (!nextDisplayName.contentEquals(displayName)) {
          if (!((phoneRawId == null) && (emailRawId == null))) {
            // Numbers repeated across several raw contacts are collapsed; going through the
            // HashSet loses the cursor order.
            final HashSet<String> dedupPhoneNumbers = new HashSet<String>();
            dedupPhoneNumbers.addAll(curPhoneNumbers);
            curPhoneNumbers.clear();
            curPhoneNumbers.addAll(dedupPhoneNumbers);
            missingPhoneNumbers.clear();
            zombieEmailAddresses.clear();
            // Zombies are app rows whose number no longer appears among the phone rows, and
            // missing numbers are phone numbers with no app row. Example: phones {A, B} and app
            // rows {B, C} give missing [A] and zombie [C].
            for (String emailAddress : curEmailAddresses) {
              if (!curPhoneNumbers.contains(emailAddress)) {
                zombieEmailAddresses.add(emailAddress);
              }
            }
            for (String phoneNumber : curPhoneNumbers) {
              if (!curEmailAddresses.contains(phoneNumber)) {
                missingPhoneNumbers.add(phoneNumber);
              }
            }
            // The extra 2 covers the raw-contact and name inserts of a new contact, or the single
            // delete or aggregation update of the other paths. Flushing before queuing keeps the
            // back-reference index below inside the same batch. A failed flush drops its
            // operations and ends the pass, which still counts as completed for lastSyncTime.
            final int maxContentProviderOperationsPerBatch = 480;
            final int totalContentProviderOperations =
              2 + operationList.size() + missingPhoneNumbers.size() + zombieEmailAddresses.size();
            if (totalContentProviderOperations > maxContentProviderOperationsPerBatch) {
              checkBlock();
              if (!applyOperations(operationList)) {
                break;
              }
            }
            if (!((missingPhoneNumbers.size() == 0) && (zombieEmailAddresses.size() == 0))) {

              // When the name has no app row yet, a raw contact is created in the app account and
              // named after the group. An app row is added for every deduplicated number, each
              // tied to the new raw contact by a back reference to its index in the batch.
              if (emailRawId == null && curEmailAddresses.size() == 0) {
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI);
                builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, accounts[0].name);
                builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, accounts[0].type);
                operationList.add(builder.build());
                final int rawContactIdIdx = operationList.size() - 1;
                builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIdIdx);
                builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);
                operationList.add(builder.build());
                for (String phoneNumber : curPhoneNumbers) {
                  builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                  builder.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactIdIdx);
                  builder.withValue(ContactsContract.Data.MIMETYPE, vccbItemMimeType);
                  builder.withValue(ContactsContract.Data.DATA2, vccbServiceName);
                  builder.withValue(ContactsContract.Data.DATA3, phoneNumber);
                  builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
                  operationList.add(builder.build());
                }
              } else {
                // Missing numbers are attached to the raw contact of the last app row seen.
                for (String phoneNumber : missingPhoneNumbers) {
                  contentValues.clear();
                  contentValues.put(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, emailRawId);
                  contentValues.put(ContactsContract.Data.MIMETYPE, vccbItemMimeType);
                  contentValues.put(ContactsContract.Data.DATA2, vccbServiceName);
                  contentValues.put(ContactsContract.Data.DATA3, phoneNumber);
                  contentValues.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
                  ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
                  builder.withValues(contentValues);
                  operationList.add(builder.build());
                }
                for (String emailAddress : zombieEmailAddresses) {
                  ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
                  // A row is deleted when it has the number in DATA1 or DATA3, the service name in
                  // DATA2, and the aggregate contact of the last app row.
                  builder.withSelection("(" + ContactsContract.Data.DATA1 + " = ? OR "
                    + ContactsContract.Data.DATA3 + " = ?) AND "
                    + ContactsContract.Data.DATA2 + " = ? AND "
                    + ContactsContract.Data.CONTACT_ID + " = ?",
                    new String[] {String.valueOf(emailAddress), String.valueOf(emailAddress),
                      vccbServiceName, String.valueOf(emailContactId)});
                  operationList.add(builder.build());
                }
                //no phone numbers left: delete the contact's raw contacts
                if (curPhoneNumbers.size() == 0) {
                  ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI);
                  // This runs together with the zombie deletes of the same group, because with no
                  // phone rows every app row is a zombie.
                  builder.withSelection(ContactsContract.Data.CONTACT_ID + " = '" + emailContactId + "'", null);
                  operationList.add(builder.build());
                }
              }

            } else {
              //aggregation exceptions
              if ((phoneRawId != null) && (emailRawId != null)
                && !(emailContactId.contentEquals(phoneContactId))) {
                contentValues.clear();
                contentValues.put(ContactsContract.AggregationExceptions.TYPE, 1);
                contentValues.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, phoneRawId);
                contentValues.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, emailRawId);
                ContentProviderOperation.Builder builder =
                  ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
                builder.withValues(contentValues);
                operationList.add(builder.build());
              }
            }
            resetState(curPhoneNumbers, curEmailAddresses);
          } else {
            resetState(curPhoneNumbers, curEmailAddresses);
          }
        }
      }
      if (operationList.size() > 0) {
        checkBlock();
        applyOperations(operationList);
      }
      } finally {
        cursor.close();
      }
    }
  }
  
  /**
   * The lists belong to enrichContacts and are passed in; the ids and names are fields.
   */
  private void resetState(ArrayList<String> curPhoneNumbers, ArrayList<String> curEmailAddresses) {
    phoneRawId = null;
    emailRawId = null;
    phoneContactId = null;
    emailContactId = null;
    displayName = null;
    nextDisplayName = null;
    curPhoneNumbers.clear();
    curEmailAddresses.clear();
  }
  
  /**
   * Runs the queue as one applyBatch on the contacts authority and empties it on success and on
   * failure, so a failed batch is dropped rather than retried. Returns whether it succeeded.
   */
  private boolean applyOperations(ArrayList<ContentProviderOperation> operationList) {
    boolean result = false;
    try {
      context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
      operationList.clear();
      result = true;
    } catch (Exception e) {
      Log2.logInfo("enrich thrd", "Batch process failed");
      operationList.clear();
    }
    return result;
  }
}
