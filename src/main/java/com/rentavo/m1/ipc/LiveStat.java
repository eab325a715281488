/*
 * Mirrors a shared, natively held table of keyed statistic slots into two key-to-slot maps: keys
 * starting with "G:" live in slots USTAT_GMIN up to USTAT_GMAX, every other key in slots
 * USTAT_BMIN up to USTAT_BMAX. All reads and writes go through the static native accessors,
 * addressed by slot, item id and key. A change stamp kept at slot -1 links instances: refresh and
 * refreshFor record it, update rebuilds its maps when another writer has moved it, and bumpStamp
 * advances it after each key assignment. update claims a slot under lockUnistats and
 * unlockUnistats, either appending one or reusing the slot with the smallest time, while main is a
 * command-line tool for dumping, clearing and updating the table.
 */
package com.rentavo.m1.ipc;

import com.rentavo.m1.util.TimeTool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LiveStat {
    /**
     * Item ids passed as the n_iid argument of the native accessors to choose which field of a
     * slot is read or written.
     */
    public static final int IID_GETB_QMAP = 10000;
    public static final int IID_GETI_QMAPSZ = 10001;
    public static final int IID_GETB_QSTAT = 10002;
    public static final int IID_GETI_QSTATSZ = 10003;
    public static final int IID_GETI_QCOUNT = 10004;
    public static final int IID_GETL_ECOUNT = 11201;
    public static final int IID_GETS_QNAME = 10005;
    public static final int IID_SETS_TNAME = 11001;
    public static final int IID_GETS_TNAME = 11002;
    public static final int IID_GETS_UNAME = 11022;
    public static final int IID_GETS_SMSQM = 11023;
    public static final int IID_GETI_TMAX = 11003;
    public static final int IID_GETI_TRATIO = 11004;
    public static final int IID_GETI_TSTART = 11104;
    public static final int IID_GETI_TINTERVAL = 11105;
    public static final int IID_SETI_TRATIO = 11005;
    public static final int IID_SETI_TSTART = 11106;
    public static final int IID_SETI_TINTERVAL = 11107;
    public static final int IID_GETB_COUNTER = 11006;
    public static final int IID_SETB_COUNTER = 11007;
    public static final int IID_GETI_COUNTERSZ = 11008;
    public static final int IID_GET_Q_RATIO = 11009;
    public static final int IID_SET_Q_RATIO = 11010;
    public static final int IID_SET_TYPE_COUNT = 11011;
    public static final int IID_INC_TYPE_COUNT = 11012;
    public static final int IID_GET_TYPE_COUNT = 11013;
    public static final int IID_USTATKEY = 11114;
    public static final int IID_USTATTOT = 11115;
    public static final int IID_USTATOK = 11116;
    public static final int IID_USTATFAIL = 11117;
    public static final int IID_USTATTIME = 11118;
    public static final int IID_USTATMAX = 11119;
    public static final int IID_USTATTOT_UP = 11120;
    public static final int IID_USTATOK_UP = 11121;
    public static final int IID_USTATFAIL_UP = 11122;
    public static final int IID_QTIME = 11130;
    public static final int IID_STRERROR = 12001;
    /**
     * Read once in the static initializer; while it is zero, refresh, refreshFor and update return
     * 0 and snapshot returns an empty map.
     */
    public static int USTATMAX = 0;
    /**
     * Slot ranges per group: other keys use slots 0 to 3071 and "G:" keys use 3072 to 4095, so the
     * groups hold 3072 and 1024 keys and never share a slot; each scan is also capped by the live
     * maximum read from slot 0.
     */
    public static int USTAT_GMAX = 4096;
    public static int USTAT_GMIN = 3072;
    public static int USTAT_BMAX = 3072;
    public static int USTAT_BMIN = 0;
    /**
     * Key to slot index for the "G:" group; map4b holds the same for every other key.
     */
    LinkedHashMap<String, Integer> map4g = new LinkedHashMap<String, Integer>(4096);
    LinkedHashMap<String, Integer> map4b = new LinkedHashMap<String, Integer>(4096);
    /**
     * Set by refreshFor to the scanned slot with the smallest time, or -1 if the scan found none;
     * update evicts this slot when the group is full.
     */
    int oldestIdx = -1;
    long oldestTime = 0;
    /**
     * Last seen value of the global stamp at slot -1. It is shared by all instances; each
     * instance also keeps its own copy in seenStamp, which update compares against.
     */
    public static long refreshed;
    private long seenStamp;

    static {
        // 네이티브 쪽 초기화를 기다린 뒤 최대 항목 수를 읽는다.
        refreshed = 0;
        IPCFunctions.getCount(0);
        // Counts sleeps of 100 ms, not milliseconds.
        int msec = 0;
        while (!IPCFunctions.initialized() && msec < 20) // 최대 2초 대기
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            msec++;
        }
        try {
            // If this read fails, USTATMAX stays 0 and every instance method does nothing.
            USTATMAX = getInt(0, IID_USTATMAX, 0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * In these accessors id is the slot index (-1 addresses the change stamp) and n_iid the item
     * id; every call in this class passes 0 as n_key.
     */
    public native static int setBytes(int id, int n_iid, int n_key, byte[] io, int n_s, int n_e)
            throws IOException;

    public native static int getBytes(int id, int n_iid, int n_key, byte[] io, int n_s, int n_e)
            throws IOException;

    public native static int getInt(int id, int n_iid, int n_key) throws IOException;

    public native static void setInt(int id, int n_iid, int n_key, int n_v) throws IOException;

    public native static long getLong(int id, int n_iid, int n_key) throws IOException;

    public native static void setLong(int id, int n_iid, int n_key, long n_v) throws IOException;

    public native static String getString(int id, int n_iid, int n_key) throws IOException;

    public native static void setString(int id, int n_iid, int n_key, String n_v) throws IOException;

    public native static int channelByName(String channame) throws IOException;

    public native static int lockUnistats() throws IOException;

    public native static int unlockUnistats() throws IOException;

    /**
     * Lazily created shared instance handed out by global().
     */
    private static LiveStat mGlobal = null;

    /**
     * Each call returns a separate instance with its own maps filled by refresh; a refresh failure
     * is only printed and the instance is still returned.
     */
    public static LiveStat getNewInstance() {
        LiveStat ls = new LiveStat();

        try {
            ls.refresh();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ls;
    }

    /**
     * Synchronized on the class so that concurrent first calls create only one shared instance.
     */
    public static synchronized LiveStat global() {
        if (mGlobal != null)
            return mGlobal;
        mGlobal = LiveStat.getNewInstance();
        return mGlobal;
    }

    private LiveStat() {
    }

    /**
     * Rebuilds both maps from the table and returns their combined size. Each scan stops at the
     * first slot whose time is zero, so slots must be filled contiguously from the start of each
     * range: with slots 0 to 9 used and slot 10 empty, map4b gets 10 entries. A key found in two
     * slots maps to the later one.
     */
    public synchronized int refresh() throws IOException {
        if (USTATMAX == 0)
            return 0;

        map4g.clear();
        map4b.clear();
        // The live maximum is read again on every call, so each loop runs up to the smaller of it
        // and the range end.
        int mx = getInt(00, IID_USTATMAX, 0);
        for (int i = USTAT_BMIN; i < mx && i < USTAT_BMAX; i++) {
            long t = getLong(i, IID_USTATTIME, 0) * 1000L;

            if (t == 0)
                break;
            String k = getString(i, IID_USTATKEY, 0);

            map4b.put(k, i);
        }

        for (int i = USTAT_GMIN; i < mx && i < USTAT_GMAX; i++) {
            long t = getLong(i, IID_USTATTIME, 0) * 1000L;

            if (t == 0)
                break;
            String k = getString(i, IID_USTATKEY, 0);
            map4g.put(k, i);
        }
        // Recording the stamp here keeps update from rebuilding again until another writer bumps
        // it.
        seenStamp = refreshed = getLong(-1, IID_USTATTIME, 0);

        return map4g.size() + map4b.size();
    }

    /**
     * Rebuilds only the map of the key's group and finds the slot with the smallest time; update
     * calls it while holding lockUnistats.
     */
    public synchronized int refreshFor(String key) throws IOException {
        if (USTATMAX == 0)
            return 0;

        LinkedHashMap<String, Integer> map = key.startsWith("G:") ? map4g : map4b;

        Iterator<Map.Entry<String, Integer>> itr = map.entrySet().iterator();

        // Drops the group's entries before rescanning: for a "G:" key every entry starting with
        // "G", otherwise every entry not starting with "G:".
        while (itr.hasNext()) {
            Map.Entry<String, Integer> e = itr.next();
            if (key.startsWith("G:") && e.getKey().startsWith("G"))
                itr.remove();
            else if (!key.startsWith("G:") && !e.getKey().startsWith("G:"))
                itr.remove();
        }

        // Reset so that eviction can only pick a slot seen in this scan.
        oldestIdx = -1;
        int mx = getInt(00, IID_USTATMAX, 0);
        int start = key.startsWith("G:") ? USTAT_GMIN : USTAT_BMIN;
        int end = key.startsWith("G:") ? USTAT_GMAX : USTAT_BMAX;

        for (int i = start; i < mx && i < end; i++) {
            long t = getLong(i, IID_USTATTIME, 0) * 1000L;

            if (t == 0)
                break;

            // The strict comparison keeps the earlier slot on ties: times 50, 30 and 30 in slots
            // 0, 1 and 2 give oldestIdx 1.
            if (oldestIdx == -1) {
                oldestIdx = i;
                oldestTime = t;
            }
            else if (t < oldestTime) {
                oldestIdx = i;
                oldestTime = t;
            }

            String k = getString(i, IID_USTATKEY, 0);

            map.put(k, i);
        }
        seenStamp = refreshed = getLong(-1, IID_USTATTIME, 0);

        return map.size();
    }

    /**
     * Moves the global stamp to the current second, or one past its last value within the same
     * second, so that every other instance sees the change.
     */
    static void bumpStamp() throws IOException {
        // With a stamp of 1000 and a clock reading of 1000 s the stamp becomes 1001; with a clock
        // of 1005 s it becomes 1005.
        setLong(-1, IID_USTATTIME, 0, Math.max(System.currentTimeMillis() / 1000L, getLong(-1, IID_USTATTIME, 0) + 1));
    }

    /**
     * Finds or claims the key's slot, then writes the given deltas to its _UP items; it returns 0
     * on every path.
     */
    public synchronized int update(String key, long up_total, long up_ok, long up_fail) {
        if (USTATMAX == 0)
            return 0;

        try {
            // Another instance has bumped the stamp, so both maps are rebuilt first; a read error
            // is printed and the current maps are used.
            if (seenStamp != getLong(-1, IID_USTATTIME, 0)) {
                refresh();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        LinkedHashMap<String, Integer> map = key.startsWith("G:") ? map4g : map4b;

        int end = key.startsWith("G:") ? USTAT_GMAX : USTAT_BMAX;
        int start = key.startsWith("G:") ? USTAT_GMIN : USTAT_BMIN;

        Integer oi = map.get(key);

        if (oi == null) {
            try {
                // The lock keeps other writers from claiming slots meanwhile, and refreshFor
                // rereads the group because another process may have added this key since the last
                // refresh.
                lockUnistats();
                refreshFor(key);
                oi = map.get(key);

                // Appending at start plus the map size relies on the group's slots being
                // contiguous: a "G:" group with 5 keys gets slot 3077.
                if (oi == null && map.size() < (end - start)) {
                    int newIdx = start + map.size();
                    setString(newIdx, IID_USTATKEY, 0, key);
                    oi = newIdx;
                    bumpStamp();
                }
                else if (oi == null) {
                    // The group is full, so the oldest slot is reused: its totals are zeroed, its
                    // old key leaves the map and the new key takes the slot.
                    String okey = getString(oldestIdx, IID_USTATKEY, 0);
                    setLong(oldestIdx, IID_USTATTOT, 0, 0);
                    setLong(oldestIdx, IID_USTATOK, 0, 0);
                    setLong(oldestIdx, IID_USTATFAIL, 0, 0);

                    map.remove(okey);
                    setString(oldestIdx, IID_USTATKEY, 0, key);
                    map.put(key, oldestIdx);
                    oi = oldestIdx;
                    bumpStamp();
                }
            }
            catch (Exception e) {
            }
            finally {
                // Runs even when claiming a slot threw, so the lock is always released.
                try {
                    unlockUnistats();
                }
                catch (IOException e) {
                    // ignore.
                }
            }
        }
        // -1 means no slot could be found or claimed, and nothing is written.
        int i = (oi == null) ? -1 : oi.intValue();

        if (i >= 0) {
            try {
                // Only nonzero deltas are written.
                if (up_total != 0)
                    setLong(i, IID_USTATTOT_UP, 0, up_total);
                if (up_ok != 0)
                    setLong(i, IID_USTATOK_UP, 0, up_ok);
                if (up_fail != 0)
                    setLong(i, IID_USTATFAIL_UP, 0, up_fail);

                // With all three deltas zero, one zero is still written to IID_USTATTOT_UP so that
                // the call always writes to the slot.
                if (up_total == 0 && up_ok == 0 && up_fail == 0) {
                    setLong(i, IID_USTATTOT_UP, 0, up_total);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Scans every slot from 0 to the live maximum, across both groups and past empty slots,
     * mapping each key to {total, ok, fail, time} and skipping slots whose time is zero. A key in
     * two slots keeps the later one, and a read error returns what was gathered so far.
     */
    public Map snapshot() {
        Hashtable<String, long[]> m = new Hashtable<String, long[]>();
        if (USTATMAX == 0)
            return m;
        try {
            int sz = getInt(0, IID_USTATMAX, 0);

            for (int i = 0; i < sz; i++) {
                long[] v = {
                        getLong(i, IID_USTATTOT, 0),
                        getLong(i, IID_USTATOK, 0),
                        getLong(i, IID_USTATFAIL, 0),
                        getLong(i, IID_USTATTIME, 0)
                };
                if (v[3] != 0) {

                    m.put(getString(i, IID_USTATKEY, 0), v);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return m;
    }

    /**
     * Command-line tool choosing a mode by args[0]: "u", "update", "clear", "a", "1" or "top";
     * with no argument or any other one it dumps the table every second.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        if (!IPCFunctions.initialized()) {
            System.out.println("Wait...");
            Thread.sleep(1000);
        }
        LiveStat lstat = LiveStat.getNewInstance();

        if (args.length > 0 && args[0].equals("u")) {
            BufferedReader buffer = new BufferedReader(new InputStreamReader(System.in));

            // Counts each of up to 10 lines read from standard input as one total for that key.
            for (int i = 0; i < 10; i++) {
                String line = buffer.readLine();
                if (line == null)
                    break;

                lstat.update(line, 1, 0, 0);
            }
        }
        else if (args.length > 0 && args[0].equals("update")) {
            // Arguments are key, total, ok, fail and an optional time offset, with defaults
            // "B:NONAME", 1, 1 and 0.
            String key = (args.length > 1) ? args[1] : "B:NONAME";

            LiveStat.getNewInstance().update(key,
                    (args.length > 2) ? Long.parseLong(args[2]) : 1,
                    (args.length > 3) ? Long.parseLong(args[3]) : 1,
                    (args.length > 4) ? Long.parseLong(args[4]) : 0);

            // Moves the slot's time to now plus the given seconds: -60 dates it one minute back,
            // which makes it likelier to be picked as oldest by refreshFor.
            if (args.length > 5) {
                int i = -1;
                if (LiveStat.getNewInstance().map4b.get(key) != null) {
                    i = LiveStat.getNewInstance().map4b.get(key).intValue();
                }
                if (LiveStat.getNewInstance().map4g.get(key) != null) {
                    i = LiveStat.getNewInstance().map4g.get(key).intValue();
                }

                if (i >= 0) {
                    long t = Long.parseLong(args[5]);

                    long t2 = System.currentTimeMillis() / 1000L + t;
                    setLong(i, IID_USTATTIME, 0, t2);
                    System.out.println(" set time to " + TimeTool.ymd_hms(t2 * 1000L));
                }
            }
            System.out.println(" updated ");
        }
        else if (args.length > 0 && args[0].equals("clear")) {
            // Under the lock, blanks every used slot, then bumps the stamp so that other instances
            // rebuild their maps.
            long t = System.currentTimeMillis();

            lockUnistats();

            for (int i = 0; i < getInt(0, IID_USTATMAX, 0); i++) {

                if (getLong(i, IID_USTATTIME, 0) != 0) {
                    System.out.println(" reset " + i + " ," + getString(i, IID_USTATKEY, 0) + " t=" + getLong(i, IID_USTATTIME, 0));

                    setString(i, IID_USTATKEY, 0, "");
                    setLong(i, IID_USTATTOT, 0, 0);
                    setLong(i, IID_USTATOK, 0, 0);
                    setLong(i, IID_USTATFAIL, 0, 0);
                    setLong(i, IID_USTATTIME, 0, 0);
                }
            }
            bumpStamp();

            System.out.println(" done  =" + getLong(-1, IID_USTATTIME, 0));

            unlockUnistats();

            System.out.println(" clear elapsed  :" + (System.currentTimeMillis() - t));
        }
        else if (args.length > 0 && args[0].equals("a")) {
            long t = System.currentTimeMillis();

            lockUnistats();

            // Gives every slot whose time is zero the key "key_" plus its index without setting a
            // time, so refresh scans still stop at those slots.
            for (int i = 0; i < getInt(0, IID_USTATMAX, 0); i++) {
                long tm = getLong(i, IID_USTATTIME, 0) * 1000L;

                if (tm == 0) {
                    String line = "key_" + i;
                    setString(i, IID_USTATKEY, 0, line);
                }
            }

            unlockUnistats();

            System.out.println(" elapsed  :" + (System.currentTimeMillis() - t));
        }
        else if (args.length > 0 && args[0].equals("1")) {
            // One-pass dump of every slot with a nonzero time; the time is in seconds and is
            // scaled to milliseconds for TimeTool.
            for (int i = 0; i < getInt(0, IID_USTATMAX, 0); i++) {
                long t = getLong(i, IID_USTATTIME, 0) * 1000L;

                if (t != 0) {
                    String k = getString(i, IID_USTATKEY, 0);
                    long tot = getLong(i, IID_USTATTOT, 0);
                    long success = getLong(i, IID_USTATOK, 0);
                    long failed = getLong(i, IID_USTATFAIL, 0);
                    System.out.printf("%-32s i=%4d %10d  %10d  %10d %.19s\n", k, i, tot, success,
                            failed, TimeTool.ymd_hms(t));
                }
            }
        }
        else if (args.length > 0 && args[0].equals("top")) {
            // Refreshes every second and prints the topN slots ordered by time (10 unless args[1]
            // gives another count).
            while (true) {
                lstat.refresh();
                ArrayList<Integer> sorted = new ArrayList<Integer>();

                sorted.addAll(lstat.map4g.values());
                sorted.addAll(lstat.map4b.values());

                // 최근에 갱신된 항목이 앞으로 오도록 정렬
                Collections.sort(sorted, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        Integer li = (Integer) o1;
                        Integer ri = (Integer) o2;

                        try {
                            long t0 = getLong(li.intValue(), IID_USTATTIME, 0);
                            long t1 = getLong(ri.intValue(), IID_USTATTIME, 0);
                            // A read error makes the two slots compare equal.
                            return t0 == t1 ? 0 : (t0 < t1) ? 1 : -1;
                        }
                        catch (IOException e) {
                            return 0;
                        }
                    }
                });

                int topN = (args.length > 1) ? Integer.parseInt(args[1]) : 10;

                for (int j = 0; j < sorted.size() && j < topN; j++) {
                    int i = sorted.get(j).intValue();

                    long t = getLong(i, IID_USTATTIME, 0) * 1000L;

                    String k = getString(i, IID_USTATKEY, 0);
                    long tot = getLong(i, IID_USTATTOT, 0);
                    long success = getLong(i, IID_USTATOK, 0);
                    long failed = getLong(i, IID_USTATFAIL, 0);

                    System.out.printf("%-32s i=%4d %10d  %10d  %10d %.19s\n", k, i, tot, success,
                            failed, TimeTool.ymd_hms(t));
                }
                System.out.println("now=" + TimeTool.ymd_hms());
                Thread.sleep(1000);
            }
        }
        else {
            // Dumps every used slot plus the IID_QTIME value of slot 0 every second, forever.
            while (true) {
                for (int i = 0; i < getInt(0, IID_USTATMAX, 0); i++) {
                    long t = getLong(i, IID_USTATTIME, 0) * 1000L;

                    if (t != 0) {
                        String k = getString(i, IID_USTATKEY, 0);
                        long tot = getLong(i, IID_USTATTOT, 0);
                        long success = getLong(i, IID_USTATOK, 0);
                        long failed = getLong(i, IID_USTATFAIL, 0);
                        System.out.printf("%-32s i=%4d %10d  %10d  %10d %.19s\n", k, i, tot, success,
                                failed, TimeTool.ymd_hms(t));
                    }
                }

                System.out.println("time:" + LiveStat.getLong(0, IID_QTIME, 0));

                Thread.sleep(1000);
            }
        }
    }

}
