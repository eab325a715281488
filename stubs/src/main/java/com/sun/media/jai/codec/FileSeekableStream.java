/*
 * Stand-in for com.sun.media.jai.codec.FileSeekableStream of JAI (Java Advanced Imaging), which
 * no registry serves. Reads the file through a RandomAccessFile.
 */
package com.sun.media.jai.codec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileSeekableStream extends SeekableStream
{
	RandomAccessFile file;

	public FileSeekableStream(File file) throws IOException
	{
		this.file = new RandomAccessFile(file, "r");
	}

	public int read() throws IOException
	{
		return file.read();
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		return file.read(b, off, len);
	}

	public void close() throws IOException
	{
		file.close();
	}
}
