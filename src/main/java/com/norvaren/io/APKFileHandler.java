/*
 * Opens app assets through the stored Context and wraps each stream in an APKFile record, which
 * the read, seek and close methods then drive while keeping its position and buffer in step with
 * the stream. getInstance lazily creates one shared handler, and setContext must run before open
 * or getPackageName, since both use the stored context. Seeking rewinds to the mark set in open
 * and skips forward from the start.
 */
package com.norvaren.io;

import android.content.Context;
import android.os.Environment;

import java.io.IOException;
import java.io.InputStream;

public class APKFileHandler 
{
	
	private static APKFileHandler instance = null;
	private Context context = null;
	
	public void setContext( Context context )
	{
		this.context = context;
	}
	
	public static APKFileHandler getInstance()
	{
	  if( instance == null ) 
	  {
		 instance = new APKFileHandler();
	  }
	  return instance;
	}
	
	public APKFile open(String filename)
    {
		APKFile ret = new APKFile();
		ret.stream   = null;
		ret.data = null;
		ret.length = 0;
    	ret.position = 0;
    	try
    	{
    		ret.stream = context.getAssets().open(filename);
    		// available() serves as the asset's length, taken before any bytes are read.
    		ret.length = ret.stream.available();
    		// The 256 MB read limit lets seek's reset() rewind to the start while no more than
    		// that has been read since open.
    		ret.stream.mark( 268435456 );	//256 MB
    		ret.bufferSize = 1024;
			ret.data = new byte[ret.bufferSize];
    	}
    	catch(Exception e)
    	{
    		// Any failure, including a null context or a missing asset, returns null instead of a
    		// half-filled record.
    		ret = null;
    	}
    	return ret;
    }
	
	public void read(APKFile file, int size)
	{
		// The buffer only grows, so a smaller read reuses the larger array and only its first size
		// bytes are new.
		if( size > file.bufferSize )
		{
			file.data = new byte[size];
			file.bufferSize = size;
		}
		try
		{
			// Position advances by the bytes that read() returned, which may be fewer than size
			// (none at the end of the asset).
			int got = file.stream.read(file.data, 0, size);
			if( got > 0 )
			{
				file.position += got;
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}	
	
	public long seek(APKFile file, int offset)
	{
		long totalSkip = 0;
		try
		{
			file.stream.reset();
			// skip() may skip fewer bytes than asked, so the loop tries up to 128 times: for
			// offset 5000, a first skip of 4096 leaves count 904, and a second skip of 904 ends
			// the loop with totalSkip 5000.
			int retry = 128, count = offset;
			long skipped = 0;
			while( count > 0 && retry > 0 )
			{
				try
				{
					skipped = file.stream.skip(count);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					skipped = 0;
				}
				totalSkip += skipped;
				count -= skipped;
				--retry;
			} 
		}
		catch(IOException e)
		{
			// Not rewound: the stream stays where it was, and so does the position.
			return file.position;
		}
		
		// Position becomes the bytes actually skipped from the start, which is below offset if the
		// retries run out or the stream ends first.
		file.position = (int)totalSkip;
		return totalSkip;
	}
	
	public void close(APKFile file)
	{
		try 
		{
			file.stream.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		// Leaves an empty array instead of null, with bufferSize 0, so a later read allocates
		// again.
		file.data = new byte[0];
		file.bufferSize = 0;
		file.stream = null;
		file.position = 0;
	}
	
	
	public String getPackageName()
	{
		return context.getPackageName();
	}
	
	public String getExternalStorageDirectory()
	{
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	
	public class APKFile 
	{
		public InputStream stream;
		public byte[] data;
		public int length;
		public int position;
		public int bufferSize;
	}
	
}
