import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One item of the safe: a name and the values of the fields it has, which
 * are enciphered with the global password when it is secured.
 */
public class e {
    /** The names of the fields an item can have */
    public static String[] b = {
        "Username", "Account No", "Email", "Password", "PIN",
        "Sort Code", "Keypad Code", "Website", "Notes"
    };

    /** The item's name */
    public String a_2;

    /** Whether the item is secured with the password */
    public boolean b_2;

    /** Whether the values are enciphered now */
    public boolean c;

    private f crcCalculator;
    private int id;
    private String password;

    /** The value of each field; null where the item has no such field */
    private String[] values;

    public e(f crcCalculator) {
        this(crcCalculator, 0, "");
    }

    public e(f crcCalculator, int id, String name) {
        this.crcCalculator = crcCalculator;
        this.id = id;
        a_2 = name;
        password = "";
        // The field count is fixed by b, so field i must be below b.length.
        values = new String[b.length];
    }

    /** Sets the password the values are enciphered with. */
    public void a(String password) {
        this.password = password;
    }

    /** Says whether the item is secured with the password. */
    public boolean a() {
        return b_2;
    }

    /** Says whether the item has field i. */
    public boolean a(int i) {
        return values[i] != null;
    }

    /** Sets the value of field i. */
    public void a(int i, String value) {
        values[i] = value;
    }

    /** Returns the value of field i. */
    public String a_2(int i) {
        return values[i];
    }

    /** Enciphers the values, when they are plain. */
    public void a_3() {
        if (!c) {
            cipher();
            // c must match the values' real state; a second cipher() without the flag would turn
            // plain values back into garbage.
            c = true;
        }
    }

    /** Deciphers the values, when they are enciphered. */
    public void b() {
        if (c) {
            cipher();
            c = false;
        }
    }

    /**
     * XORs each character of the values with a key stream seeded by the
     * CRC of the password; applied twice it gives back the plain values.
     */
    private void cipher() {
        // The key starts again from the password's CRC on every call, so deciphering only works
        // with the same password the values were enciphered with.
        int key = crcCalculator.a(password);
        // One key stream runs through all fields in index order, so the same fields must be
        // present when deciphering.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == null) {
                continue;
            }
            char[] chars = values[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                // Java int arithmetic wraps modulo 2^32, so this step never overflows into an
                // error.
                key = key * 1103515245 + 12345;
                // The key's high 16 bits are XORed onto the whole char, so an enciphered value can
                // hold any char; writeUTF still stores it.
                chars[j] ^= (char) (key >>> 16);
            }
            values[i] = new String(chars);
        }
    }

    /** Serialises the item: name, id, flags, which fields and their values. */
    public byte[] a_4() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(baos);
        try {
            data.writeUTF(a_2);
            data.writeInt(id);
            data.writeBoolean(b_2);
            // Storing c lets a record read back know whether its values still need deciphering.
            data.writeBoolean(c);
            for (int i = 0; i < values.length; i++) {
                data.writeBoolean(values[i] != null);
                if (values[i] != null) {
                    data.writeUTF(values[i]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    /** Reads back an item serialised by a_4(). */
    public void a(byte[] record) {
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(record));
        try {
            a_2 = data.readUTF();
            id = data.readInt();
            b_2 = data.readBoolean();
            c = data.readBoolean();
            // The record holds one flag per entry of b, so adding or reordering field names
            // changes how older records read back.
            for (int i = 0; i < values.length; i++) {
                values[i] = data.readBoolean() ? data.readUTF() : null;
            }
        } catch (IOException e) {
            // On a short record, the fields after the failure keep their earlier values.
            e.printStackTrace();
        }
    }

    public String toString() {
        return a_2 + " (id " + id + (b_2 ? ", secured" : "") + (c ? ", enciphered" : "") + ")";
    }
}
