/*
 * Reads and writes single bits and inclusive bit ranges of a 32-bit int, and converts ints to and
 * from binary strings; main prints a worked check.
 */
package com.rentavo.m1.rcs.ai;

public class Bitwise 
{
    public static int and(int arg1, int arg2)
    {
        return arg1 & arg2;
    }

    public static int or(int arg1, int arg2)
    {
        return arg1 | arg2;
    }

    public static int xor(int arg1, int arg2)
    {
        return arg1 ^ arg2;
    }

    public static int not(int arg)
    {
        return ~arg;
    }



    /**
     * Positive n shifts right without sign extension; zero or negative n shifts left by |n|, so
     * shift(1, -3) is 8.
     */
    public static int shift(int arg, int n)
    {
        if (n > 0)  return arg >>> n;
        else        return arg << Math.abs(n);
    }

    public static int get(int arg, int nbit)
    {
        if ((arg & (1<<nbit)) != 0) return 1;
        else                       return 0;
    }

    /**
     * newValue은 0또는 1의 값을 가지고 있지 않아도 된다.
     */
    public static int set(int arg, int nbit, int newValue)
    {
        if (newValue == 0)  return arg & ~(1<<nbit);
        else                return arg | 1<<nbit;
    }
    /**
     * 지정한 bit가 1로 된다.
     */
    public static int set(int arg, int nbit)
    {
        return set(arg, nbit, 1);
    }


    public static int getInt(int x, int sbit, int nbit)
    {
        int r = x;
        int mask;
        // sbit and nbit are the lowest and highest bit positions, both inclusive: for x=14 (1110),
        // sbit=1, nbit=2 the mask is 0110 and the result is 3.
        mask = (0xffffffff << sbit << (31-nbit)) >>> (31-nbit);
        r &= mask;
        r >>>= sbit;
        return r;
    }

    public static int setInt(int x, int sbit, int nbit, int v)
    {
        int r = x;
        int mask;
        mask = (0xffffffff << sbit << (31-nbit)) >>> (31-nbit);
        mask = ~mask;
        // Bits of v wider than the field fall off the top, so setInt(14, 1, 3, 5) puts 101 at bits
        // 1..3 and returns 10 (1010).
        int v_pos = ((v << sbit) << (31-nbit)) >>> (31-nbit);
        r = (r&mask)|v_pos;
        return r;
    }

    public static String bstr(int v)
    {
        return Integer.toBinaryString(v);
    }

    public static int strb(String s)
    {
        return Integer.parseInt(s, 2);
    }

    public static void main(String [] args)
    {
        int v = 0;
        v = 4;
        v = set(v, 3, 1);
        System.out.println(bstr(v));
        for (int i=0; i<32; i++)
        {
            System.out.println(get(v, i));
        }
        int x = 14;
        System.out.println(bstr(x));
        System.out.println(getInt(x, 1, 2));
        System.out.println(getInt(x, 1, 2));
        System.out.println(setInt(x, 1, 3, 5));
    }
}
