package javax.microedition.rms;

import com.jalrorel.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * A MIDP record store kept as one file in the app's private storage; record ids start at 1. The
 * records are written to the file when the store is closed.
 */
public class RecordStore {
	private final File file;
	private final Vector<byte[]> records = new Vector<byte[]>();

	private RecordStore(File file) {
		this.file = file;
	}

	/** @throws FileNotFoundException for a missing store when create is false */
	public static RecordStore openRecordStore(String name, boolean create) throws IOException {
		RecordStore store = new RecordStore(new File(Util.appContext.getFilesDir(), "rms-" + name));
		if (store.file.exists()) {
			DataInputStream in = new DataInputStream(new FileInputStream(store.file));
			try {
				for (int i = in.readInt(); i > 0; i--) {
					byte[] record = new byte[in.readInt()];
					in.readFully(record);
					store.records.addElement(record);
				}
			} finally {
				in.close();
			}
		} else if (!create) {
			throw new FileNotFoundException("no record store " + name);
		}
		return store;
	}

	public int getNumRecords() {
		return records.size();
	}

	public byte[] getRecord(int recordId) {
		return records.elementAt(recordId - 1).clone();
	}

	public void setRecord(int recordId, byte[] data, int offset, int length) {
		records.setElementAt(Arrays.copyOfRange(data, offset, offset + length), recordId - 1);
	}

	public int addRecord(byte[] data, int offset, int length) {
		records.addElement(Arrays.copyOfRange(data, offset, offset + length));
		return records.size();
	}

	public void closeRecordStore() throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try {
			out.writeInt(records.size());
			for (byte[] record : records) {
				out.writeInt(record.length);
				out.write(record);
			}
		} finally {
			out.close();
		}
	}
}
