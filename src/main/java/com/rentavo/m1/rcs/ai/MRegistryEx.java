/*
 * Static facade over the native m1-aiex library, where each long key holds several int values
 * selected by valueIndex. As in the single-value registry, class loading loads the library and
 * passes SMSIPC_KEY2 to init, printing rather than throwing on failure. Most operations come as a
 * native method taking valueIndex plus a Java overload that fixes it at 0, and the array methods
 * read or write all of a key's values at once. The nested Perf_thread and main are load and
 * correctness tests that drive these methods over ranges of keys.
 */
package com.rentavo.m1.rcs.ai;

import java.util.ArrayList;

public class MRegistryEx
{
    static
    {
        try
        {
            System.loadLibrary("m1-aiex");
            if (System.getenv("SMSIPC_KEY2") == null)
            {
                System.out.println(">>>>> SMSIPC_KEY2 is not set");
            }
            else if (init(System.getenv("SMSIPC_KEY2")) != 0)
            {
                System.out.println(">>>>> m1regex initialize failed");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private MRegistryEx()
    {
    }

    public native static int [] getArray(long key) throws Exception;
    public native static int [] getArrayFast(long key, int [] va);
    /**
     * Unlike the native getArray(long), this overload declares no checked exception; defaultValue
     * is handed straight to getArrayFast.
     */
    public static int [] getArray(long key, int [] defaultValue)
    {
        return getArrayFast(key, defaultValue);
    }

    public static long get(long key)
    {
        return get(key, 0);
    }
    public native static long get(long key, int valueIndex);

    public native static int [] queryArray(long key) throws Exception;
    public native static int [] queryArrayFast(long key, int [] va);
    /**
     * Same pairing as getArray: the non-throwing overload forwards to queryArrayFast with
     * defaultValue.
     */
    public static int [] queryArray(long key, int [] defaultValue)
    {
        return queryArrayFast(key, defaultValue);
    }


    public native static long query(long key, int valueIndex);
    public static long query(long key)
    {
        return query(key, 0);
    }

    public native static int [] setArray(long key, int [] va) throws Exception;
    public native static long setArrayFast(long key, int [] va);

    public static long set(long key, int value)
    {
        return set(key, 0, value);
    }
    public native static long set(long key, int valueIndex, int value);

    public native static long getbit(long key, int valueIndex, int nbit);
    /**
     * getbit(key, i) with two ints resolves here and reads slot 0; callers passing a value index
     * need the three-argument form.
     */
    public static long getbit(long key, int nbit)
    {
        return getbit(key, 0, nbit);
    }

    public native static long getbits(long key, int valueIndex, int s, int e);
    public static long getbits(long key, int s, int e)
    {
        return getbits(key, 0, s, e);
    }

    public native static long setbit(long key, int valueIndex, int nbit, int nbitValue);
    public static long setbit(long key, int nbit, int nbitValue)
    {
        return setbit(key, 0, nbit, nbitValue);
    }

    public native static long setbits(long key, int valueIndex, int s, int e, int bv);
    public static long setbits(long key, int s, int e, int bv)
    {
        return setbits(key, 0, s, e, bv);
    }

    public static String getbs(long key, int valueIndex)
    {
        return Long.toBinaryString(get(key, valueIndex));
    }
    public static String getbs(long key)
    {
        return getbs(key, 0);
    }

    public static String setbs(long key, int valueIndex, String bs)
    {
        // bs is parsed as a base-2 int, so it must fit the int range before being stored in the
        // chosen slot; the long returned by set is shown in binary.
        return Long.toBinaryString(set(key, valueIndex, Integer.parseInt(bs, 2)));
    }
    public static String setbs(long key, String bs)
    {
        return setbs(key, 0, bs);
    }

    public native static long  and(long key, int valueIndex, int value);
    public static long  and(long key, int value)
    {
        return and(key, 0, value);
    }
    public native static long  or(long key, int valueIndex, int value);
    public static long  or(long key, int value)
    {
        return or(key, 0, value);
    }

    public native static long size();

    /**
     * @return 0:item count, 1:used count
     */
    public static long [] stat()
    {
        return stat(0);
    }
    /**
     * @param bucket number
     * @return 0:item count, 1:used count or 2:collision count
     */
    public native static long [] stat(int bucketNumber);
    public native static long [] bucketValues(int bucketNumber, int valueIndex);
    public native static long buckets();


    private native static long init(String pathName);
    public native static int entryValueCount();

    /**
     * Renders values as [a,b,...], in decimal or as Integer.toBinaryString output; an empty array
     * gives [] and va must not be null.
     */
    private static String valuesToString(int [] va, boolean bBinary)
    {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i=0; i<va.length; i++)
        {
            int v = va[i];
            if (i != 0) sb.append(',');
            if (bBinary)    sb.append(Integer.toBinaryString(v));
            else            sb.append(v);
        }
        sb.append(']');
        return sb.toString();
    }


    /////////////////////////////////////////////////////////////////////////////////
    // test
    /////////////////////////////////////////////////////////////////////////////////

    private static class Perf_thread extends Thread implements Runnable
    {
        /**
         * Half-open key range [kstart, kend) and the test selector: 0 sets slot 0, 1 sets all
         * values, 2 gets slot 0, 3 gets all values, anything else validates.
         */
        long kstart, kend;
        int type = 0;
        Perf_thread(long kstart, long kend, int type)
        {
            this.kstart = kstart; this.kend = kend;
            this.type = type;
        }

        @Override
        public void run()
        {
            try
            {
                switch(type)
                {
                case    0:  test_func_set_1(kstart, kend);      break;
                case    1:  test_func_set_N(kstart, kend);      break;
                case    2:  test_func_get_1(kstart, kend);      break;
                case    3:  test_func_get_N(kstart, kend);      break;
                default:    test_func_validate(kstart, kend);   break;
                }
            }
            catch (InterruptedException e)
            {
                // run cannot throw checked exceptions, so an interrupted sleep is rethrown
                // unchecked and ends the thread.
                throw new RuntimeException(e);
            }
        }

        private static void test_func_set_1(long kstart, long kend)
                throws InterruptedException
        {
            long i=0;
            long r = 0;
            for (i=kstart; i<kend; i++)
            {
                // Each key's slot 0 gets the key itself, truncated to int.
                r = MRegistryEx.set(i, 0, (int)i);
                // A negative result is treated as a failure: after a 100 ms pause, i-- cancels the
                // loop's i++ so the same key is retried, with no limit on retries; otherwise
                // progress is printed for keys that are multiples of 10000.
                if (r<0)
                {
                    System.out.printf(" lap %d error %d.. sleep...\n", i, r);
                    Thread.sleep(100);
                    i--;
                }
                else if (i%10000 == 0)   System.out.printf(" lap %d\n", i);
            }
        }
        private static void test_func_get_1(long kstart, long kend)
            throws InterruptedException
        {
            long i=0;
            long r = 0;
            for (i=kstart; i<kend; i++)
            {
                r = MRegistryEx.get(i, 0);
                // Same retry-on-negative rule as the set loop, applied to reads of slot 0.
                if (r<0)
                {
                    System.out.printf(" lap %d error %d.. sleep...\n", i, r);
                    Thread.sleep(100);
                    i--;
                }
                else if (i%10000 == 0)   System.out.printf(" lap %d\n", i);
            }
        }
        private static void test_func_set_N(long kstart, long kend)
                throws InterruptedException
        {
            long i=0;
            long r = 0;
            // vals has at least two slots, one for each entry value, and is reused for every key.
            // Each slot filled below gets the key as its value.
            int [] vals = new int[Math.max(2, MRegistryEx.entryValueCount())];
            // Only the first vcount slots are filled; when entryValueCount is below 2 the extra
            // slot keeps 0.
            int vcount = MRegistryEx.entryValueCount();
            int j = 0;

            for (i=kstart; i<kend; i++)
            {
                for (j=0; j<vcount; j++)
                {
                    vals[j] = (int)i;
                }
                // setArrayFast signals failure with a negative long, which triggers the same pause
                // and retry of this key.
                r = MRegistryEx.setArrayFast(i, vals);
                if (r<0)
                {
                    System.out.printf(" lap %d error %d.. sleep...\n", i, r);
                    Thread.sleep(100);
                    i--;
                }
                else if (i%10000 == 0)   System.out.printf(" lap %d\n", i);
            }
        }

        private static void test_func_get_N(long kstart, long kend)
                throws InterruptedException
        {
            long i=0;
            long r = 0;
            int [] vals = null;
            int vcount = MRegistryEx.entryValueCount();
            int j = 0;

            for (i=kstart; i<kend; i++)
            {
                // Passing null as the default makes a null result the failure signal, and that key
                // is then retried.
                vals = MRegistryEx.getArrayFast(i, null);
                if (vals == null)
                {
                    System.out.printf(" lap %d error %d.. sleep...\n", i, r);
                    Thread.sleep(100);
                    i--;
                }
                else if (i%10000 == 0)   System.out.printf(" lap %d\n", i);
            }
        }
        /**
         * Counts, without retrying, keys whose read returns null plus each of the first vcount
         * slots not equal to (int)i, the value the set tests write; for key 1400000000 every slot
         * must hold 1400000000, which fits in int.
         */
        private static void test_func_validate(long kstart, long kend)
            throws InterruptedException
        {
            long i=0;
            long r = 0;
            int vcount = MRegistryEx.entryValueCount();
            int j = 0;
            int [] vals = null;
            int errcnt = 0;
            for (i=kstart; i<kend; i++)
            {
                vals = MRegistryEx.getArrayFast(i, null);
                if (vals == null)
                {
                    errcnt++;
                }
                else
                {
                    for (j=0; j<vcount; j++)
                    {
                        if (vals[j] != (int)i)
                        {
                            errcnt++;
                        }
                    }
                }
            }
            System.out.printf("error count: %d\n", errcnt);
        }
    }
    /**
     * Runs a reader of slot 0 (type 2) and a writer of all values (type 1) concurrently over the
     * same 10,000,000 keys starting at 1400000000, and reports wall-clock time from the first
     * start to the last join in milliseconds and seconds.
     */
    private void test_perf() throws InterruptedException
    {
        long kstart = 1400000000L;
        long kend = kstart + 10000000L;

        int thcount = 2;
        ArrayList<Perf_thread> tarr = new ArrayList<Perf_thread>();

        tarr.add(new Perf_thread(kstart, kend, 2));
        tarr.add(new Perf_thread(kstart, kend, 1));

        long tstart = System.currentTimeMillis();

        for (Perf_thread th : tarr)
        {
            th.start();
        }

        // Joining every thread before reading the clock makes the elapsed time cover both
        // workloads.
        for (Perf_thread th : tarr)
        {
            th.join();
        }
        long tend = System.currentTimeMillis();

        System.out.printf("elapsed %d (%f)\n", (tend-tstart), (tend-tstart)/1000.0f);
    }
    public static void main(String[] args) throws Exception
    {
        long k = 48024049;
        int valueIndex = 0;
        {
            // Three-argument set: stores 0 in slot 0 of key k.
            System.out.println(set(k, valueIndex, 0));



            for (int i = 0; i < 40; i++)
            {
                // Three-argument setbit is the slot-0 wrapper, leaving odd bits 1 and even bits 0
                // in slot 0.
                setbit(k, i, i%2);
                // Four-argument setbit is the native form with i as the value index: for i=3 it
                // sets bit 1 of slot 3 to 1, and for i=4 clears bit 0 of slot 4.
                setbit(k, i, i%2, i%2);
                int [] v = getArray(k, null);
                System.out.println(i+".."+getbit(k, i)+"..."+
                    valuesToString(v, false)+"..."+
                    valuesToString(v, true));
            }
            long r = query(85898);
            System.out.println("r="+r);
            // getbits(k, 0, 3) is the slot-0 wrapper reading bit range 0 to 3.
            System.out.println(getbs(k)+" "+getbits(k, 0, 3));
            // The five-argument native form writes 6 (110) into range 8 to 10 of slot valueIndex,
            // which is 0 here, so the slot-0 reads on the next line show it.
            setbits(k, valueIndex, 8, 10, 6);
            System.out.println(getbs(k)+" "+getbits(k, 8, 10));
        }

    }
}
