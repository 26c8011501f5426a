/*
 * Keeps one process-wide list of VoIP providers built from fixed data. getInstance lazily creates
 * the single registry with double-checked locking; its private constructor fills the static list
 * once, and getProviders hands callers that same list. Nothing rebuilds or reloads the list after
 * construction, so every caller shares one set of VoipProvider objects, and a change one caller
 * makes to the list, or to a provider through its setters, is shared with all the others.
 */
package solredor.MobileVoip.providers;

import java.util.ArrayList;

public class VoipProviderRegistry {
    /**
     * Static, yet assigned only in the private constructor, so it stays null until getInstance has
     * run once.
     */
    private static ArrayList<VoipProvider> providers;
    /**
     * volatile lets a thread that reads a non-null instance outside the lock also see the fully
     * built registry, which the unlocked first check in getInstance relies on.
     */
    private static volatile VoipProviderRegistry instance;
    /**
     * Private monitor object, so no outside code can hold the lock used for creation.
     */
    private static final Object lock = new Object();

    /**
     * The first null check skips locking once the registry exists; the second, inside the lock,
     * stops a thread that waited on the lock from building a second registry after another thread
     * already did.
     */
    public static VoipProviderRegistry getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) instance = new VoipProviderRegistry();
            }
        }
        return instance;
    }

    /**
     * Runs only from getInstance and fills the list in a fixed insertion order that follows
     * neither code nor sequence.
     */
    private VoipProviderRegistry() {
        // A fresh list per construction; since getInstance builds the registry only once, the list
        // is filled once.
        providers = new ArrayList<>();
        // Arguments are name, url, suffix, code, category, sequence: this entry has code 636,
        // category 100 and sequence 173.
        providers.add(new VoipProvider("12Voip", "http://www.provider01.example", ".com", 636, 100, 173));
        providers.add(new VoipProvider("Actionvoip", "http://www.provider02.example", ".com", 815, 300, 199));
        providers.add(new VoipProvider("BrowserCalls", "https://www.provider03.example", ".com", 1101, 300, 280));
        providers.add(new VoipProvider("BudgetVoip", "http://www.provider04.example", ".com", 1123, 300, 288));
        providers.add(new VoipProvider("BudgetVoipCall", "http://www.provider05.example", ".com", 967, 300, 258));
        providers.add(new VoipProvider("Call2India", "http://www.provider06.example", ".com", 1104, 300, 283));
        providers.add(new VoipProvider("CallEasy", "http://www.provider07.example", ".com", 760, 100, 182));
        // Suffixes are not all .com: this entry and two others use .co.uk, and one uses .net.
        providers.add(new VoipProvider("CallingCardBuster", "http://www.provider08.example", ".co.uk", 1099, 300, 278));
        providers.add(new VoipProvider("CallingCredit", "http://www.provider09.example", ".com", 829, 300, 205));
        providers.add(new VoipProvider("CallPirates", "http://www.provider10.example", ".com", 968, 300, 259));
        providers.add(new VoipProvider("CheapBuzzer", "http://www.provider11.example", ".com", 965, 300, 256));
        providers.add(new VoipProvider("CheapVoip", "http://www.provider12.example", ".com", 938, 300, 213));
        providers.add(new VoipProvider("CheapVoipCall", "http://www.provider13.example", ".com", 961, 300, 252));
        providers.add(new VoipProvider("CosmoVoip", "http://www.provider14.example", ".com", 969, 300, 260));
        providers.add(new VoipProvider("DialCheap", "http://www.provider15.example", ".com", 959, 300, 250));
        providers.add(new VoipProvider("DialNow", "http://www.provider16.example", ".com", 626, 100, 172));
        providers.add(new VoipProvider("DiscountCalling", "http://www.provider17.example", ".com", 956, 300, 218));
        providers.add(new VoipProvider("DiscountVoip UK", "http://www.provider18.example", ".co.uk", 1094, 300, 277));
        providers.add(new VoipProvider("EasyVoip", "http://www.provider19.example", ".com", 944, 300, 214));
        providers.add(new VoipProvider("FreeCall", "http://www.provider20.example", ".com", 452, 100, 146));
        providers.add(new VoipProvider("FreeVoipDeal", "http://www.provider21.example", ".com", 917, 300, 211));
        providers.add(new VoipProvider("Frynga", "http://www.provider22.example", ".com", 962, 300, 253));
        providers.add(new VoipProvider("GlobalFreecall", "http://www.provider23.example", ".com", 960, 300, 251));
        providers.add(new VoipProvider("HotVoip", "http://www.provider24.example", ".com", 970, 300, 261));
        providers.add(new VoipProvider("InternetCalls", "http://www.provider25.example", ".com", 443, 100, 144));
        providers.add(new VoipProvider("InterVoip", "http://www.provider26.example", ".com", 779, 100, 191));
        providers.add(new VoipProvider("Jumblo", "http://www.provider27.example", ".com", 825, 300, 203));
        providers.add(new VoipProvider("JustVoip", "http://www.provider28.example", ".com", 587, 100, 168));
        providers.add(new VoipProvider("LowRateVoip", "http://www.provider29.example", ".com", 487, 100, 152));
        providers.add(new VoipProvider("MegaVoip", "http://www.provider30.example", ".com", 971, 300, 262));
        providers.add(new VoipProvider("MexicoBarato", "http://www.provider31.example", ".com", 1102, 300, 281));
        providers.add(new VoipProvider("NairaCalls", "http://www.provider32.example", ".com", 1105, 300, 284));
        providers.add(new VoipProvider("NetAppel", "http://www.provider33.example", ".com", 339, 100, 135));
        providers.add(new VoipProvider("Nonoh", "http://www.provider34.example", ".net", 645, 100, 175));
        providers.add(new VoipProvider("PanggilanMalaysia", "http://www.provider35.example", ".com", 1106, 300, 285));
        providers.add(new VoipProvider("PennyConnect", "http://www.provider36.example", ".com", 964, 300, 255));
        providers.add(new VoipProvider("PinoyDialer", "http://www.provider37.example", ".com", 1103, 300, 282));
        providers.add(new VoipProvider("Poivy", "http://www.provider38.example", ".com", 456, 100, 148));
        providers.add(new VoipProvider("PowerVoip", "http://www.provider39.example", ".com", 934, 300, 212));
        providers.add(new VoipProvider("RebVoice", "http://www.provider40.example", ".com", 966, 300, 257));
        providers.add(new VoipProvider("Rynga", "http://www.provider41.example", ".com", 830, 300, 206));
        providers.add(new VoipProvider("SipDiscount", "http://www.provider42.example", ".com", 401, 100, 137));
        providers.add(new VoipProvider("SmartVoip", "http://www.provider43.example", ".com", 814, 100, 198));
        providers.add(new VoipProvider("SmsListo", "http://www.provider44.example", ".com", 641, 100, 174));
        providers.add(new VoipProvider("SMS discount", "http://www.provider45.example", ".com", 586, 100, 167));
        providers.add(new VoipProvider("StuntCalls", "http://www.provider46.example", ".com", 972, 300, 263));
        providers.add(new VoipProvider("SuperVoip", "http://www.provider47.example", ".com", 1124, 300, 289));
        providers.add(new VoipProvider("Telbo", "http://www.provider48.example", ".com", 818, 300, 200));
        providers.add(new VoipProvider("VoipaLot", "http://www.provider49.example", ".com", 1125, 300, 290));
        providers.add(new VoipProvider("VoipBlast", "http://www.provider50.example", ".com", 826, 300, 204));
        providers.add(new VoipProvider("VoipBlazer", "http://www.provider51.example", ".com", 973, 300, 264));
        // List order differs from sequence order: this entry has sequence 125, lower than the 173
        // of the first entry, so callers wanting sequence order must sort.
        providers.add(new VoipProvider("VoipBuster", "http://www.provider52.example", ".com", 324, 100, 125));
        providers.add(new VoipProvider("VoipBuster PRO", "http://www.provider53.example", ".com", 580, 100, 156));
        providers.add(new VoipProvider("VoipCaptain", "http://www.provider54.example", ".com", 957, 300, 219));
        providers.add(new VoipProvider("VoipCheapCom", "http://www.provider55.example", ".com", 453, 100, 147));
        providers.add(new VoipProvider("VoipCheapUK", "http://www.provider56.example", ".co.uk", 321, 100, 138));
        providers.add(new VoipProvider("VoipChief", "http://www.provider57.example", ".com", 963, 300, 254));
        providers.add(new VoipProvider("VoipDiscount", "http://www.provider58.example", ".com", 445, 100, 145));
        providers.add(new VoipProvider("VoipGain", "http://www.provider59.example", ".com", 916, 300, 210));
        providers.add(new VoipProvider("VoipJumper", "http://www.provider60.example", ".com", 958, 300, 220));
        providers.add(new VoipProvider("VoipMove", "http://www.provider61.example", ".com", 954, 300, 216));
        providers.add(new VoipProvider("VoipRaider", "http://www.provider62.example", ".com", 736, 100, 179));
        providers.add(new VoipProvider("VoipSmash", "http://www.provider63.example", ".com", 955, 300, 217));
        providers.add(new VoipProvider("VoipStunt", "http://www.provider64.example", ".com", 377, 100, 142));
        providers.add(new VoipProvider("VoipWise", "http://www.provider65.example", ".com", 648, 100, 176));
        providers.add(new VoipProvider("VoipZoom", "http://www.provider66.example", ".com", 783, 100, 194));
        providers.add(new VoipProvider("WebcallDirect", "http://www.provider67.example", ".com", 462, 100, 149));
        // The final two entries are the only ones with an empty url and with categories other than
        // 100 or 300, namely 5 and 500; the 67 entries above all have a url.
        providers.add(new VoipProvider("VoipClient", "", ".com", 4, 5, 606));
        providers.add(new VoipProvider("VoipConnect", "", ".com", 2, 500, 52428));
    }

    /**
     * Returns the registry's own ArrayList, not a copy, so adding, removing or reordering through
     * it changes the list every later caller gets; ArrayList is unsynchronized, so such changes
     * from several threads need outside locking.
     */
    public ArrayList<VoipProvider> getProviders() {
        return providers;
    }
}
