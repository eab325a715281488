/*
 * Static facade over the native m1-ai library, whose entries are single 64-bit values addressed by
 * a long index. Loading the class loads the library and calls init with the SMSIPC_KEY2
 * environment variable, so the native methods are reached only after that setup has run. A missing
 * variable or a nonzero init result is only printed, never thrown. The binary-string helpers wrap
 * get and set, and main exercises bit and bit-range operations on one index.
 */
package com.rentavo.m1.rcs.ai;

public class MRegistry
{
    static
    {
        try
        {
            // An UnsatisfiedLinkError from loadLibrary is an Error, not an Exception, so it
            // escapes this block and fails class initialization.
            System.loadLibrary("m1-ai");
            if (System.getenv("SMSIPC_KEY2") == null)
            {
                System.out.println(">>>>> SMSIPC_KEY2 is not set");
            }
            else if (init(System.getenv("SMSIPC_KEY2")) != 0)
            {
                System.out.println(">>>>> m1reg initialize failed");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private MRegistry()
    {
    }

    /**
     * @param index
     * @return the value.
     */
    public native static long get(long index);

    /**
     * @param index
     * @return the long value as binary string
     */
    public static String getbs(long index)
    {
        return Long.toBinaryString(get(index));
    }

    public native static long query(long index);
    public native static long set(long index, long value);

    public static String setbs(long index, String bs)
    {
        // bs is parsed as a base-2 int, so it must fit the int range (a leading minus sign is
        // allowed) before being widened to long; the long returned by set is shown in binary.
        return Long.toBinaryString(set(index, Integer.parseInt(bs, 2)));
    }
    public native static long setbit(long index, int nbit, int value);
    public native static int getbit(long index, int nbit);
    public native static long setbits(long index, int s, int e, int value);
    public native static int getbits(long index, int s, int e);
    public native static long  and(long index, long value);
    public native static long  or(long index, long value);

    /**
     * @return 0:item count, 1:used count
     */
    public static long [] stat()
    {
        // The no-argument form reports on bucket 0.
        return stat(0);
    }
    /**
     * @param bucket number
     * @return 0:item count, 1:used count or 2:collision count
     */
    public native static long [] stat(int bucket);
    public native static int buckets();
    public native static long [] bucketValues(int bucket);
    public native static int size();

    private native static int init(String skey);

    /////////////////////////////////////////////////////////////////////////////////
    // test
    /////////////////////////////////////////////////////////////////////////////////

    public static void main(String[] args)
    {
        long k = 48024049;

        {
            System.out.println(set(k, 0));



            for (int i = 0; i < 40; i++)
            {
                setbit(k, i, i%2);
                System.out.println(i+".."+getbit(k, i)+"..."+get(k)+"..."+getbs(k));

            }
            long r = query(85898);
            System.out.println("r="+r);
            System.out.println(getbs(k)+" "+getbits(k, 0, 3));
            setbits(k, 8, 10, 6);
            System.out.println(getbs(k)+" "+getbits(k, 8, 10));
        }
    }
}
