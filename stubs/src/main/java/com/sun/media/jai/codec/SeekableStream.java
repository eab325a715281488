/*
 * Stand-in for com.sun.media.jai.codec.SeekableStream of JAI (Java Advanced Imaging), which no
 * registry serves. A plain InputStream that ImageCodec hands on to javax.imageio.
 */
package com.sun.media.jai.codec;

import java.io.InputStream;

public abstract class SeekableStream extends InputStream
{
}
