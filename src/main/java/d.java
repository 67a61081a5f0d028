import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Record store helpers: each store holds one record, which a write replaces.
 */
public class d {

    /** Replaces the record of the named store with the data. */
    public static void a(byte[] data, String store) {
        try {
            // Deleting the store first leaves the new record as its only one.
            a_2(store);
            RecordStore rs = RecordStore.openRecordStore(store, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Stores an int in the named store. */
    public static void a(int value, String store) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            new DataOutputStream(baos).writeInt(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        a(baos.toByteArray(), store);
    }

    /** Stores a String in the named store. */
    public static void a(String value, String store) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            new DataOutputStream(baos).writeUTF(value);
        } catch (IOException e) {
            e.printStackTrace();
        }
        a(baos.toByteArray(), store);
    }

    /** Returns the record of the named store, or null when there is none. */
    public static byte[] a(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            // The first record is the store's only one, since every write replaces the whole
            // store; a missing store makes openRecordStore throw, giving null.
            byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Deletes the named store, if it exists. */
    public static void a_2(String store) {
        try {
            if (a_3(store)) {
                RecordStore.deleteRecordStore(store);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Says whether the named store exists. */
    public static boolean a_3(String store) {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when the MIDlet has no stores at all.
        for (int i = 0; (stores != null) && (i < stores.length); i++) {
            if (stores[i].equals(store)) {
                return true;
            }
        }
        return false;
    }

    /** Reads back an int written by a(int, String). */
    public static int a(byte[] data) {
        try {
            return new DataInputStream(new ByteArrayInputStream(data)).readInt();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed read gives 0, which cannot be told apart from a stored 0.
            return 0;
        }
    }

    /** Reads back a String written by a(String, String). */
    public static String a_4(byte[] data) {
        try {
            return new DataInputStream(new ByteArrayInputStream(data)).readUTF();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed read gives "", which cannot be told apart from a stored empty text.
            return "";
        }
    }
}
