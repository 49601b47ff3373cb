/*
 * Keeps game data in record stores named asteroids.1p_ plus the slot number, opening each store
 * for a single operation and closing it again. Reads and writes return null or false instead of
 * throwing, and writes need the store to exist already, which loadAllSlots and deleteSlot ensure
 * by creating missing stores.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage
{

	public RecordStorage()
	{
	}

	public static void loadAllSlots(int i)
	{
		// Opens slots i-1 down to 0 so that each exists; an argument of 0 does nothing.
		for (int j = i - 1; j >= 0; j--)
		{
			openStore(slotName(j), false);
		}

	}

	// Opens and closes a store; if it can't be opened, retries once creating it.
	private static void openStore(String s, boolean create)
	{
		RecordStore recordstore;
		recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore(s, create);
			closeStore(recordstore);
			return;
		}
		catch (RecordStoreException e)
		{
			closeStore(recordstore);
		}
		if (!create)
		{
			// The retry passes create as true, so the recursion stops after one level.
			openStore(s, true);
		}
	}

	private static String slotName(int i)
	{
		String s = "asteroids.1p";
		return (new StringBuffer()).append(String.valueOf(s)).append("_").append(String.valueOf(i)).toString();
	}

	public static void deleteSlot(int i)
	{
		String s = slotName(i);
		try
		{
			RecordStore.deleteRecordStore(s);
		}
		catch (RecordStoreException e)
		{
		}
		// Recreated empty, so later writes can still open it.
		openStore(s, true);
	}

	public static boolean slotHasData(int i)
	{
		RecordStore recordstore;
		int j;
		recordstore = null;
		j = 0;
		try
		{
			recordstore = RecordStore.openRecordStore(slotName(i), false);
			j = recordstore.getNumRecords();
		}
		catch (RecordStoreException e) { }
		closeStore(recordstore);
		if (j != 0)
		{
			return true;
		} else
		{
			return false;
		}
	}

	public static byte[] readRecord(int i, int j)
	{
		byte data[];
		RecordStore recordstore;
		data = null;
		recordstore = null;
		try
		{
			recordstore = RecordStore.openRecordStore(slotName(i), false);
			data = recordstore.getRecord(j);
		}
		catch (RecordStoreException e) { }
		closeStore(recordstore);
		return data;
	}

	public static boolean writeRecord(int i, int j, byte data[])
	{
		byte written = 0;
		RecordStore recordstore = null;
		try
		{
			// Opened without create, so a missing store makes the write return false.
			recordstore = RecordStore.openRecordStore(slotName(i), false);
			recordstore.setRecord(j, data, 0, data.length);
			written = 1;
		}
		catch (InvalidRecordIDException e)
		{
			// setRecord throws this when record j does not exist; the data is then appended and
			// the store picks the new id, which need not be j.
			try
			{
				recordstore.addRecord(data, 0, data.length);
				written = 1;
			}
			catch (RecordStoreException e1) {}
		}
		catch (RecordStoreException e) {}
		closeStore(recordstore);
		return written != 0;
	}

	private static void closeStore(RecordStore recordstore)
	{
		if (recordstore != null)
		{
			try
			{
				recordstore.closeRecordStore();
			}
			catch (RecordStoreException e) { }
		}
	}
}
