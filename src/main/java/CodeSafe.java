/*
 * A password-protected store of named items, driven entirely through LCDUI screens and commands.
 * Startup runs in stages: startApp passes a settings table to VservManager.showAtStart until
 * VservManager.startMainApp is set, and constructorMainApp sizes the field arrays, shows a loading
 * screen and starts a thread on run. run loads icons and the persisted items, defaults, timeout
 * and password data, then builds every screen and ends on the splash screen. After that, every
 * command event goes through handleCommand, which picks the next screen from the current
 * displayable and the command, using the shared state items, sessionPassword (empty means logged
 * out), pendingAction, returnScreen and itemMode. The save and load methods pass their data to
 * static calls on d under the record names "codesafe", "pwdcrc", "pwdhint", "defaults" and
 * "timeout".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class CodeSafe extends MIDlet implements Runnable, CommandListener {
    /**
     * DURATION_LABELS, DURATION_ICONS and DURATION_MILLIS are parallel arrays. Index i of
     * durationChoice shows label i and saves DURATION_MILLIS[i]; for example "5 min" at index 2
     * maps to 300000 = 5 * 60 * 1000 ms. Keep all three the same length, because the ChoiceGroup
     * constructor throws IllegalArgumentException when the image array and the string array differ
     * in length.
     */
    private static final String[] DURATION_LABELS = new String[] {
        "1 min", "3 min", "5 min", "10 min", "20 min"
    };

    /** Icons for the duration items */
    private static final Image[] DURATION_ICONS = new Image[] {
        null, null, null, null, null
    };

    /** The duration times in milliseconds for each of the items */
    private static final int[] DURATION_MILLIS = new int[] {
        60000, 180000, 300000, 600000, 1200000
    };

    /**
     * Parallel to HELP_TEXTS by index. instructionsList appends these titles in order, so the
     * list's selected index picks both the title and the text in showHelp. A title added without a
     * matching text makes showHelp throw ArrayIndexOutOfBoundsException.
     */
    private static final String[] HELP_TITLES = {
        "Startup",
        "Global Password",
        "My Items",
        "View My Items",
        "Default Values",
        "Security Hazards"
    };

    /**
     * Entry i is the body shown under HELP_TITLES[i]; the order must match that array.
     */
    private static final String[] HELP_TEXTS = {
        "On startup you need to specify a password to access My Safe, this so "
        + "only you have access to the information within the application. You "
        + "will need to re-enter this password each time you open the "
        + "application in order to view the items in your safe. This password "
        + "is case sensitive, so remember this when you are re-entering it.\n\n"
        + "You will also need to enter a password hint in case you forget your "
        + "password.\n\nOn startup you will be taken to a list of the items in "
        + "your safe, to get to the menu select the Menu button.\n\n",

        "The 'Global Password' menu allows you to view your password hint, "
        + "enter your password or change your password.\n\nTo change your "
        + "password you need to enter your current password, your new "
        + "password and your new password hint. Once changed you will need to "
        + "use this new password to access items in your safe.\n\n",

        "Each item in the safe is managed in the 'My Items' area. To enter a "
        + "new item select My Items > New. You will be asked to choose a name "
        + "for your new item and which fields your item will consist of, you "
        + "need to select at least one field, and you can have as many as you "
        + "like. This is so you can, for example, store an Account No, "
        + "Password, Sort Code and Keypad Code for a bank account.\n\n"
        + "Once you have selected your fields choose Continue to go on to "
        + "the New Item screen. Here you need to fill in the fields for the "
        + "item, once you are done select Options > Save and the item will "
        + "be stored in the Safe.\n\nBy unchecking the 'Secure With Password' "
        + "option you can store the item so that is is accessible without "
        + "entering your global password. By default an item is secured with "
        + "your password.\n\nTo edit an item you have entered select "
        + "My Items>Edit and choose the item you'd like to edit. To delete "
        + "an item select My Items > Delete and choose the item you'd like "
        + "to delete.\n\n",

        "To view items you have entered into your safe click on the 'View My "
        + "Items' option and select the item you'd like to view.\n\nTo make "
        + "sure no-one has access to My Safe, make sure you select Exit each "
        + "time you want to close the application. If you have entered your "
        + "password and leave My Safe inactive it will automatically log you "
        + "out. The logout duration can be changed by selecting the "
        + "'Settings' option on the main menu.\n\n",

        "If you have common value you enter for an item field you can save "
        + "time by setting it as the default value for that field.\n\nFor "
        + "example, you can enter your email address by filling in the "
        + "'Email' field on the default values page. If will then appear in "
        + "the 'Email' field on any new item you create.\n\n",

        "Make sure you do not give your password out to anyone or let anyone "
        + "use your phone.\n\nIf you lose your phone this is a security "
        + "hazard and you must seek appropriate action.\n\nIf you give your "
        + "phone away make sure you delete all secure information from the "
        + "phone.\n\n",
    };

    /** A handle onto the <code>Display</code> singleton instance. */
    public Display display;

    // The loading and splash screens
    private b loadingScreen;
    /**
     * returnHome frees this screen with b() and sets it to null, and its null check makes that
     * cleanup run only once.
     */
    private b splashScreen;

    // All image are statically bundled into the JAR
    private Image lockIcon;
    private Image keyIcon;
    private Image exitIcon;
    private Image helpIcon;
    private Image aboutIcon;
    private Image editIcon;
    private Image newIcon;
    private Image deleteIcon;
    private Image keyLockIcon;
    private Image keyHintIcon;
    private Image keyNewIcon;
    private Image codeIcon;
    private Image codeUnlockedIcon;
    private Image codeUnencryptedIcon;
    private Image viewCodesIcon;
    private Image defaultsIcon;
    private Image settingsIcon;

    private Alert             aboutAlert;
    private Alert             incorrectPasswordAlert;
    private Command           exitCommand;
    private Command           continueCommand;
    private Command           backCommand;
    private Command           menuCommand;
    private Command           cancelCommand;
    private Command           saveCommand;
    private Command           selectCommand;
    private Command           yesCommand;
    private Command           noCommand;
    private Command           okCommand;
    private List              mainMenu;
    private List              mySafeList;
    private List              itemActionList;
    private List              myItemsList;
    private List              fieldsList;
    private List              globalPasswordList;
    private List              instructionsList;
    private Form              emptyForm;
    private Form              loginForm;
    private Form              firstTimeForm;
    private Form              setPasswordForm;
    private Form              itemNameForm;
    private Form              itemForm;
    private Form              viewItemForm;
    private Form              deleteItemForm;
    private Form              changePasswordForm;
    private Form              helpForm;
    private Form              loggedOutForm;
    private Form              passwordChangedForm;
    private Form              defaultValuesForm;
    private Form              settingsForm;
    private Form              loginSuccessForm;
    private TextField         passwordField;
    private TextField         setPasswordField;
    private TextField         confirmPasswordField;
    private TextField         setHintField;
    private TextField         itemNameField;
    private TextField         currentPasswordField;
    private TextField         newPasswordField;
    private TextField         confirmNewPasswordField;
    private TextField         newHintField;
    /**
     * itemFields and defaultFields are indexed like e.b, so entry i edits field e.b[i].
     * constructorMainApp sizes both arrays and run fills them, so that order must be kept.
     */
    private TextField[]       itemFields;
    private TextField[]       defaultFields;
    /**
     * Parallel to e.b. loadDefaults fills it with stored strings or with empty strings, and the
     * values are copied into defaultFields when the Default Values screen opens and into
     * itemFields by resetItemFields.
     */
    private String[]       defaultValues;
    private ChoiceGroup       secureChoice;
    private ChoiceGroup       durationChoice;
    private int               nextId;
    /**
     * Index into items for the entry picked on mySafeList or itemActionList. Both lists are built
     * by enumerating items in order, so a list index is also a vector index.
     */
    private int               selectedItemIndex;
    /**
     * Tells the loginForm branch where to go after a correct password: 1 shows the item at
     * selectedItemIndex, 2 myItemsList, 3 loginSuccessForm, 4 defaultValuesForm. Any other value
     * leaves the login form showing.
     */
    private int               pendingAction;
    /**
     * 0 means a new item, 1 edit and 2 delete. It is set when New, Edit or Delete is chosen on
     * myItemsList and read by the itemActionList, fieldsList and itemForm branches.
     */
    private int               itemMode;
    /**
     * The screen that Cancel on loginForm returns to; it is set together with pendingAction before
     * each switch to loginForm.
     */
    private Displayable       returnScreen;
    /**
     * saveItems re-sorts this vector by item name, so indexes taken from lists built earlier can
     * differ from the vector order until those lists are rebuilt.
     */
    private Vector            items;
    private f            crcCalculator;
    /**
     * Built in run with this MIDlet. handleCommand calls c() on every command, and onLogout and
     * destroyMainApp call b().
     */
    private a            sessionTimer;
    /**
     * Starts at 300000 in constructorMainApp and is replaced by loadTimeout when a "timeout"
     * record exists. The Settings screen looks this value up in DURATION_MILLIS.
     */
    public int timeoutMillis;
    public e          selectedItem;
    /**
     * An empty string means logged out. Every login check uses length() > 0, and onLogout resets
     * it to "".
     */
    private String            sessionPassword;
    private String            passwordHint;
    /**
     * A value of 0 means no password is stored; the login and change-password checks then accept
     * any entry.
     */
    private int               passwordCrc;
    /**
     * Set in run when loadPasswordData finds no "pwdcrc" record. While it is true, returnHome
     * shows the setup wizard instead of the items.
     */
    private boolean           firstTime;
    /**
     * Set to true in constructorMainApp, so the System.out traces in the save, load and delete
     * paths are printed.
     */
    private boolean           debug;

    /** The configuration settings passed to VservManager */
    static Hashtable configHashTable;
    
    /** Flag to check whether a second instance is being started. */
    static boolean isStartInstanceRunning = false;

    /**
     * Runs on the thread started by constructorMainApp while the loading screen is showing. Icons
     * must load before the lists that append them, and items and the password data must load
     * before the splash Continue reaches returnHome.
     */
    public void run() {
    	try {
        // Resets the session state and creates the item vector, so that loadItems starts from an
        // empty vector when no record exists.
        firstTime = false;
        items = new Vector();
        crcCalculator = new f();
        // The timer is created and a() is called before any screen with a listener exists, because
        // handleCommand calls sessionTimer.c() on every command.
        sessionTimer = new a(this);
        sessionTimer.a();
        sessionPassword = "";
        passwordCrc = 0;
        passwordHint = "";

        // Load icons, data and settings
        loadIcons();
        loadItems();
        loadDefaults();
        loadTimeout();

        // Only the presence of the "pwdcrc" record decides the first-time setup; the "codesafe"
        // items record plays no part in it.
        if (!loadPasswordData()) {
            // First time...
            firstTime = true;
        }

        // Set up the commands
        exitCommand = new Command("Exit", Command.EXIT, 0);
        backCommand = new Command("Back", Command.BACK, 0);
        continueCommand = new Command("Continue", Command.SCREEN, 0);
        menuCommand = new Command("Menu", Command.BACK, 0);
        cancelCommand = new Command("Cancel", Command.BACK, 0);
        saveCommand = new Command("Save", Command.SCREEN, 0);
        selectCommand = new Command("Select", Command.SCREEN, 0);
        yesCommand = new Command("Yes", Command.OK, 0);
        noCommand = new Command("No", Command.BACK, 0);
        okCommand = new Command("OK", Command.BACK, 0);

        // Set up About dialog
        aboutAlert = new Alert(
            "About MySafe",
            c.a("This application is brought to you by Example "
                + "Apps Co.\n\nFor more applications visit "
                + "www.apps.example or contact us on support@apps.example", 
                235),
            null,
            AlertType.INFO);
        // Alert.FOREVER keeps the alert up until the user dismisses it, and
        // Display.setCurrent(Alert) then returns to the screen that was showing before.
        aboutAlert.setTimeout(Alert.FOREVER);

        // Set up 'Incorrect Password' dialog
        incorrectPasswordAlert = new Alert(
            "Incorrect Password",
            c.a("Sorry, the password you entered is incorrect.", 235),
            null,
            AlertType.INFO);
        incorrectPasswordAlert.setTimeout(Alert.FOREVER);

        // Main menu
        mainMenu = new List("Main Menu", Choice.IMPLICIT);
        // handleCommand dispatches main-menu choices by comparing these exact label strings, so
        // renaming an entry means changing the matching equals() check as well.
        mainMenu.append("Global Password",   keyIcon);
        mainMenu.append("My Items",  lockIcon);
        mainMenu.append("View My Items",  viewCodesIcon);
        mainMenu.append("Default Values",    defaultsIcon);
        mainMenu.append("Settings",  settingsIcon);
        mainMenu.append("Instructions", helpIcon);
        mainMenu.append("About", aboutIcon);
        mainMenu.append("Exit",    exitIcon);
        // Back on mainMenu is caught by the earlier splash/mainMenu test in handleCommand and
        // leads to returnHome, not by the generic Back branch that would reopen mainMenu.
        mainMenu.addCommand(backCommand);
        mainMenu.setCommandListener(this);

        // Password form on log-in
        loginForm = new Form("Enter Global Password");
        loginForm.addCommand(cancelCommand);
        loginForm.addCommand(continueCommand);
        loginForm.setCommandListener(this);
        loginForm.append(c.a("Enter your global password below and select " +
        		"'Continue' to log-in:\n", 235));
        // The maximum size of 16 matches the 16-character upper limit enforced by
        // validateNewPassword and validateChangePassword.
        passwordField = new TextField(
            "Password", "", 16, TextField.PASSWORD);
        loginForm.append(passwordField);

        // My Safe (notice): shown when there are no items
        emptyForm = new Form("MySafe");
        // Shown by returnHome when the setup is done and items is empty; its Menu command reaches
        // the generic branch that opens mainMenu.
        emptyForm.append(c.a("You do not currently have any items in your safe."
            + "\n\nTo add a new item select Menu > My Items > New and follow "
            + "the on-screen instructions.", 235));
        emptyForm.addCommand(menuCommand);
        emptyForm.setCommandListener(this);

        // My Items menu
        myItemsList = new List("My Items", Choice.IMPLICIT);
        myItemsList.append("New", newIcon);
        myItemsList.append("Edit", editIcon);
        myItemsList.append("Delete",     deleteIcon);
        myItemsList.addCommand(backCommand);
        myItemsList.setCommandListener(this);
        // Passed as the id argument to each new e built in the itemForm save branch.
        nextId = 0;

        // Default values form
        defaultValuesForm = new Form("Default Values");
        defaultValuesForm.addCommand(saveCommand);
        defaultValuesForm.addCommand(backCommand);
        defaultValuesForm.setCommandListener(this);

        // Code fields found within CodeSafe
        fieldsList = new List("Select Item Fields", List.MULTIPLE);
        fieldsList.addCommand(backCommand);
        fieldsList.addCommand(continueCommand);
        fieldsList.setCommandListener(this);

        // Setup code field arrays
        for (int i = 0; i < e.b.length; i++) {
            fieldsList.append(" " + e.b[i], null);
            itemFields[i] = new TextField(
                e.b[i], "", 40, TextField.ANY);
            defaultFields[i] = new TextField(
                e.b[i], "", 40, TextField.ANY);
            defaultValuesForm.append(defaultFields[i]);
        }

        // Names are capped at 20 characters; validateItemName trims the name and rejects empty or
        // case-insensitively duplicate names.
        itemNameField = new TextField("Item Name", "", 20, TextField.ANY);

        // New Item Name form
        itemNameForm = new Form("Item Name");
        itemNameForm.append(c.a("Enter the name for your new item below:\n", 235));
        itemNameForm.append(itemNameField);
        itemNameForm.addCommand(cancelCommand);
        itemNameForm.addCommand(continueCommand);
        itemNameForm.setCommandListener(this);

        // Secure with password
        secureChoice = new ChoiceGroup(null, Choice.MULTIPLE);
        secureChoice.append("Secure with password", null);
        secureChoice.setSelectedIndex(0, true);

        // Global Password menu
        globalPasswordList = new List("Global Password", Choice.IMPLICIT);
        globalPasswordList.append("Enter Password", keyLockIcon);
        globalPasswordList.append("Change Password", keyNewIcon);
        globalPasswordList.append("Password Hint",  keyHintIcon);
        globalPasswordList.addCommand(backCommand);
        globalPasswordList.setCommandListener(this);

        // Change Password form
        changePasswordForm = new Form("Change Password");
        changePasswordForm.addCommand(backCommand);
        changePasswordForm.addCommand(saveCommand);
        changePasswordForm.setCommandListener(this);
        currentPasswordField = new TextField(
            "Current Password", "", 16, TextField.PASSWORD);
        newPasswordField = new TextField(
            "New Password", "", 16, TextField.PASSWORD);
        confirmNewPasswordField = new TextField(
            "Confirm New Password", "", 16, TextField.PASSWORD);
        // Hints may be up to 80 characters; both validators reject an empty hint or one that
        // contains the password, ignoring case.
        newHintField = new TextField("New Hint", "", 80, TextField.ANY);
        changePasswordForm.append(c.a("To change your password enter your current " +
                "and new password details below:\n", 235));
        changePasswordForm.append(currentPasswordField);
        changePasswordForm.append(newPasswordField);
        changePasswordForm.append(confirmNewPasswordField);
        changePasswordForm.append(newHintField);

        // Instructions
        instructionsList = new List("Instructions", Choice.IMPLICIT);
        instructionsList.addCommand(backCommand);
        instructionsList.setCommandListener(this);
        // The list index equals the HELP_TITLES/HELP_TEXTS index, which showHelp relies on.
        for (int i = 0; i < HELP_TITLES.length; i++) {
            instructionsList.append(HELP_TITLES[i], helpIcon);
        }

        // Delete item confirmation
        deleteItemForm = new Form("Delete Item");
        deleteItemForm.addCommand(yesCommand);
        deleteItemForm.addCommand(noCommand);
        deleteItemForm.setCommandListener(this);
        // This is item 0 of the form; the itemActionList branch deletes it and appends a question
        // naming the chosen item before showing the form.
        deleteItemForm.append(c.a("Are you sure you want to delete", 235));

        // Login Pop-up
        loginSuccessForm = new Form("Login Successful");
        loginSuccessForm.append(c.a("You have successfull logged-in.", 235));
        loginSuccessForm.addCommand(okCommand);
        loginSuccessForm.setCommandListener(this);

        // Change Password Pop-up
        passwordChangedForm = new Form("Change Password");
        passwordChangedForm.append(c.a("Your global password has been changed.", 235));
        passwordChangedForm.addCommand(okCommand);
        passwordChangedForm.setCommandListener(this);

        // Log-out Pop-up
        loggedOutForm = new Form("Logged Out");
        loggedOutForm.append(c.a("You have been automatically logged out due to " +
                "inactivity.", 235));
        loggedOutForm.addCommand(okCommand);
        loggedOutForm.setCommandListener(this);

        // Settings form
        settingsForm = new Form("Settings");
        settingsForm.addCommand(backCommand);
        settingsForm.addCommand(saveCommand);
        settingsForm.setCommandListener(this);
        settingsForm.append(c.a("You can change the automatic logout duration below:\n", 235));
        durationChoice = new ChoiceGroup(
            "Duration", ChoiceGroup.EXCLUSIVE, DURATION_LABELS, DURATION_ICONS);
        // Index 0 is selected only at startup. The Settings menu branch reselects the row whose
        // DURATION_MILLIS entry equals timeoutMillis.
        durationChoice.setSelectedIndex(0, true);
        settingsForm.append(durationChoice);

        // Create splash screen
        splashScreen = new b (
            "/splash.png");
        splashScreen.a(4000);
        splashScreen.a();
        splashScreen.addCommand(continueCommand);
        splashScreen.setCommandListener(this);

        splashScreen.a_3 = this;

        // Display splash screen
        display.setCurrent(splashScreen);
    	} catch (Exception e) {
    	    // Any exception during setup stops the build at the failing step: screens not yet
    	    // built stay null and the error text appears in an alert.
    	    showAlert("Error", e.toString());
    	}
    }
    
    /**
     * Load all the icons to be used when rendering components on the UI
     */
    public final void loadIcons()
    {
        // A failed image load skips every icon after it, leaving those fields null. List.append
        // and ChoiceGroup accept null images, so the menus still build without icons.
        try {
            lockIcon           = Image.createImage("/icons/lock.png");
            keyIcon            = Image.createImage("/icons/key.png");
            exitIcon           = Image.createImage("/icons/exit.png");
            helpIcon           = Image.createImage("/icons/help.png");
            aboutIcon          = Image.createImage("/icons/about.png");
            editIcon           = Image.createImage("/icons/edit.png");
            newIcon            = Image.createImage("/icons/new.png");
            deleteIcon         = Image.createImage("/icons/delete.png");
            keyLockIcon        = Image.createImage("/icons/keylock.png");
            keyHintIcon        = Image.createImage("/icons/keyhint.png");
            keyNewIcon         = Image.createImage("/icons/keynew.png");
            codeIcon           = Image.createImage("/icons/code.png");
            codeUnlockedIcon   = Image.createImage("/icons/code_unlocked.png");
            codeUnencryptedIcon= Image.createImage("/icons/code_unencrypted.png");
            viewCodesIcon      = Image.createImage("/icons/view_codes.png");
            defaultsIcon       = Image.createImage("/icons/defaults.png");
            settingsIcon       = Image.createImage("/icons/settings.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Every screen registers this MIDlet as its listener, so all commands pass through
     * handleCommand.
     */
    public void commandAction(Command command, Displayable displayable) {
        handleCommand(command, displayable);
    }

    /**
     * Handles a command action event.
     *
     * @param c Command
     * @param d Displayable
     */
    public final void handleCommand(Command c, Displayable d)
    {
        // Called before dispatch on every command, Exit included.
        sessionTimer.c();

        // Each branch either returns early or assigns nextScreen, which the single setCurrent at
        // the end shows; Java's definite-assignment rule enforces this.
        Displayable nextScreen;

        // Tested before any screen check, so Exit works from firstTimeForm and setPasswordForm,
        // the screens that carry exitCommand.
        if (c == exitCommand) {
            destroyApp(false);

    		configHashTable = new Hashtable();
    		configHashTable.put("appId", "YOUR_VSERV_APP_ID");
    		configHashTable.put("viewMandatory", "true");
    		new VservManager(this, configHashTable).showAtEnd();
            return;

        } else if ((d == firstTimeForm) || (d == setPasswordForm)) {
            if (c == continueCommand) {
                if (d == firstTimeForm) {
                    nextScreen = setPasswordForm;

                } else if ((d == setPasswordForm) && validateNewPassword()) {
                    // firstTime must be cleared before returnHome or the wizard would appear
                    // again. Setting sessionPassword leaves the user logged in, and
                    // savePasswordData writes the records that make loadPasswordData return true
                    // on the next start.
                    firstTime = false;
                    sessionPassword = setPasswordField.getString().trim();
                    passwordCrc = crcCalculator.a(sessionPassword);
                    passwordHint = setHintField.getString();
                    savePasswordData();
                    returnHome();

                    return;

                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (d == mySafeList) {
        	if (c == menuCommand) {
        	    nextScreen = mainMenu;
            } else if ((c != List.SELECT_COMMAND) && (c != selectCommand)) {
                return;
            } else {
                // Check if view items will require user authentication...
                selectedItemIndex = ((List) d).getSelectedIndex();
                e item = (e) items.elementAt(selectedItemIndex);
                if (!item.a() || sessionPassword.length() > 0) {
                    showItem(selectedItemIndex);
                    return;
                }

                // Require authentication...
                pendingAction = 1;
                returnScreen = mySafeList;
                passwordField.setString("");
                nextScreen = loginForm;
            }

        } else if (d == itemActionList) {
            if (c == backCommand) {
                nextScreen = myItemsList;

            } else if ((c == List.SELECT_COMMAND) || (c == selectCommand)) {
                selectedItemIndex = ((List) d).getSelectedIndex();
                selectedItem = (e) items.elementAt(selectedItemIndex);

                // Mode 2 swaps the question text at index 0 for one naming the item. The trimmed
                // list label is the item name, because showItemsWithIcon appends the names
                // directly.
                if (itemMode == 2) {
                    deleteItemForm.delete(0);
                    deleteItemForm.append(
                        "Are you sure you want to delete '" +
                        ((List) d).getString(selectedItemIndex).trim() +
                        "'?");
                    nextScreen = deleteItemForm;
                } else {
                    // Decrypt item
                    if (selectedItem.a() && selectedItem.c) {
                        selectedItem.a(sessionPassword);
                        selectedItem.b();
                    }

                    // Update selected fields list
                    for (int i = 0; i < fieldsList.size(); i++) {
                        fieldsList.setSelectedIndex(i, selectedItem.a(i));
                    }

                    nextScreen = fieldsList;
                }
            } else {
                return;
            }
        } else if (d == deleteItemForm) {
            if (c == noCommand) {
                showItemsWithIcon("Select Item", deleteIcon);
                return;
            } else if (c != yesCommand) {
                return;
            }

            // Delete the item
            e item = (e) items.elementAt(selectedItemIndex);
            // The vector is saved only when the removal succeeds; a failed removal is only traced.
            if (items.removeElement(item)) {
            	if (debug)
            		System.out.println("Removed: " + item.toString());
                saveItems();
            } else {
            	if (debug)
            		System.out.println("Unable to remove: " + item.toString());
            }

            // Return to the item list, or the My Items menu when it is empty
            if (items.size() > 0) {
                showItemsWithIcon("Select Item", deleteIcon);
                return;
            }

            nextScreen = myItemsList;

        } else if (d == viewItemForm) {
            // Only Back has an effect here. It goes through returnHome, so the destination depends
            // on firstTime and on whether any items exist.
            if (c == backCommand) {
                returnHome();
            }
            return;

        } else if (d == fieldsList) {
            if (c == backCommand) {
                // Back returns to the screen that led here: the item picker when editing, the name
                // form when creating.
                if (itemMode == 1) {
                    nextScreen = itemActionList;
                } else {
                    nextScreen = itemNameForm;
                }
            } else if (c == continueCommand) {
                // At least one row must be checked; an empty selection shows an alert and keeps
                // the list on screen.
                boolean noneSelected = true;
                for (int i = 0; i < fieldsList.size(); i++) {
                    if (fieldsList.isSelected(i)) {
                        noneSelected = false;
                        break;
                   }
                }
                if (noneSelected) {
                    showAlert("Select Fields", "You must select at least one field.");
                    return;
                }

                // Editing uses the overload that fills fields from selectedItem. New items keep
                // the default values loaded by resetItemFields.
                if (itemMode == 1) {
                    showItemForm("Edit Item - " + selectedItem.a_2, selectedItem);
                    return;
                }

                showItemForm("New Item - " + itemNameField.getString());
                return;

            } else {
                return;
            }
        } else if (d == itemForm) {
            if (c == backCommand) {
                nextScreen = fieldsList;
            } else if (c != saveCommand) {
                return;
            } else {
                // Saving always builds a fresh e with nextId and the name, even when editing. Only
                // the checked rows' trimmed text is stored, and the edited entry replaces the old
                // one at selectedItemIndex.
                String name = null;
                if (itemMode == 1) {
                    // Editing existing
                    name = selectedItem.a_2;
                } else {
                    // New item
                    name = itemNameField.getString().trim();
                }

                // Create item
                e item = new e(crcCalculator, nextId, name);
                // a(sessionPassword) is called on the new item before any field values are set.
                item.a(sessionPassword);

                // Set values
                for (int i = 0; i < fieldsList.size(); i++) {
                    if (fieldsList.isSelected(i)) {
                        item.a(i, itemFields[i].getString().trim());
                    }
                }

                // Set secure value
                item.b_2 = secureChoice.isSelected(0);

                // Save
                if (itemMode == 1) {
                    // saveItems runs right after and re-sorts by name, so the index of the new or
                    // edited item may change.
                    items.setElementAt(item, selectedItemIndex);
                } else {
                    items.addElement(item);
                }
                saveItems();

                // Return to menu
                nextScreen = myItemsList;
            }
        } else if (d == itemNameForm) {
            // Back or Cancel both leave the name form for myItemsList.
            if ((c == backCommand) || (c == cancelCommand)) {
                nextScreen = myItemsList;

            } else if (c != continueCommand) {
                return;
            } else if (!validateItemName()) {
                return;

            } else {
                nextScreen = fieldsList;
            }
        } else if (d == defaultValuesForm) {
            // Any command other than Back (on this form, Save) copies the trimmed fields into
            // defaultValues and saves them; both commands end on mainMenu.
            if (c != backCommand) {
                for (int i = 0; i < e.b.length; i++) {
                    defaultValues[i] = defaultFields[i].getString().trim();
                }
                saveDefaults();
            }

            nextScreen = mainMenu;

        } else if (d == loginForm) {
            if (c == cancelCommand) {
                nextScreen = returnScreen;

            } else if (c != continueCommand) {
                return;
            } else {
                // Validate password
                String currentPassword = passwordField.getString().trim();
                int enteredCrc = crcCalculator.a(currentPassword);
                // With passwordCrc at 0, any text, including an empty string, passes. A wrong
                // entry clears the field and shows the alert, which returns to loginForm when
                // dismissed.
                if ((passwordCrc != 0) && (enteredCrc != passwordCrc)) {
                    display.setCurrent(incorrectPasswordAlert);
                    passwordField.setString("");
                    return;
                }

                // Save the session password
                sessionPassword = currentPassword;

                // Update the stored password crc
                passwordCrc = crcCalculator.a(sessionPassword);

                if (debug)
                    System.out.println("Successfully logged in");

                // The action chosen before the login prompt decides the destination. Value 1 calls
                // showItem directly, so it returns instead of using nextScreen.
                if (pendingAction == 1) {
                    showItem(selectedItemIndex);
                    return;
                } else if (pendingAction == 2) {
                    nextScreen = myItemsList;

                } else if (pendingAction == 3) {
                    nextScreen = loginSuccessForm;

                } else if (pendingAction == 4) {
                    nextScreen = defaultValuesForm;

                } else {
                    return;
                }
            }
        } else if (d == changePasswordForm) {
            if (c == backCommand) {
                nextScreen = globalPasswordList;

            } else if (c != saveCommand) {
                return;
            } else if (!validateChangePassword()) {
                return;

            } else {
                // validateChangePassword has already matched the current password against
                // passwordCrc, shown alerts and rejected bad input.
                String oldPassword = currentPasswordField.getString().trim();
                String newPassword = newPasswordField.getString().trim();
                String newHint = newHintField.getString().trim();

                // Replace session password with current password
                sessionPassword = oldPassword;

                // Change item encryption
                int i = 0;
                Enumeration enumeration = items.elements();
                while (enumeration.hasMoreElements()) {
                    e item = (e) enumeration.nextElement();
                    item.a(sessionPassword);
                    if (item.a()) {
                        item.b();
                    }
                    item.a(newPassword);

                    if (item.a()) {
                        item.a_3();
                    }
                    items.setElementAt(item, i++);
                }

                // Save items and password
                sessionPassword = newPassword;
                passwordHint = newHint;
                passwordCrc = crcCalculator.a(newPassword);
                savePasswordData();
                saveItems();

                // Display confirmation
                nextScreen = passwordChangedForm;
            }
        } else if ((d == passwordChangedForm) || (d == loginSuccessForm)) {
            // OK on either confirmation screen returns to the Global Password menu.
            nextScreen = globalPasswordList;

        } else if (d == loggedOutForm) {
            // OK on the automatic-logout notice goes to mainMenu.
            nextScreen = mainMenu;
        } else if (d == instructionsList) {
            if (c == backCommand) {
                nextScreen = mainMenu;
            } else if ((c != List.SELECT_COMMAND) && (c != selectCommand)) {
                return;
            } else {
                // The selected index is passed straight to showHelp, which relies on the
                // instructions list matching HELP_TITLES.
                int index = ((List) d).getSelectedIndex();
                showHelp(index);
                return;
            }
        } else if (d == helpForm) {
            if (c == backCommand) {
                nextScreen = instructionsList;
            } else {
                return;
            }
        } else if (((c == continueCommand) && (d == splashScreen)) ||
                    ((c == backCommand) && (d == mainMenu)))
        {
            /* Display the first-time setup, the list of stored items or the "empty" form */
            returnHome();
            return;
        } else if ((c == backCommand) || (c == menuCommand)) {
            nextScreen = mainMenu;
        } else if ((c == List.SELECT_COMMAND) || (c == selectCommand)) {
            // Dispatch goes by the trimmed label text, so these comparisons must match the strings
            // appended in run.
            int index = ((List) d).getSelectedIndex();
            String itemName = ((List) d).getString(index).trim();
            if (d == mainMenu) {
                if (itemName.equals("Global Password")) {
                    nextScreen = globalPasswordList;
                } else if (itemName.equals("My Items")) {
                    // Logged-in users go straight to My Items. Otherwise pendingAction 2 sends a
                    // successful login there, and Cancel returns to mainMenu.
                    if (sessionPassword.length() > 0) {
                        // User has already logged in
                        nextScreen = myItemsList;
                    } else {
                        // Prompt for password
                        pendingAction = 2;
                        returnScreen = mainMenu;
                        passwordField.setString("");
                        nextScreen = loginForm;
                    }
                } else if (itemName.equals("View My Items")) {
                    returnHome();
                    return;
                } else if (itemName.equals("Default Values")) {
                    // Set default values
                    for (int i = 0; i < e.b.length; i++) {
                        defaultFields[i].setString(defaultValues[i]);
                    }
                    if (sessionPassword.length() > 0) {
                        // User has already logged in
                        nextScreen = defaultValuesForm;
                    } else {
                        // Prompt for password
                        pendingAction = 4;
                        returnScreen = mainMenu;
                        passwordField.setString("");
                        nextScreen = loginForm;
                    }
                } else if (itemName.equals("Instructions")) {
                    nextScreen = instructionsList;
                } else if (itemName.equals("About")) {
                    nextScreen = aboutAlert;
                } else if (itemName.equals("Exit")) {
                    // Same exit sequence as exitCommand at the top of handleCommand.
                    destroyApp(false);
                    
            		configHashTable = new Hashtable();
            		configHashTable.put("appId", "YOUR_VSERV_APP_ID");
            		configHashTable.put("viewMandatory", "true");
            		new VservManager(this, configHashTable).showAtEnd();
                    return;
                } else if (itemName.equals("Settings")) {
                    // Selects the row whose millisecond value equals timeoutMillis. If no entry
                    // matches, the previous selection stays.
                    for (int i = 0; i < DURATION_MILLIS.length; i++) {
                        if (DURATION_MILLIS[i] == timeoutMillis) {
                            durationChoice.setSelectedIndex(i, true);
                        }
                    }
                    nextScreen = settingsForm;
                } else {
                    return;
                }
            } else if (d == globalPasswordList) {
                if (itemName.equals("Enter Password")) {
                    // Already logged in: an alert is shown and the login form is skipped.
                    if (sessionPassword.length() > 0) {
                        showAlert("Already Logged In", "You are currently logged in.");
                        return;
                    }

                    // Prompt user to log in
                    pendingAction = 3;
                    returnScreen = globalPasswordList;
                    passwordField.setString("");
                    nextScreen = loginForm;
                } else if (itemName.equals("Change Password")) {
                    // Change Password
                    currentPasswordField.setString("");
                    newPasswordField.setString("");
                    confirmNewPasswordField.setString("");
                    newHintField.setString("");
                    nextScreen = changePasswordForm;
                } else if (itemName.equals("Password Hint")) {
                    // The hint is shown without a login, so it is available when the password is
                    // forgotten.
                    showAlert("Password Hint", "Your password hint is: " + passwordHint);
                    return;
                } else {
                    return;
                }
            } else if (d == myItemsList) {
            	if (itemName.equals("New")) {
                    // New item
            		itemMode = 0;
                    resetItemFields();

                    nextScreen = itemNameForm;
                } else if (itemName.equals("Edit")) {
                    // Edit existing item
                    if (items.size() <= 0) {
                        showAlert("No Items", "Sorry, you do not have any items in your safe.");
                        return;
                    }

                    itemMode = 1;
                    showItemsWithIcon("Select Item", editIcon);
                    return;
                } else if (itemName.equals("Delete")) {
                    // Delete item
                    if (items.size() <= 0) {
                        showAlert("No Items", "Sorry, you do not have any items in your safe.");
                        return;
                    }

                    itemMode = 2;
                    showItemsWithIcon("Select Item", deleteIcon);
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (d == settingsForm) {
            if (c == backCommand) {
                nextScreen = mainMenu;
            } else if (c != saveCommand) {
                return;
            } else {
                // Save updated duration
                timeoutMillis = DURATION_MILLIS[durationChoice.getSelectedIndex()];
                saveTimeout();
                nextScreen = mainMenu;
            }
        } else {
            // Commands on any other screen are ignored.
            return;
        }

        // Reached only by branches that assigned nextScreen without returning.
        display.setCurrent(nextScreen);
    }

    /**
     * Orders items by name with an insertion sort. Each item goes before the first existing entry
     * whose name compares greater under String.compareTo, which is case-sensitive, so equal names
     * keep their order and "Zebra" sorts before "apple". For example, b, a, c gives [b], then [a,
     * b], then [a, b, c].
     */
    public final void saveItems() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(baos);

        // Make sure the items record is sorted
        Vector newItems = new Vector();
        for (int i = 0; i < items.size(); i++) {
            e item = (e) items.elementAt(i);

            if (i == 0) {
                newItems.addElement(item);
                continue;
            }

            boolean added = false;
            for (int x = 0; x < newItems.size(); x++) {
                // Alphabetically insert
                String left = ((e) newItems.elementAt(x)).a_2;
                String right = item.a_2;
                if (left.compareTo(right) > 0) {
                    newItems.insertElementAt(item, x);
                    added = true;
                    break;
                }
            }
            if (!added) {
                newItems.addElement(item);
            }
        }

        // Remember the newly ordered vector
        items = new Vector();
        for (int i = 0; i < newItems.size(); i++) {
            items.addElement(newItems.elementAt(i));
        }

        // Serialise each item, applying the session password when logged in
        Enumeration enumeration = items.elements();
        while (enumeration.hasMoreElements()) {
            e item = (e) enumeration.nextElement();

            if (sessionPassword.length() > 0) {
                item.a(sessionPassword);

                if (!item.b_2) {
                    item.b();
                } else {
                    item.a_3();
                }
            }

            byte[] buffer = item.a_4();
            try {
                data.writeInt(buffer.length);
                data.write(buffer, 0, buffer.length);
            } catch (IOException e) {
                System.out.println(e.toString());
                e.printStackTrace();
            }

            if (debug) {
            	System.out.println("Saving: " + item.toString());
            }
        }

        // An empty vector calls d.a_2("codesafe") instead of writing an empty buffer, so loadItems
        // then returns false at its presence check.
        if (items.size() > 0) {
            d.a(baos.toByteArray(), "codesafe");
        } else {
            d.a_2("codesafe");
        }

        System.gc();
    }

    /**
     * The CRC value and the hint are stored under separate record names; loadPasswordData checks
     * only that "pwdcrc" exists before reading both.
     */
    public final void savePasswordData() {
        d.a(passwordCrc, "pwdcrc");
        d.a(passwordHint, "pwdhint");
    }

    /**
     * Writes e.b.length strings in index order with writeUTF, and loadDefaults reads the same
     * count in the same order. A record holding fewer strings makes readUTF throw during loading,
     * so all defaults fall back to empty.
     */
    public final void saveDefaults() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(baos);

        for (int i = 0; i < e.b.length; i++) {
            try {
                data.writeUTF(defaultValues[i]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        d.a(baos.toByteArray(), "defaults");
    }

    /**
     * Mirrors the saveItems layout. Each pass reads a four-byte length and that many bytes, until
     * bytesRead reaches the buffer size. Example: records of 10 and 6 bytes make a 24-byte buffer;
     * bytesRead is 14 after the first pass and 24 after the second, ending the loop.
     */
    public final boolean loadItems() {
        if (!d.a_3("codesafe")) {
        	if (debug)
        		System.out.println("No CodeSafe records");
            // No record: items is left as it was, which in run is the empty vector created just
            // before.
            return false;
        }
        
        items = new Vector();

        byte[] buffer = d.a("codesafe");
        try {
            int size = buffer.length;
            int bytesRead = 0;
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(buffer));

            while (bytesRead < size) {
                int recordLength = data.readInt();
                bytesRead += 4;
                byte[] record = new byte[recordLength];
                bytesRead += data.read(record, 0, recordLength);

                e item = new e(crcCalculator);
                item.a(record);

                if (debug) {
                	System.out.println("Loading: " + item.toString());
                }
                
                items.addElement(item);
            }
        } catch (IOException e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Returns false, leaving passwordCrc at 0 and passwordHint empty, when "pwdcrc" is absent; run
     * then sets firstTime.
     */
    public final boolean loadPasswordData() {
        if (!d.a_3("pwdcrc")) {
        	if (debug)
        		System.out.println("Global Password not set");
            return false;
        }

        passwordCrc = d.a(d.a("pwdcrc"));
        passwordHint = d.a_4(d.a("pwdhint"));

        if (debug)
        	System.out.println(
        		"Global Password CRC: " + passwordCrc + " (" + passwordHint + ")");
        
        return true;
    }

    /**
     * Returns true only when the record exists and all e.b.length strings are read. On any failure
     * every entry is reset to "", so defaultValues never keeps a partial read.
     */
    public final boolean loadDefaults() {
        try {
            if (d.a_3("defaults")) {
                byte[] buffer = d.a("defaults");
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(buffer));
                for (int i = 0; i < e.b.length; i++) {
                    defaultValues[i] = data.readUTF();
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < e.b.length; i++) {
            defaultValues[i] = "";
        }

        if (debug)
        	System.out.println("Default values not found");
        
        return false;
    }

    /**
     * Leaves timeoutMillis at its constructor default when the record is missing or reading it
     * throws.
     */
    public final void loadTimeout() {
        try {
            if (d.a_3("timeout")) {
                timeoutMillis = d.a(d.a("timeout"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the value chosen on the Settings screen; loadTimeout reads it on the next start.
     */
    public final void saveTimeout() {
        try {
            d.a(timeoutMillis, "timeout");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The common "home" step used after the splash screen, Back on mainMenu, View My Items,
     * leaving an item and finishing password setup. In priority order it shows the setup wizard,
     * then the empty notice, then the item list.
     */
    public final void returnHome() {
        if (splashScreen != null) {
            // Ensure all resources used by the splash screen are freed.
            splashScreen.b();
            splashScreen = null;
            System.gc();
        }

        if (firstTime) {
            // First time use so display setup wizard...
            showFirstTimeSetup();
            return;
        } else if (items.size() <= 0) {
            // Display empty message
            display.setCurrent(emptyForm);
            return;
        }

        // Display main list of items
        showItemList();
    }

    /**
     * Builds a new read-only form on each call. When item.c is set it calls a(sessionPassword) and
     * b() first. Only fields for which item.a(j) is true appear, one "Label: value" line each. Any
     * exception is printed and the current screen stays.
     */
    public final void showItem(int index) {
        try {
            e item = (e) items.elementAt(index);

            if (item.c) {
                item.a(sessionPassword);
                item.b();
            }

            viewItemForm = new Form(item.a_2);
            viewItemForm.addCommand(backCommand);
            viewItemForm.setCommandListener(this);

            String viewText = "";
            for (int j = 0; j < e.b.length; j++) {
                if (item.a(j)) {
                    viewText += c.a(e.b[j] + ": " + item.a_2(j).trim(), 235) + "\n";
                }
            }
            viewItemForm.append(viewText);
            display.setCurrent(viewItemForm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds mySafeList on every call, and handleCommand compares against the current object.
     * codeIcon marks items with a() true while logged out, codeUnlockedIcon the same items while
     * logged in, and codeUnencryptedIcon items with a() false.
     */
    public final void showItemList() {
        mySafeList = new List("MySafe", Choice.IMPLICIT);
        mySafeList.addCommand(menuCommand);
        mySafeList.setCommandListener(this);
        Enumeration enumeration = items.elements();
        while (enumeration.hasMoreElements()) {
            e item = (e) enumeration.nextElement();

            if (sessionPassword.length() <= 0 && item.a()) {
                mySafeList.append(item.a_2, codeIcon);
            } else if (item.a()) {
                mySafeList.append(item.a_2, codeUnlockedIcon);
            } else {
                mySafeList.append(item.a_2, codeUnencryptedIcon);
            }
        }

        display.setCurrent(mySafeList);
    }

    /**
     * Builds a new picker listing item names in vector order, so the picked index is a valid items
     * index for the Edit and Delete paths.
     */
    public final void showItemsWithIcon(String title, Image icon) {
        itemActionList = new List(title, Choice.IMPLICIT);
        itemActionList.addCommand(backCommand);
        itemActionList.setCommandListener(this);
        Enumeration enumeration = items.elements();
        while (enumeration.hasMoreElements()) {
            e item = (e) enumeration.nextElement();
            itemActionList.append(item.a_2, icon);
        }
        display.setCurrent(itemActionList);
    }

    /**
     * Emptying the old form is needed because itemFields and secureChoice are reused, and LCDUI
     * throws IllegalStateException when appending an Item that another Form still owns.
     */
    public final void showItemForm(String title) {
        if (itemForm != null) {
            while (itemForm.size() > 0) {
                itemForm.delete(0);
            }
        }

        itemForm = new Form(title);
        itemForm.addCommand(saveCommand);
        itemForm.addCommand(backCommand);
        itemForm.setCommandListener(this);
        for (int i = 0; i < fieldsList.size(); i++) {
            if (fieldsList.isSelected(i)) {
                itemForm.append(itemFields[i]);
            }
        }
        itemForm.append(secureChoice);

        display.setCurrent(itemForm);
    }

    /**
     * Same detach-and-rebuild as the overload above, but each checked field is filled from
     * item.a_2(i). secureChoice is cleared, then checked when item.a() is true.
     */
    public final void showItemForm(String title, e item) {
        if (itemForm != null) {
            while (itemForm.size() > 0) {
                itemForm.delete(0);
            }
        }

        itemForm = new Form(title);
        itemForm.addCommand(saveCommand);
        itemForm.addCommand(backCommand);
        itemForm.setCommandListener(this);

        for (int i = 0; i < fieldsList.size(); i++) {
            if (fieldsList.isSelected(i)) {
                itemFields[i].setString(item.a_2(i));
                itemForm.append(itemFields[i]);
            }
        }

        secureChoice.setSelectedIndex(0, false);
        if (item.a()) {
            secureChoice.setSelectedIndex(0, true);
        }
        itemForm.append(secureChoice);

        display.setCurrent(itemForm);
    }

    /**
     * Presets rows 0, 3 and 8 of fieldsList and clears the rest; the loop is bounded by size(), so
     * a shorter list simply skips the missing rows. Each itemFields entry gets its default value
     * and the name field is emptied.
     */
    public final void resetItemFields() {
        for (int i = 0; i < fieldsList.size(); i++) {
            if ((i == 0) || (i == 3) || (i == 8)) {
                fieldsList.setSelectedIndex(i, true);
            } else {
                fieldsList.setSelectedIndex(i, false);
            }
        }

        for (int i = 0; i < e.b.length; i++) {
            itemFields[i].setString(defaultValues[i]);
        }

        itemNameField.setString("");
    }

    /**
     * Creates both wizard forms and the password fields fresh; handleCommand's first-time branch
     * compares against these same fields, and validateNewPassword reads their text.
     */
    public final void showFirstTimeSetup() {
        firstTimeForm = new Form("First Time");
        firstTimeForm.append(c.a("As this is the first time you have used MySafe you "
            + "must first specify a global password that will be used to secure "
            + "your safe.", 235));
        firstTimeForm.addCommand(continueCommand);
        firstTimeForm.addCommand(exitCommand);
        firstTimeForm.setCommandListener(this);

        setPasswordForm = new Form("Enter Password");
        setPasswordForm.append(c.a("Enter your password below and a password hint. If you "
            + "forget your password you can view your hint again to help you "
            + "remember it.\n", 235));
        setPasswordField = new TextField(
            "Password", "", 16, TextField.PASSWORD);
        confirmPasswordField = new TextField(
            "Confirm Password", "", 16, TextField.PASSWORD);
        setHintField = new TextField("Password Hint", "", 80, TextField.ANY);
        setPasswordForm.append(setPasswordField);
        setPasswordForm.append(confirmPasswordField);
        setPasswordForm.append(setHintField);
        setPasswordForm.addCommand(continueCommand);
        setPasswordForm.addCommand(exitCommand);
        setPasswordForm.setCommandListener(this);

        display.setCurrent(firstTimeForm);
    }

    /**
     * Checks run in order and stop at the first failure with an alert. Inputs are trimmed first,
     * so "  ab  " counts as 2 characters and fails the 4-character minimum. The hint test ignores
     * case, so the hint "my Abcd key" rejects the password "ABCD".
     */
    public final boolean validateNewPassword() {
        String newPassword = setPasswordField.getString().trim();
        String confirmPassword = confirmPasswordField.getString().trim();
        String passwordHint = setHintField.getString().trim();

        if (newPassword.length() < 4) {
            showAlert("Error", "Sorry, your password must be at least 4 characters long.");
            return false;
        }

        if (newPassword.length() > 16) {
            showAlert("Error", "Sorry, your password must be at most 16 characters long.");
            return false;
        }

        if (!newPassword.equals(confirmPassword)) {
            showAlert("Error", "Sorry, you must confirm your new password");
            return false;
        }

        if (passwordHint.length() <= 0) {
            showAlert("Error", "Sorry, you must specify a password hint.");
            return false;
        }

        if (passwordHint.toLowerCase().indexOf(newPassword.toLowerCase()) != -1) {
            showAlert("Error", "Sorry, your hint should not contain your password.");
            return false;
        }

        return true;
    }

    /**
     * Every message alert uses FOREVER, so it stays until dismissed and then returns to the screen
     * that was current.
     */
    public final void showAlert(String title, String message) {
        Alert alert = new Alert(title, c.a(message, 235), null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    /**
     * The current password is checked first; a mismatch clears only that field and shows
     * incorrectPasswordAlert. The remaining checks follow validateNewPassword, with the hint test
     * done before the confirmation test.
     */
    public final boolean validateChangePassword() {
        String currentPassword = currentPasswordField.getString().trim();
        String newPassword = newPasswordField.getString().trim();
        String confirmPassword = confirmNewPasswordField.getString().trim();
        String passwordHint = newHintField.getString().trim();

        int enteredCrc = crcCalculator.a(currentPassword);
        if ((passwordCrc != 0) && (enteredCrc != passwordCrc)) {
            display.setCurrent(incorrectPasswordAlert);
            currentPasswordField.setString("");
            return false;
        }

        if (newPassword.length() < 4) {
            showAlert("Error", "Sorry, your password must be at least 4 characters long.");
            return false;
        }

        if (newPassword.length() > 16) {
            showAlert("Error", "Sorry, your password must be at most 16 characters long.");
            return false;
        }

        if (passwordHint.length() <= 0) {
            showAlert("Error", "Sorry, you must specify a password hint.");
            return false;
        }

        if (!newPassword.equals(confirmPassword)) {
            showAlert("Error", "Sorry, you must confirm your new password");
            return false;
        }

        if (passwordHint.toLowerCase().indexOf(newPassword.toLowerCase()) != -1) {
            showAlert("Error", "Sorry, your hint should not contain your password.");
            return false;
        }

        return true;
    }

    /**
     * Writes the trimmed name back into the field, so callers later read it already trimmed.
     * Duplicates are found ignoring case: "Bank" is rejected when "bank" exists. The edit path
     * never calls this method.
     */
    public final boolean validateItemName() {
        itemNameField.setString(itemNameField.getString().trim());
        String itemName = itemNameField.getString().toLowerCase();

        if (itemName.length() <= 0) {
            showAlert("Error", "Sorry, you must include a name for your item.");
            return false;
        }

        // Make sure there is not already an item with the same name...
        Enumeration enumeration = items.elements();
        while (enumeration.hasMoreElements()) {
            e item = (e) enumeration.nextElement();

            if (item.a_2.toLowerCase().equals(itemName)) {
                showAlert("Error", "Sorry, you already have a item with that name");
                return false;
            }
        }

        return true;
    }

    /**
     * help must be a valid index into both HELP arrays; instructionsList supplies it.
     */
    public final void showHelp(int help) {
        helpForm = new Form(HELP_TITLES[help]);
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        helpForm.append(c.a(HELP_TEXTS[help], 235));
        display.setCurrent(helpForm);
    }

    /**
     * Switches to the logged-out notice only when a session was active, but calls sessionTimer.b()
     * either way.
     */
    public final void onLogout() {
        // Log-out
        if (sessionPassword.length() > 0) {
            sessionPassword = "";
            display.setCurrent(loggedOutForm);
        }

        sessionTimer.b();
    }

    /**
     * Sends the user back to the home screen chosen by returnHome.
     */
    public final void onSessionTimeout() {
        returnHome();
    }

    public void startMainApp() {
    }

    public void pauseMainApp() {
    }

    /**
     * Pause this <code>MIDlet</code>; only forwarded once the main
     * application has been started.
     */
    public void pauseApp() {
    		// Forwarded only after VservManager.startMainApp is set.
    		if (VservManager.startMainApp) {
    			pauseMainApp();
    		}
    }

    /**
     * Stops the session timer.
     *
     * @param unconditional unconditional flag indicating whether the destroy is unconditional
     */
    public void destroyMainApp(boolean unconditional) {
        // sessionTimer is created in run, so destroyApp can arrive before it exists; the null
        // check covers that case.
        if (sessionTimer != null) {
            sessionTimer.b();
        }
    }

    /**
     * Destroy this <code>MIDlet</code>
     * 
     * @param unconditional unconditional flag indicating whether the destroy is unconditional
     */
    public void destroyApp(boolean unconditional) {
    	destroyMainApp(unconditional);
    }
    
    
    /**
     * Sizes the arrays that run fills and sets the defaults before the thread starts. Thread.start
     * makes these writes visible to run.
     */
    public void constructorMainApp()
    {
    		itemFields = new TextField[e.b.length];
            defaultFields = new TextField[e.b.length];
            defaultValues = new String[e.b.length];
            // 5 * 60 * 1000 = 300000, which equals DURATION_MILLIS[2], so Settings shows "5 min"
            // until a saved value replaces it.
            timeoutMillis = (5 * 60) * 1000;
            selectedItem = null;
            sessionPassword = "";
            passwordHint = "";
            passwordCrc = 0;
            firstTime = false;
            debug = true;


            // Get the display
            display = Display.getDisplay(this);
            
            
            /*
             * Display a loading screen while the rest of the application is
             * set up on a separate thread.
             */
            loadingScreen = new b (
                "/loading.png", 38, 12, 0xffffff, 3);
            loadingScreen.a();
            display.setCurrent(loadingScreen);

            Thread thread = new Thread(this);
            thread.start();
    }

    /**
     * Start this <code>MIDlet</code>; shows the start advert on the first
     * start and forwards to the main application afterwards.
     */
	protected void startApp() {
    		// The first start builds the settings table and calls showAtStart;
    		// isStartInstanceRunning blocks repeat calls until VservManager.startMainApp becomes
    		// true.
    		if (VservManager.startMainApp) {
    			startMainApp();
    		} else {
    			
    			if (isStartInstanceRunning) {
    				return;
    			}
    			
    			isStartInstanceRunning = true;
        		configHashTable = new Hashtable();
        		configHashTable.put("appId", "YOUR_VSERV_APP_ID");
        		configHashTable.put("viewMandatory", "true");
        		new VservManager(this, configHashTable).showAtStart();
    		}
    }
}
