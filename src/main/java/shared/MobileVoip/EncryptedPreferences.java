/*
 * Reads a settings file that is decrypted with a DES key built from the device ID and the package
 * name. It parses the file's tab-separated key/value lines into an in-memory map, and every read
 * is answered from that map. The put and remove overrides do nothing, so this class only reads the
 * file or deletes it through clearStorage. Until load succeeds, the getters return only their
 * defaults, and each successful load replaces the cache.
 */
package shared.MobileVoip;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import solredor.MobileVoip.trace.Log2;

public class EncryptedPreferences extends Preferences {

	private Context context;
	/**
	 * Filled only by load. getAll returns this same map, so a caller who changes it also changes
	 * what later reads return.
	 */
	private HashMap<String, String> cache = new HashMap<String, String>();
	
	public EncryptedPreferences(String name, Context context) {
		super(name, context);
		this.context = context;
	}

	/**
	 * Shifts the absolute hash of the device ID left 31 bits and ORs in the absolute hash of the
	 * package name, then stores the long lowest byte first. For example, hashes of 1 and 1 give
	 * 0x80000001, so byte 0 is 0x01, byte 3 is 0x80 and the other bytes are zero.
	 */
	private byte[] buildKeyBytes() {
		String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		if(deviceId == null) {
			deviceId = "hfuifeihfueihfehfeish";
		}
	    String packageName = context.getPackageName();
	    if(packageName == null) {
	    	packageName = "jce777483jfjeoif";
	    }
	    long key = ( Math.abs((long)deviceId.hashCode()) << 31 ) | (long)Math.abs(packageName.hashCode());
	    byte[] keyBytes = new byte[8];
	    for (int i = 0; i < 8; i++)
	    	keyBytes[i] = (byte) (key >> i * 8);
	    return keyBytes;
	}
	
	/**
	 * Returns null when any of the caught exceptions occurs, and load turns a null key into a
	 * false result.
	 */
	private SecretKey buildDesKey() {
		SecretKey key = null;
		try {
			byte[] keyBytes = buildKeyBytes();
			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			key = keyFactory.generateSecret(desKeySpec);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
	    return key;
	}
	
	final static String SEPARATOR = "\t";

	public boolean load() {
	    SecretKey key = buildDesKey();
	    if(key == null) return false;
	    
	    try {
	    	// If the file cannot be opened, the exception skips the clear below and the previous
	    	// cache is kept. A failure later in reading can leave the cache partly filled.
	    	FileInputStream fileInput = context.openFileInput(this.fileName);
	    	// Clear the cache before reading the encrypted file
	    	cache.clear();
			Cipher cipher = Cipher.getInstance("DES/CFB8/NoPadding");
			// The IV is built from the same eight bytes as the key, so decryption needs nothing
			// besides the device and package values.
			IvParameterSpec iv = new IvParameterSpec(buildKeyBytes());
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			CipherInputStream cipherInputStream = new CipherInputStream(fileInput, cipher);
			InputStreamReader inputStreamReader = new InputStreamReader(cipherInputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String line;
	        while ( (line = bufferedReader.readLine()) != null) {
				// split drops trailing empty fields, so "name\t" and "name" both store an empty
				// string. An empty line stores an empty key, and a line containing more than one
				// tab is skipped.
				String[] keyAndValue = line.split(SEPARATOR);
				if(keyAndValue.length == 2) {
					cache.put(keyAndValue[0], keyAndValue[1]);
				} else if(keyAndValue.length == 1) {
					cache.put(keyAndValue[0], "");
				}
	        }
	        cipherInputStream.close();
	    	return true;
		} catch (Throwable e) {
			Log2.logDebugWithError("MobileVoip", "", e);
		}
	    return false;
	}
	
	// Read-only storage: writes are ignored
	@Override
	@Deprecated
	public void putString(String key, String value) {
	}
	
	@Override
	@Deprecated
	public void putInt(String key, int value) {
	}
	
	@Override
	@Deprecated
	public void remove(String key) {
	}
	
	@Override
	public Boolean contains(String key) {
		return cache.containsKey(key);
	}

	@Override
	public String getString(String key, String defValue) {
		String v = cache.get(key);
		if(v != null) {
			return v;
		}
		return defValue;
	}

	@Override
	public int getInt(String key, int defValue) {
		try {
			// A missing key returns the digits of the default itself. If the stored value is not
			// an int, parseInt throws before the assignment, so the default is returned unchanged.
			String v = getString(key, Integer.toString(defValue));
			defValue = Integer.parseInt(v);
		} catch (Exception e) {}
		return defValue;
	}
	
	@Override
	public Map<String, ?> getAll() {
		return cache;
	}

	public void clearStorage() {
		if(exists()) {
			context.deleteFile(fileName);
		}
	}
	
	/**
	 * Looks for a file named by the inherited fileName in the app's private files directory.
	 */
	public boolean exists() {
		File f = context.getFileStreamPath(fileName);
		return f != null && f.exists();	
	}

}
