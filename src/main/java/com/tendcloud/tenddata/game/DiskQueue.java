package com.tendcloud.tenddata.game;

import android.content.Context;

import com.tendcloud.tenddata.TalkingDataGA;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * A first-in first-out queue of byte[] records in one file under the app's files directory. Each
 * record is its length as a 4-byte int followed by its bytes, so the records outlive the process.
 */
final class DiskQueue
{
	private final Context context;
	private final String name;

	private FileOutputStream fileOut;
	private DataOutputStream out;
	/** The length in the file of the records handed out by the latest read. */
	private long readBytes = 0L;

	/**
	 * A null context is allowed: the file is then placed through TalkingDataGA.sAppContext when it
	 * is first needed.
	 */
	DiskQueue(Context context, String name)
	{
		this.context = context;
		this.name = name;
	}

	/**
	 * Appends one record. It may stay buffered until flush.
	 */
	synchronized void write(byte[] record) throws IOException
	{
		DataOutputStream stream = open();
		stream.writeInt(record.length);
		stream.write(record);
	}

	/**
	 * Forces the appended records to disk.
	 */
	synchronized void flush() throws IOException
	{
		if (this.out != null)
		{
			this.out.flush();
			this.fileOut.getFD().sync();
		}
	}

	/**
	 * Returns up to max of the oldest records without removing them; commit removes them. An
	 * unreadable file gives an empty list.
	 */
	synchronized List read(int max)
	{
		List records = new ArrayList();
		this.readBytes = 0L;
		try
		{
			flush();
			File file = file();
			if (!file.exists())
				return records;
			long length = file.length();
			long position = 0L;
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try
			{
				while (records.size() < max && position + 4 <= length)
				{
					int size = in.readInt();
					// a record cut short by a crash ends the queue
					if (size < 0 || position + 4 + size > length)
						break;
					byte[] record = new byte[size];
					in.readFully(record);
					records.add(record);
					position += 4 + size;
				}
			}
			finally
			{
				in.close();
			}
			this.readBytes = position;
		}
		catch (IOException e)
		{
			DebugLog.log("Read queue failed:", e.toString());
			records.clear();
		}
		return records;
	}

	/**
	 * Removes the records handed out by the latest read; records written since then stay. Without
	 * a read since the last commit nothing is removed. The rest of the file is copied to a new file
	 * that then replaces it.
	 */
	synchronized void commit() throws IOException
	{
		if (this.readBytes == 0L)
			return;
		close();
		File file = file();
		File rest = new File(file.getPath() + ".tmp");
		FileInputStream in = new FileInputStream(file);
		FileOutputStream copy = new FileOutputStream(rest);
		try
		{
			in.getChannel().position(this.readBytes);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				copy.write(buffer, 0, n);
			copy.getFD().sync();
		}
		finally
		{
			in.close();
			copy.close();
		}
		if (!rest.renameTo(file))
			throw new IOException("Cannot replace " + file);
		this.readBytes = 0L;
	}

	/**
	 * Opens the file for appending. A record cut short by a crash is cut off first, so that new
	 * records do not land behind it.
	 */
	private DataOutputStream open() throws IOException
	{
		if (this.out == null)
		{
			File file = file();
			if (file.exists())
			{
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				try
				{
					long length = raf.length();
					long position = 0L;
					while (position + 4 <= length)
					{
						raf.seek(position);
						int size = raf.readInt();
						if (size < 0 || position + 4 + size > length)
							break;
						position += 4 + size;
					}
					raf.setLength(position);
				}
				finally
				{
					raf.close();
				}
			}
			this.fileOut = new FileOutputStream(file, true);
			this.out = new DataOutputStream(new BufferedOutputStream(this.fileOut));
		}
		return this.out;
	}

	private void close() throws IOException
	{
		if (this.out != null)
		{
			DataOutputStream stream = this.out;
			this.out = null;
			this.fileOut = null;
			stream.close();
		}
	}

	private File file() throws IOException
	{
		Context c = (this.context != null) ? this.context : TalkingDataGA.sAppContext;
		if (c == null)
			throw new IOException("No context for queue " + this.name);
		return new File(c.getFilesDir(), this.name);
	}
}
