import javax.microedition.rms.RecordStore;

/**
 * The record-store calls of the title and game-over screens. Each record holds a number as text.
 */
public class RS {

    // Opens the named store, creating it on the first launch.
    public static RecordStore j(String p1)
        throws Exception
        {
        return RecordStore.openRecordStore(p1, true);
        }

    public static int Lja(RecordStore p1)
        throws Exception
        {
        return p1.getNextRecordID();
        }

    // Adds a record and returns its id.
    public static int L(RecordStore p1, String p2)
        throws Exception
        {
        byte[] data = p2.getBytes();
        return p1.addRecord(data, 0, data.length);
        }

    public static byte[] j(RecordStore p1, int p2)
        throws Exception
        {
        return p1.getRecord(p2);
        }

    // Overwrites record p3.
    public static void L(RecordStore p1, String p2, int p3)
        throws Exception
        {
        byte[] data = p2.getBytes();
        p1.setRecord(p3, data, 0, data.length);
        }

    public static void L(RecordStore p1)
        throws Exception
        {
        p1.closeRecordStore();
        }
    }
