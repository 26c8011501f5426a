package solredor.MobileVoip.account;

import GarleLin.ConfigurationStorage.IConfigurationStorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import shared.MobileVoip.MobileApplication;

/**
 * The app's persistent configuration, kept in SharedPreferences:
 * - the user settings (getBoolean/putBoolean etc.), as text,
 * - the settings the server and the engine store (IConfigurationStorageStoreClientSettings,
 *   IConfigurationStorageSettingSet),
 * - what the engine keeps per account (user account, proxy and well-known address lists) and the
 *   installation's unique number.
 * It also holds the country list (ISO code, ISO 3166-1 numeric id, international dialing prefix).
 */
public class ConfigStorage implements IConfigurationStorage {

	/**
	 * A country. id is the ISO 3166-1 numeric code, code the ISO 3166-1 alpha-2 code and
	 * dialingPrefix the international dialing prefix without "+".
	 */
	public static class CountryInfo implements Serializable {
		public String name;
		public int id;
		public String code;
		public String dialingPrefix;

		public CountryInfo(String name, int id, String code) {
			this(name, id, code, null);
		}

		CountryInfo(String name, int id, String code, String dialingPrefix) {
			this.name = name;
			this.id = id;
			this.code = code;
			this.dialingPrefix = dialingPrefix;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * "alpha-2 numeric prefix" for each country that has a dialing prefix.
	 */
	private static final String[] COUNTRY_TABLE = {
			"AD 20 376", "AE 784 971", "AF 4 93", "AG 28 1268", "AI 660 1264", "AL 8 355",
			"AM 51 374", "AO 24 244", "AR 32 54", "AS 16 1684", "AT 40 43", "AU 36 61",
			"AW 533 297", "AX 248 358", "AZ 31 994", "BA 70 387", "BB 52 1246", "BD 50 880",
			"BE 56 32", "BF 854 226", "BG 100 359", "BH 48 973", "BI 108 257", "BJ 204 229",
			"BL 652 590", "BM 60 1441", "BN 96 673", "BO 68 591", "BQ 535 599", "BR 76 55",
			"BS 44 1242", "BT 64 975", "BW 72 267", "BY 112 375", "BZ 84 501", "CA 124 1",
			"CC 166 61", "CD 180 243", "CF 140 236", "CG 178 242", "CH 756 41", "CI 384 225",
			"CK 184 682", "CL 152 56", "CM 120 237", "CN 156 86", "CO 170 57", "CR 188 506",
			"CU 192 53", "CV 132 238", "CW 531 599", "CX 162 61", "CY 196 357", "CZ 203 420",
			"DE 276 49", "DJ 262 253", "DK 208 45", "DM 212 1767", "DO 214 1809", "DZ 12 213",
			"EC 218 593", "EE 233 372", "EG 818 20", "EH 732 212", "ER 232 291", "ES 724 34",
			"ET 231 251", "FI 246 358", "FJ 242 679", "FK 238 500", "FM 583 691", "FO 234 298",
			"FR 250 33", "GA 266 241", "GB 826 44", "GD 308 1473", "GE 268 995", "GF 254 594",
			"GG 831 44", "GH 288 233", "GI 292 350", "GL 304 299", "GM 270 220", "GN 324 224",
			"GP 312 590", "GQ 226 240", "GR 300 30", "GS 239 500", "GT 320 502", "GU 316 1671",
			"GW 624 245", "GY 328 592", "HK 344 852", "HN 340 504", "HR 191 385", "HT 332 509",
			"HU 348 36", "ID 360 62", "IE 372 353", "IL 376 972", "IM 833 44", "IN 356 91",
			"IO 86 246", "IQ 368 964", "IR 364 98", "IS 352 354", "IT 380 39", "JE 832 44",
			"JM 388 1876", "JO 400 962", "JP 392 81", "KE 404 254", "KG 417 996", "KH 116 855",
			"KI 296 686", "KM 174 269", "KN 659 1869", "KP 408 850", "KR 410 82", "KW 414 965",
			"KY 136 1345", "KZ 398 7", "LA 418 856", "LB 422 961", "LC 662 1758", "LI 438 423",
			"LK 144 94", "LR 430 231", "LS 426 266", "LT 440 370", "LU 442 352", "LV 428 371",
			"LY 434 218", "MA 504 212", "MC 492 377", "MD 498 373", "ME 499 382", "MF 663 590",
			"MG 450 261", "MH 584 692", "MK 807 389", "ML 466 223", "MM 104 95", "MN 496 976",
			"MO 446 853", "MP 580 1670", "MQ 474 596", "MR 478 222", "MS 500 1664", "MT 470 356",
			"MU 480 230", "MV 462 960", "MW 454 265", "MX 484 52", "MY 458 60", "MZ 508 258",
			"NA 516 264", "NC 540 687", "NE 562 227", "NF 574 672", "NG 566 234", "NI 558 505",
			"NL 528 31", "NO 578 47", "NP 524 977", "NR 520 674", "NU 570 683", "NZ 554 64",
			"OM 512 968", "PA 591 507", "PE 604 51", "PF 258 689", "PG 598 675", "PH 608 63",
			"PK 586 92", "PL 616 48", "PM 666 508", "PN 612 64", "PR 630 1787", "PS 275 970",
			"PT 620 351", "PW 585 680", "PY 600 595", "QA 634 974", "RE 638 262", "RO 642 40",
			"RS 688 381", "RU 643 7", "RW 646 250", "SA 682 966", "SB 90 677", "SC 690 248",
			"SD 729 249", "SE 752 46", "SG 702 65", "SH 654 290", "SI 705 386", "SJ 744 47",
			"SK 703 421", "SL 694 232", "SM 674 378", "SN 686 221", "SO 706 252", "SR 740 597",
			"SS 728 211", "ST 678 239", "SV 222 503", "SX 534 1721", "SY 760 963", "SZ 748 268",
			"TC 796 1649", "TD 148 235", "TF 260 262", "TG 768 228", "TH 764 66", "TJ 762 992",
			"TK 772 690", "TL 626 670", "TM 795 993", "TN 788 216", "TO 776 676", "TR 792 90",
			"TT 780 1868", "TV 798 688", "TW 158 886", "TZ 834 255", "UA 804 380", "UG 800 256",
			"US 840 1", "UY 858 598", "UZ 860 998", "VA 336 39", "VC 670 1784", "VE 862 58",
			"VG 92 1284", "VI 850 1340", "VN 704 84", "VU 548 678", "WF 876 681", "WS 882 685",
			"YE 887 967", "YT 175 262", "ZA 710 27", "ZM 894 260", "ZW 716 263",
	};

	private final Context context;
	private final ApplicationType applicationType;
	private final String appName;

	private final SharedPreferences userSettings;
	private final SharedPreferences serverSettings;
	private final SharedPreferences engineStore;

	private final ArrayList<CountryInfo> countries = new ArrayList<CountryInfo>();

	public ConfigStorage(MobileApplication application, ApplicationType applicationType, Platform platform, String appName) {
		this.context = application;
		this.applicationType = applicationType;
		this.appName = appName;
		userSettings = application.getSharedPreferences("settings", Context.MODE_PRIVATE);
		serverSettings = application.getSharedPreferences("server_settings", Context.MODE_PRIVATE);
		engineStore = application.getSharedPreferences("engine_store", Context.MODE_PRIVATE);

		for (String row : COUNTRY_TABLE) {
			String[] parts = row.split(" ");
			countries.add(new CountryInfo(new Locale("", parts[0]).getDisplayCountry(), Integer.parseInt(parts[1]), parts[0], parts[2]));
		}
		final Collator collator = Collator.getInstance();
		Collections.sort(countries, new Comparator<CountryInfo>() {
			@Override
			public int compare(CountryInfo a, CountryInfo b) {
				return collator.compare(a.name, b.name);
			}
		});
	}

	/**
	 * Called once the account handler exists; the store itself needs nothing from it.
	 */
	public void initialize(AppUserControl userControl) {
	}

	/*
	 * ------------------------------------------------------------
	 * User settings
	 * ------------------------------------------------------------
	 */

	/**
	 * User settings are kept as text, a boolean as "1" or "0": a key that a caller stores both with
	 * putBoolean and putInt (AudioController) reads back with either getter.
	 */
	public boolean getBoolean(String key, boolean defValue) {
		String value = userSettings.getString(key, null);
		return (value == null) ? defValue : value.equals("1");
	}

	public void putBoolean(String key, boolean value) {
		userSettings.edit().putString(key, value ? "1" : "0").apply();
	}

	public String getString(String key, String defValue) {
		return userSettings.getString(key, defValue);
	}

	public void putString(String key, String value) {
		userSettings.edit().putString(key, value).apply();
	}

	public int getInt(String key, int defValue) {
		String value = userSettings.getString(key, null);
		return (value == null) ? defValue : Integer.parseInt(value);
	}

	public void putInt(String key, int value) {
		userSettings.edit().putString(key, Integer.toString(value)).apply();
	}

	public Map<String, ?> getUserSettings() {
		return userSettings.getAll();
	}

	public Map<String, ?> getServerSettings() {
		return serverSettings.getAll();
	}

	/**
	 * Forgets the user settings and the server's settings; the account, the address lists and
	 * the unique number stay.
	 */
	public void clear() {
		userSettings.edit().clear().apply();
		serverSettings.edit().clear().apply();
	}

	/*
	 * ------------------------------------------------------------
	 * Countries
	 * ------------------------------------------------------------
	 */

	public ArrayList<CountryInfo> getCountries() {
		return new ArrayList<CountryInfo>(countries);
	}

	/**
	 * By ISO 3166-1 numeric code; null when unknown.
	 */
	public CountryInfo getCountry(int id) {
		for (CountryInfo country : countries) {
			if (country.id == id) {
				return country;
			}
		}
		return null;
	}

	/**
	 * By ISO 3166-1 alpha-2 code, in either case; null when unknown.
	 */
	public CountryInfo findByIsoCode(String iso) {
		for (CountryInfo country : countries) {
			if (country.code.equalsIgnoreCase(iso)) {
				return country;
			}
		}
		return null;
	}

	/*
	 * ------------------------------------------------------------
	 * IConfigurationStorage
	 * ------------------------------------------------------------
	 */

	@Override
	public String IConfigurationStorageGetImeiNumber() {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * Milliseconds since boot, cut to an int.
	 */
	@Override
	public int IConfigurationStorageGetMsTimestamp() {
		return (int) SystemClock.elapsedRealtime();
	}

	@Override
	public String IConfigurationStorageGetAppLanguage() {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	@Override
	public String IConfigurationStorageGetOsLanguage() {
		return Resources.getSystem().getConfiguration().locale.getLanguage();
	}

	/**
	 * "" when the device has no proximity sensor.
	 */
	@Override
	public String IConfigurationStorageGetDeviceInfoProximitySensorName() {
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		return (sensor == null) ? "" : sensor.getName();
	}

	@Override
	public void IConfigurationStorageGetApplicationInfo(CApplicationInfo info) {
		info.eApplicationType = applicationType;
		info.sApplicationName = appName;
	}

	@Override
	public boolean IConfigurationStorageSettingGet(byte[] sAccountKey, CSetting outSetting) {
		String key = accountPrefix(sAccountKey) + outSetting.sKey;
		if (!serverSettings.contains(key)) {
			return false;
		}
		outSetting.sValue = serverSettings.getString(key, null);
		return true;
	}

	@Override
	public void IConfigurationStorageSettingSet(byte[] sAccountKey, CSetting inSetting) {
		serverSettings.edit().putString(accountPrefix(sAccountKey) + inSetting.sKey, inSetting.sValue).apply();
	}

	/**
	 * A random number made on first use and kept for the life of the installation.
	 */
	@Override
	public synchronized boolean IConfigurationStorageGetUniqueNr(CUniqueNr outUniqueNr) {
		String number = engineStore.getString("UniqueNr", null);
		if (number == null) {
			number = UUID.randomUUID().toString();
			engineStore.edit().putString("UniqueNr", number).apply();
		}
		outUniqueNr.sNumber = number;
		return true;
	}

	/**
	 * Fills the account's public fields as they were stored; false when no account is stored under
	 * this key.
	 */
	@Override
	public boolean IConfigurationStorageGetUserAccount(byte[] sAccountKey, CAccount outUserAccount) {
		String stored = engineStore.getString("Account." + accountPrefix(sAccountKey), null);
		if (stored == null) {
			return false;
		}
		try {
			fill(new JSONObject(stored), outUserAccount);
			return true;
		} catch (JSONException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean IConfigurationStorageStoreUserAccount(byte[] sAccountKey, CAccount inUserAccount) {
		try {
			engineStore.edit().putString("Account." + accountPrefix(sAccountKey), toJson(inUserAccount).toString()).apply();
			return true;
		} catch (JSONException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean IConfigurationStorageLoadProxyIpAddressArray(byte[] sAccountKey, List<CProxyAddress> outProxyIpAddressArray) {
		return loadArray("Proxies." + accountPrefix(sAccountKey), CProxyAddress.class, outProxyIpAddressArray);
	}

	@Override
	public void IConfigurationStorageStoreProxyIpAddressArray(byte[] sAccountKey, CProxyAddress[] inProxyIpAddressArray) {
		storeArray("Proxies." + accountPrefix(sAccountKey), inProxyIpAddressArray);
	}

	@Override
	public boolean IConfigurationStorageLoadWellKnownIpAddressArray(byte[] sAccountKey, String sDestinationListName,
			List<CWellKnownAddress> outWellKnownIpAddressArray) {
		return loadArray("WellKnown." + accountPrefix(sAccountKey) + sDestinationListName, CWellKnownAddress.class,
				outWellKnownIpAddressArray);
	}

	@Override
	public void IConfigurationStorageStoreWellKnownIpAddressArray(byte[] sAccountKey, String sDestinationListName,
			CWellKnownAddress[] inWellKnownIpAddressArray) {
		storeArray("WellKnown." + accountPrefix(sAccountKey) + sDestinationListName, inWellKnownIpAddressArray);
	}

	/**
	 * Adds to out one object of the type for each entry of the array stored under the key; false
	 * when nothing is stored there.
	 */
	private <T> boolean loadArray(String key, Class<T> type, List<T> out) {
		String stored = engineStore.getString(key, null);
		if (stored == null) {
			return false;
		}
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				T value = type.newInstance();
				fill(array.getJSONObject(i), value);
				out.add(value);
			}
			return true;
		} catch (JSONException | ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private void storeArray(String key, Object[] values) {
		try {
			JSONArray array = new JSONArray();
			for (Object value : values) {
				array.put(toJson(value));
			}
			engineStore.edit().putString(key, array.toString()).apply();
		} catch (JSONException | IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The settings the server sends for this client. Values are kept as the text the engine gives;
	 * for boolean settings that is its own notation.
	 */
	@Override
	public void IConfigurationStorageStoreClientSettings(String[] sKeyArray, int[] iBoolArray, String[] sValueArray) {
		SharedPreferences.Editor editor = serverSettings.edit();
		for (int i = 0; i < sKeyArray.length; i++) {
			editor.putString(sKeyArray[i], sValueArray[i]);
		}
		editor.apply();
	}

	/**
	 * "" for the empty (no account) key, else the key in hex followed by '.'.
	 */
	private static String accountPrefix(byte[] accountKey) {
		StringBuilder builder = new StringBuilder();
		for (byte b : accountKey) {
			builder.append(String.format(Locale.US, "%02x", b));
		}
		if (builder.length() > 0) {
			builder.append('.');
		}
		return builder.toString();
	}

	/**
	 * The engine's value classes are stored by their public instance fields (String, int and
	 * boolean); a null field is left out.
	 */
	private static JSONObject toJson(Object value) throws JSONException, IllegalAccessException {
		JSONObject json = new JSONObject();
		for (Field field : publicFields(value.getClass())) {
			json.put(field.getName(), field.get(value));
		}
		return json;
	}

	private static void fill(JSONObject json, Object value) throws JSONException, IllegalAccessException {
		for (Field field : publicFields(value.getClass())) {
			if (json.has(field.getName())) {
				field.set(value, json.get(field.getName()));
			}
		}
	}

	private static ArrayList<Field> publicFields(Class<?> type) {
		ArrayList<Field> fields = new ArrayList<Field>();
		for (Field field : type.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				fields.add(field);
			}
		}
		return fields;
	}
}
