/*
 * Opens app assets through a single shared helper that callers must first give a context via
 * setContext. open returns an APKFile handle; read fills its buffer and advances its position,
 * seek rewinds to the start mark and skips forward, and close releases the stream and buffer.
 */
package pa.io;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class APKFileHelper {

	private static APKFileHelper instance = null;
	private Context context = null;

	public void setContext(Context context){
		this.context = context;
	}

	public static APKFileHelper getInstance(){
		if (instance==null)
		{
			instance = new APKFileHelper();
		}
		return instance;
	}

	public class APKFile{
		public InputStream is;
		public byte[] data;
		public int length;
		public int position;
		public int bufferSize;
	}

	public APKFile open(String filename){

		APKFile ret =  new APKFile();
		ret.is =null;
		ret.data = null;
		ret.length = 0;
		ret.position = 0;

		// Any failure, including a context that was never set, makes open return null. length is
		// whatever available() reports right after opening, and the mark at the start is what lets
		// seek rewind later.
		try{

			ret.is = context.getAssets().open(filename);
			ret.length = ret.is.available();

			ret.is.mark(0x10000000);

			ret.bufferSize = 1024;
			ret.data = new byte[ret.bufferSize];

			System.out.println("open \"" + filename + "\" from apk assets");

		}catch(Exception e){
			ret=null;
		}

		return ret;

	}

	/**
	 * Grows the buffer when size exceeds it; position advances by the bytes read returns, which may
	 * be fewer than size.
	 */
	public void read(APKFile file, int size){
		if (size>file.bufferSize){
			file.data = new byte[size];
			file.bufferSize = size;
		}

		// Bytes always land at index 0 of data, replacing the previous read; on an IOException the
		// position is left unchanged.
		try {
			int got = file.is.read(file.data, 0, size);
			if (got>0){
				file.position += got;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Seeks from the start rather than from the current position. After the reset, skip may move
	 * fewer bytes than asked, so the loop retries with the remainder. If skip keeps returning 0,
	 * the loop gives up after 128 tries and the position is only what was actually skipped: asking
	 * for 5000 when the stream ends at 4000 leaves position at 4000.
	 */
	public long seek(APKFile file, int length){
		long _position = 0;
		int _limit = 128;
		long skip = 0;

		try {
			file.is.reset();

			while (length>0&&_limit>0){

				try {
					skip = file.is.skip(length);
				} catch (IOException e) {
					e.printStackTrace();
					skip = 0;
				}
				_position +=skip;
				length -= skip;
				_limit--;
			}
		} catch (IOException e) {
			// stream could not be rewound; it stays where it was, and so does the position
			return file.position;
		}

		file.position = (int) _position;

		return _position;
	}

	public void close(APKFile file){
		try {
			file.is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The handle stays usable as an object after close, but with a null stream, so it needs a
		// new open before any further read or seek.
		file.data = new byte[0];
		file.bufferSize = 0;
		file.is = null;
		file.position = 0;
	}

	public String getPackageName(){
		return context.getPackageName();
	}

	public String getExternalStorageDirectory(){
		File file = Environment.getExternalStorageDirectory();
		String path = file.getPath();
		return path;
	}

}
