/*
 * Drives the CodeSafe MIDlet inside MicroEmulator's headless phone by calling its commandAction
 * directly, the way a user's keypresses would. The tests run in name order and share static state:
 * midlet, and last, the screen the next step acts on. Each test therefore starts on the screen the
 * one before it left. screen() polls the display until a new screen with a given title appears and
 * records it in last. select() and press() fire list selections and commands, looking up the
 * MIDlet's private Command fields by reflection. get() and set() read and replace other private
 * fields so stored data can be checked or reloaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the real MySafe MIDlet in MicroEmulator's headless phone, one task
 * a test, in order: each test goes on from where the one before it left off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CodeSafeTest {
    /**
     * Set by start() once the running MIDlet is a CodeSafe; every helper sends its commands to
     * this instance.
     */
    private static CodeSafe midlet;
    /**
     * screen() accepts only a displayable other than this one, so a screen object shown again is
     * never mistaken for a new arrival.
     */
    private static Displayable last;
    /**
     * Each distinct screen start() saw, in order, so t01 can check the start-up sequence.
     */
    private static Vector seen = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        // Record stores are kept in memory, so the run begins with no stores; t02 relies on this
        // when it asserts that pwdcrc does not yet exist.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "CodeSafe"});
        long end = System.currentTimeMillis() + 15000;
        // Waits up to 15 seconds for the first-time screen, recording each change of the current
        // screen on the way.
        while (System.currentTimeMillis() < end && !"First Time".equals(title(last))) {
            if (MIDletBridge.getCurrentMIDlet() instanceof CodeSafe) {
                midlet = (CodeSafe) MIDletBridge.getCurrentMIDlet();
                Displayable current = Display.getDisplay(midlet).getCurrent();
                if (current != null && current != last) {
                    seen.addElement(current);
                    last = current;
                }
            }
            // Polls every 2 ms so that brief splash screens are not missed between checks.
            Thread.sleep(2);
        }
    }

    // ---- what a user does

    @Test
    public void t01StartShowsLoadingSplashThenFirstTime() throws Exception {
        // The first two screens must be b canvases, the first being the MIDlet's loading screen;
        // with the first-time form that makes exactly three.
        assertTrue(seen.elementAt(0) instanceof b);
        assertSame(get("loadingScreen"), seen.elementAt(0));
        assertTrue(seen.elementAt(1) instanceof b);
        assertEquals("First Time", title((Displayable) seen.elementAt(2)));
        assertEquals(3, seen.size());
    }

    @Test
    public void t02FirstTimeSetupChecksAndSavesPasswordAndHint() throws Exception {
        press("continueCommand");
        Form form = (Form) screen("Enter Password");
        // Each row holds password, confirmation, hint, and a piece of the error text the alert
        // must contain.
        String[][] refused = {
            {"abc", "abc", "a hint", "at least 4"},
            {"secret1", "secret2", "a hint", "confirm"},
            {"secret1", "secret1", "  ", "password hint"},
            {"secret1", "secret1", "my SECRET1 hint", "should not contain"},
        };
        for (int i = 0; i < refused.length; i++) {
            fill(form, "Password", refused[i][0]);
            fill(form, "Confirm Password", refused[i][1]);
            fill(form, "Password Hint", refused[i][2]);
            press(form, "continueCommand");
            assertTrue(text(screen("Error")).indexOf(refused[i][3]) >= 0);
        }
        // None of the refused attempts may have saved a password checksum.
        assertFalse(d.a_3("pwdcrc"));

        // The trailing space is trimmed: the stored CRC below equals that of "secret1". The
        // confirm field still holds "secret1" from the last refused row.
        fill(form, "Password", "secret1 ");
        fill(form, "Password Hint", "the usual");
        press(form, "continueCommand");
        screen("MySafe");
        // d.a(store) returns the record's bytes and d.a(bytes) reads them back as the int.
        assertEquals(new f().a("secret1"), d.a(d.a("pwdcrc")));
        assertEquals("the usual", d.a_4(d.a("pwdhint")));
    }

    @Test
    public void t03LoginRefusesWrongPassword() throws Exception {
        logout();
        toMainMenu();
        select("Global Password", "Global Password");
        select("Enter Password", "Enter Global Password");
        // A wrong password brings the Incorrect Password screen; the right one with a trailing
        // space succeeds and is kept trimmed.
        login("secret2");
        screen("Incorrect Password");
        login("secret1 ");
        screen("Login Successful");
        assertEquals("secret1", get("sessionPassword"));
    }

    @Test
    public void t04PasswordHintShowsStoredHint() throws Exception {
        press("okCommand");
        screen("Global Password");
        assertTrue(text(select("Password Hint", "Password Hint")).indexOf("the usual") >= 0);
    }

    @Test
    public void t05DefaultValuesAndSettingsAreStored() throws Exception {
        // The back command is sent with the global password list as its source, because last is
        // the hint screen.
        press((Displayable) get("globalPasswordList"), "backCommand");
        screen("Main Menu");
        Form defaults = (Form) select("Default Values", "Default Values");
        fill(defaults, "Email", "me@example.org");
        press("saveCommand");
        screen("Main Menu");
        ((String[]) get("defaultValues"))[2] = "";
        assertTrue(midlet.loadDefaults());
        assertEquals("me@example.org", ((String[]) get("defaultValues"))[2]);

        Form settings = (Form) select("Settings", "Settings");
        // The timeout choice is the form's second item. Its default is "5 min", and choosing index
        // 3 must store 600000 ms, ten minutes.
        ChoiceGroup duration = (ChoiceGroup) settings.get(1);
        assertEquals("5 min", duration.getString(duration.getSelectedIndex()));
        duration.setSelectedIndex(3, true);
        press("saveCommand");
        screen("Main Menu");
        // Zeroed first so that only loadTimeout can set the expected value.
        midlet.timeoutMillis = 0;
        midlet.loadTimeout();
        assertEquals(600000, midlet.timeoutMillis);
    }

    @Test
    public void t06NewItemChecksNameAndFieldsThenSavesSorted() throws Exception {
        select("My Items", "My Items");
        // Items are added out of alphabetical order, so names() at the end shows that saving sorts
        // them.
        newItem("Zeta", false, new int[] {8}, new String[] {"zeta notes"});
        newItem("Bank", true, new int[] {1, 3}, new String[] {"12345678", "hunter22"});
        newItem("Alpha", false, new int[] {0}, new String[] {"alpha user"});

        Form name = (Form) select("New", "Item Name");
        press(name, "continueCommand");
        assertTrue(text(screen("Error")).indexOf("include a name") >= 0);
        // " bANK " is refused as a duplicate of "Bank", so names are compared without regard to
        // case or surrounding spaces.
        fill(name, "Item Name", " bANK ");
        press(name, "continueCommand");
        assertTrue(text(screen("Error")).indexOf("already have") >= 0);
        fill(name, "Item Name", "Other");
        press(name, "continueCommand");
        List fields = (List) screen("Select Item Fields");
        // With no field chosen the Select Fields error appears. Choosing only Email then prefills
        // the stored default.
        fields.setSelectedFlags(new boolean[e.b.length]);
        press(fields, "continueCommand");
        screen("Select Fields");
        fields.setSelectedIndex(2, true);
        press(fields, "continueCommand");
        Form item = (Form) screen("New Item - Other");
        assertEquals("me@example.org", ((TextField) item.get(0)).getString());
        // Backs out without saving, so the item list still has three names.
        press(item, "backCommand");
        press(screen("Select Item Fields"), "backCommand");
        press(screen("Item Name"), "cancelCommand");
        screen("My Items");

        assertEquals("Alpha,Bank,Zeta", names());
    }

    @Test
    public void t07EditItemChangesWhatViewShows() throws Exception {
        select("Edit", "Select Item");
        press(select("Bank", "Select Item Fields"), "continueCommand");
        Form item = (Form) screen("Edit Item - Bank");
        // Bank has fields 1 and 3, so the form's first field is Account No.
        assertEquals("12345678", ((TextField) item.get(0)).getString());
        fill(item, "Account No", "87654321");
        press(item, "saveCommand");
        screen("My Items");
        assertTrue(text(view("Bank")).indexOf("Account No: 87654321") >= 0);
    }

    @Test
    public void t08ViewAsksPasswordForSecuredItemOnly() throws Exception {
        logout();
        // Alpha is not secured, so it can be viewed after logout without a password.
        assertTrue(text(view("Alpha")).indexOf("Username: alpha user") >= 0);

        press("backCommand");
        screen("MySafe");
        select("Bank", "Enter Global Password");
        login("secret1");
        assertTrue(text(screen("Bank")).indexOf("Password: hunter22") >= 0);

        // ISO-8859-1 turns each byte into one char, so plain ASCII values show up as substrings.
        // Zeta's notes are stored plain, but the secured Bank's values are not.
        String stored = new String(d.a("codesafe"), "ISO-8859-1");
        assertTrue(stored.indexOf("zeta notes") >= 0);
        assertTrue(stored.indexOf("hunter22") < 0);
        assertTrue(stored.indexOf("87654321") < 0);
    }

    @Test
    public void t09ChangePasswordKeepsSecuredItemsReadable() throws Exception {
        press("backCommand");
        screen("MySafe");
        press("menuCommand");
        screen("Main Menu");
        select("Global Password", "Global Password");
        Form change = (Form) select("Change Password", "Change Password");
        // A wrong current password must be refused before anything changes.
        fill(change, "Current Password", "secret2");
        press(change, "saveCommand");
        screen("Incorrect Password");
        fill(change, "Current Password", "secret1");
        fill(change, "New Password", "newpass9");
        fill(change, "Confirm New Password", "newpass9");
        fill(change, "New Hint", "the new one");
        press(change, "saveCommand");
        assertSame(get("passwordChangedForm"), screen("Change Password"));

        logout();
        toMainMenu();
        select("View My Items", "MySafe");
        select("Bank", "Enter Global Password");
        // After the change the old password fails and the new one deciphers Bank, so secured items
        // were re-enciphered.
        login("secret1");
        screen("Incorrect Password");
        login("newpass9");
        assertTrue(text(screen("Bank")).indexOf("Password: hunter22") >= 0);
    }

    @Test
    public void t10DeleteItemAsksFirst() throws Exception {
        press("backCommand");
        screen("MySafe");
        toMainMenu();
        select("My Items", "My Items");
        select("Delete", "Select Item");
        press(select("Zeta", "Delete Item"), "noCommand");
        screen("Select Item");
        assertEquals("Alpha,Bank,Zeta", names());
        press(select("Zeta", "Delete Item"), "yesCommand");
        screen("Select Item");
        assertEquals("Alpha,Bank", names());
        assertTrue(new String(d.a("codesafe"), "ISO-8859-1").indexOf("Zeta") < 0);
    }

    @Test
    public void t11LogsOutAfterIdleTime() throws Exception {
        press("backCommand");
        screen("My Items");
        // A 300 ms timeout lets the idle logout show up within screen()'s 5 second wait. The value
        // is put back to five minutes before the test goes on.
        midlet.timeoutMillis = 300;
        press("backCommand");
        screen("Main Menu");
        screen("Logged Out");
        midlet.timeoutMillis = 300000;
        press("okCommand");
        screen("Main Menu");
        select("View My Items", "MySafe");
        // Cancelling the password prompt returns to the item list without opening Bank.
        press(select("Bank", "Enter Global Password"), "cancelCommand");
        screen("MySafe");
    }

    @Test
    public void t12InstructionsAndAboutOpen() throws Exception {
        toMainMenu();
        List topics = (List) select("Instructions", "Instructions");
        for (int i = 0; i < topics.size(); i++) {
            String topic = topics.getString(i);
            // Each topic must open a screen titled after it with more than 100 characters of text.
            assertTrue(text(select(topic, topic)).length() > 100);
            press("backCommand");
            screen("Instructions");
        }
        press("backCommand");
        screen("Main Menu");
        assertTrue(text(select("About", "About MySafe")).indexOf("Example") >= 0);
    }

    @Test
    public void t13RestartReadsBackSavedData() throws Exception {
        set("items", new Vector());
        set("passwordHint", "");
        assertTrue(midlet.loadItems());
        assertTrue(midlet.loadPasswordData());
        assertEquals("Alpha,Bank", names());
        assertEquals("the new one", get("passwordHint"));
        e bank = (e) ((Vector) get("items")).elementAt(1);
        // Bank must come back secured and enciphered, with Password (index 3) and without Username
        // (index 0).
        assertTrue(bank.a() && bank.c && bank.a(3) && !bank.a(0));
        // Deciphering with the current password must give the account number saved in t07.
        bank.a("newpass9");
        bank.b();
        assertEquals("87654321", bank.a_2(1));
    }

    @Test
    public void t14ExitEndsTheMidlet() throws Exception {
        // The About alert goes back to the main menu when dismissed; Exit is its last entry
        List menu = (List) get("mainMenu");
        // Selects the last main menu entry and fires SELECT_COMMAND on the menu directly.
        menu.setSelectedIndex(menu.size() - 1, true);
        midlet.commandAction(List.SELECT_COMMAND, menu);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 seconds for the bridge to stop reporting this MIDlet.
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    // ---- the helpers those tasks rest on

    @Test
    public void crcIsCrc32() {
        // 0xCBF43926 is the standard CRC-32 check value for "123456789". The empty text gives
        // 0xFFFFFFFF ^ 0xFFFFFFFF = 0.
        assertEquals(0xCBF43926, new f().a("123456789"));
        assertEquals(0, new f().a(""));
    }

    @Test
    public void wrapKeepsLinesWithinWidthAndKeepsText() {
        // Holds a blank line and a word too wide for 80 pixels, so both the own-break and the
        // word-cutting paths of c.a run.
        String text = "A short line\n\nthen a longer line of words, with "
            + "Averyveryveryveryverylongwordthatcannotfitononeline in it";
        String wrapped = c.a(text, 80);
        // A limit of -1 keeps trailing empty strings, so no output line escapes the width check.
        String[] lines = wrapped.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], Font.getDefaultFont().stringWidth(lines[i]) <= 80);
        }
        assertEquals("A short line", lines[0]);
        assertEquals("", lines[1]);
        // With spaces and breaks removed on both sides the characters must match, so wrapping only
        // adds or replaces breaks.
        assertEquals(text.replace('\n', ' ').replaceAll(" ", ""), wrapped.replaceAll("[ \n]", ""));
    }

    // ---- helpers

    private static void newItem(String name, boolean secure, int[] fieldIndices, String[] values)
            throws Exception {
        Form nameForm = (Form) select("New", "Item Name");
        fill(nameForm, "Item Name", name);
        press(nameForm, "continueCommand");
        List fields = (List) screen("Select Item Fields");
        // Marks the chosen field indices of e.b as selected; all others stay unselected.
        boolean[] flags = new boolean[e.b.length];
        for (int i = 0; i < fieldIndices.length; i++) {
            flags[fieldIndices[i]] = true;
        }
        fields.setSelectedFlags(flags);
        press(fields, "continueCommand");
        Form item = (Form) screen("New Item - " + name);
        for (int i = 0; i < fieldIndices.length; i++) {
            fill(item, e.b[fieldIndices[i]], values[i]);
        }
        ((ChoiceGroup) item.get(item.size() - 1)).setSelectedIndex(0, secure);
        press(item, "saveCommand");
        screen("My Items");
    }

    private static Displayable view(String name) throws Exception {
        toMainMenu();
        select("View My Items", "MySafe");
        return select(name, name);
    }

    private static void logout() throws Exception {
        midlet.onLogout();
        screen("Logged Out");
    }

    private static void toMainMenu() throws Exception {
        String title = title(last);
        // Picks the command that leads to the main menu from the current screen: OK after logout,
        // Menu from the item list, Back otherwise.
        press(title.equals("Logged Out") ? "okCommand" : title.equals("MySafe") ? "menuCommand" : "backCommand");
        screen("Main Menu");
    }

    private static String names() throws Exception {
        Vector items = (Vector) get("items");
        String names = "";
        for (int i = 0; i < items.size(); i++) {
            names += (i > 0 ? "," : "") + ((e) items.elementAt(i)).a_2;
        }
        return names;
    }

    /** Waits for a new screen with the title, and makes it the one the test acts on. */
    private static Displayable screen(String title) throws Exception {
        // Polls for up to 5 seconds; on failure the error names the title that is showing instead.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Displayable current = Display.getDisplay(midlet).getCurrent();
            if (current != last && title.equals(title(current))) {
                last = current;
                return current;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no new screen '" + title + "'; showing '"
            + title(Display.getDisplay(midlet).getCurrent()) + "'");
    }

    private static String title(Displayable screen) {
        return (screen == null) ? null : screen.getTitle();
    }

    private static String text(Displayable screen) {
        // Gathers an alert's text, or a form's StringItem texts. Line breaks become spaces so that
        // expected phrases still match where wrapping split them.
        String text = (screen instanceof Alert) ? ((Alert) screen).getString() : "";
        for (int i = 0; (screen instanceof Form) && i < ((Form) screen).size(); i++) {
            if (((Form) screen).get(i) instanceof StringItem) {
                text += ((StringItem) ((Form) screen).get(i)).getText();
            }
        }
        return text.replace('\n', ' ');
    }

    private static void fill(Form form, String label, String value) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                ((TextField) form.get(i)).setString(value);
                return;
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Selects the entry in the list the test acts on, then waits for the screen with the title. */
    private static Displayable select(String label, String title) throws Exception {
        // Assumes last is a List; the cast fails otherwise.
        List list = (List) last;
        for (int i = 0; i < list.size(); i++) {
            // Entries are trimmed before comparing, so padded list entries still match the label.
            if (list.getString(i).trim().equals(label)) {
                list.setSelectedIndex(i, true);
                midlet.commandAction(List.SELECT_COMMAND, list);
                return screen(title);
            }
        }
        throw new AssertionError("no entry " + label + " in " + list.getTitle());
    }

    private static void login(String password) throws Exception {
        // Uses the MIDlet's login form field rather than last, so it works whichever screen showed
        // the prompt.
        Form login = (Form) get("loginForm");
        fill(login, "Password", password);
        press(login, "continueCommand");
    }

    private static void press(String command) throws Exception {
        press(last, command);
    }

    private static void press(Displayable screen, String command) throws Exception {
        midlet.commandAction((Command) get(command), screen);
    }

    private static Object get(String name) throws Exception {
        // getDeclaredField finds fields declared in CodeSafe itself, private ones included, once
        // setAccessible is called.
        Field field = CodeSafe.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(midlet);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = CodeSafe.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(midlet, value);
    }
}
