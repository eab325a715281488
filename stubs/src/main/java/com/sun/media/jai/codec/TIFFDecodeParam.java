/*
 * Stand-in for com.sun.media.jai.codec.TIFFDecodeParam of JAI (Java Advanced Imaging), which no
 * registry serves. M1 only passes null, so it has no members.
 */
package com.sun.media.jai.codec;

public class TIFFDecodeParam
{
}
