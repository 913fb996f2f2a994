package app.belneria.componant;

import app.belneria.Strings.Strings;
import app.belneria.graphics.Gestion;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.Normalizer;
import java.text.Normalizer.Form;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * This class is an utility with usefull features for Belneria app
 *
 */
public class Componant {

    /**
     * @param message
     * @param okText
     * @param noText
     * @param success
     * @param cancel
     */
    public static void confirm(String message, String okText, String noText, Runnable success, Runnable cancel) {
        // Create the confirmation Alert
        Alert confirm = new Alert(AlertType.CONFIRMATION);

        // Create custom ButtonTypes
        ButtonType yes = new ButtonType(okText);
        ButtonType no = new ButtonType(noText);

        // Set dialog properties
        confirm.setTitle("Avertissement");
        confirm.setHeaderText(message);

        // Set the buttons for the dialog
        confirm.getButtonTypes().setAll(yes, no);

        // Wait for the user's response
        Optional<ButtonType> result = confirm.showAndWait();

        // Check the result and execute the appropriate runnable
        if (result.get() == yes) {
            if (success != null) {
                success.run();
            }
        } else {
            if (cancel != null) {
                cancel.run();
            }
        }
    }

    /**
     * This function allows to check if a values exists in a String array
     *
     * @param array
     * @param find
     * @return
     */
    public static boolean inArray(String[] array, String find) {
        if (Arrays.asList(array).indexOf(find) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * This function allows to hash the text with the MD5 algorithme
     * @param text
     * @return
     */
    public static String MD5(String text) {
        try {
            // Creating object of MessageDigest class
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Calculating hash value in the form of byte array
            byte[] array = md.digest(text.getBytes());
            // converting into hexadecimal format using StringBuffer class
            StringBuffer sb = new StringBuffer();
            // loop iterating at 16
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * @param message The default message of the alert
     * @param buttonText The button text of the alert
     */
    public static void alert(String message, String buttonText) {
        // Create the confirmation Alert
        Alert confirm = new Alert(AlertType.ERROR);

        if (buttonText != null) {
            confirm = new Alert(AlertType.CONFIRMATION);

            // Create custom ButtonTypes
            ButtonType yes = new ButtonType(buttonText);

            // Set the buttons for the dialog
            confirm.getButtonTypes().setAll(yes);
        }

        // Set dialog properties
        confirm.setTitle("Avertissement");
        confirm.setHeaderText(message);

        // Wait for the user's response
        confirm.showAndWait();

    }


    public static InputStream getThisPath(String file)
    {

        InputStream url = Gestion.class.getResourceAsStream(file);

        return url;
    }



    /**
     * This function allows to freeze the app while the waiting action is executed
     * @param parent The parent windows attached
     * @param text The text to display during interaction
     * @return Stage The frame of the current window
     */
    public static Stage wait_action(Stage parent, String text) {
        Stage frame_wait = new Stage();

        HBox content = new HBox();

        Label textW = new Label(text);
        textW.setStyle("-fx-font-weight : bold;"
                + "\t-fx-font-size : 18;");
        textW.setPadding(new Insets(30, 0, 0, 90));

        content.getChildren().addAll(textW);

        frame_wait.setScene(new Scene(content));


        // Runs here, on the JavaFX thread, before the frame can be closed and enable the parent.
        new Runnable() {

            @Override
            public void run() {
                try {

                    parent.getScene().getRoot().setDisable(true);

                } catch (Exception e) {

                }
            }

        }.run();

        frame_wait.setWidth(300);
        frame_wait.setHeight(80);
        frame_wait.centerOnScreen();
        frame_wait.setResizable(false);
        frame_wait.initStyle(StageStyle.UNDECORATED);
        frame_wait.initOwner(parent);

        // Re-enable the parent once the waiting frame is hidden
        frame_wait.setOnHidden(new EventHandler() {

            @Override
            public void handle(Event arg0) {

                new Runnable() {

                    @Override
                    public void run() {
                        try {

                            parent.getScene().getRoot().setDisable(false);

                        } catch (Exception e) {

                        }
                    }

                }.run();

            }

        });


        frame_wait.show();

        return frame_wait;
    }

    /**
     * This function allows to display a time in an easy displayable format
     * @param second The total of the time
     * @param unit To display the unit "h" - "m" - "s" (Hour - Minute - Second)
     * @return String the formatted time
     */
    public static String tmDisplay(long second, boolean unit) {
        String result = "";

        if (second > 0) {
            long[] parts = new long[3];
            // Below 60 seconds
            if (second < 60) {
                // String result
                result += ((second < 10) ? "0" : "") + second;
            } // Minutes and hours
            else {
                // Get hours
                parts[0] = second / 3600;
                // Get minutes
                parts[1] = (second - (parts[0] * 3600)) / 60;
                // Get seconds
                parts[2] = second - (parts[0] * 3600) - (parts[1] * 60);

                // String result
                result += (((parts[0] > 0) ? parts[0] + ((unit) ? "h" : "") + ":" : "") +

                        ((parts[1] > 0) ? ((parts[1] < 10) ? "0" : "") + parts[1] + ((unit) ? "m" : "") + ":" : "00:") +

                        ((parts[2] > 0) ? ((parts[2] < 10) ? "0" : "") + parts[2] : "00") + ((unit) ? "s" : ""));
            }
        }

        return result;
    }

    public static String tmDisplay(long second) {
        return tmDisplay(second, false);
    }

    /**
     * This function allows to make a alphabest code for a simple value
     *
     * @param pos
     * @return
     */
    public static String post_code(int pos) {
        // Init code
        String code = null;
        // Alphabet
        String[] alphab = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
                "T", "U", "V", "W", "X", "Y", "Z" };

        // Get alphabet length
        int length = alphab.length;
        // Get quotien division
        int quotient = pos / length;
        // Get remainder of division
        int remainder = pos - (pos >= length ? quotient * length : 1);

        // Build the code
        if (pos > 0 && quotient < 26 && remainder >= 0) {
            code = alphab[quotient] + alphab[remainder];
        }

        // Return the code
        return code;
    }

    /**
     * @param runnable This function execute the runnable of code after the timer has expired
     * @param delay
     */
    public static void setTimeout(Runnable runnable, int delay) {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                timer.cancel();

                new Thread(() -> {
                    try {
                        runnable.run();

                    } catch (Exception e) {
                        System.err.println(e);
                    }
                }).start();

            }
        };
        timer.schedule(task, delay, 10000);
    }

    public static InputStream findThisPath(String file)
    {

        InputStream url = Gestion.class.getResourceAsStream(file);


        return url;
    }

    /**
     * @param text
     * @return
     */
    public static VBox getLabelInput(String text) {
        return getLabelInput(text, null);
    }

    public static VBox getLabelInput(String text, String type) {
        VBox root = new VBox();

        // Build input
        TextField input = new TextField();
        // Build label
        Label title = new Label(text);


        input.getStyleClass().add("input_style");
        input.setMinHeight(40);

        if (type != null) {

            switch (type) {

                case "number":

                    input.textProperty().addListener(new ChangeListener<String>() {
                        @Override
                        public void changed(ObservableValue<? extends String> observable, String oldValue,
                                            String newValue) {
                            if (!newValue.matches("\\d*")) {
                                input.setText(newValue.replaceAll("[^\\d]", ""));
                            }
                        }
                    });

                    break;
            }
        }

        root.getChildren().addAll(title, input);
        VBox.setMargin(input, new Insets(0, 10, 0, 0));

        return root;
    }

    private static final Pattern NONLATIN = Pattern.compile("[^\\w-]");

    private static final Pattern WHITESPACE = Pattern.compile("[\\s]");

    /**
     * This function allows to build a valid SLUG for the input in the set with only alphanumeratics,
     *
     * @param input
     * @return
     */
    public static String toSlug(String input) {
        String nowhitespace = WHITESPACE.matcher(input).replaceAll("-");
        String normalized = Normalizer.normalize(nowhitespace, Form.NFD);
        String slug = NONLATIN.matcher(normalized).replaceAll("");
        return slug.toLowerCase(Locale.ENGLISH);
    }

    /**
     * This function allows to hash a string with the specific method
     *
     * @param text
     * @param type Must be: MD5, SHA1, SHA-256, ...
     * @return
     */
    public static String hash(String text, String type) {
        String result = null;

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(type);
        } catch (NoSuchAlgorithmException e1) {

        }

        if (digest != null) {
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuffer sb = new StringBuffer();
            // loop iterating at 16
            for (int i = 0; i < bytes.length; i++) {
                sb.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1, 3));
            }
            result = sb.toString();
            return result;
        }

        return result;
    }

    public static int findIndex(String target, String[] array) {

        if (array == null)
            return -1;

        int len = array.length;
        int i = 0;

        while (i < len) {
            if (array[i].equals(target)) {
                return i;
            } else {
                i += 1;
            }
        }

        return -1;
    }

    public static Object resizeArray(Object oldArray, int newSize) {
        int oldSize = java.lang.reflect.Array.getLength(oldArray);
        Class elementType = oldArray.getClass().getComponentType();
        Object newArray = java.lang.reflect.Array.newInstance(elementType, newSize);
        int preserveLength = Math.min(oldSize, newSize);
        if (preserveLength > 0)
            System.arraycopy(oldArray, 0, newArray, 0, preserveLength);
        return newArray;
    }


    public static String generateLicenceId(int number) {

        String result = "";
        if (number > 0) {

            String timeText = "" + Integer.parseInt(System.currentTimeMillis() / 1000L + "");

            int Min = 4;
            int Max = 5;

            // Keep the last 4 or 5 digits of the timestamp
            int length = Min + (int) (Math.random() * ((Max - Min) + 1));
            result = "GC-" + generateKey(reverseString(timeText.substring(timeText.length() - length)))
                    + generateKey(((number > 9) ? "" : "0") + number);

        }

        return result;

    }

    public static int rand(int min, int max) {
        return min + (int) (Math.random() * ((max - min) + 1));
    }

    public static String reverseString(String str) {
        String reverse = "";

        for (int i = str.length() - 1; i >= 0; i--) {
            reverse += str.charAt(i);
        }

        return reverse;
    }

    public static String generateKey(String input) {
        // Alphabetic
        String key = "";
        String a1 = (Math.random() * 10) % 2 == 1 ? "8NCFR3YE4ZA5SO7" : "9KM2IXTU6GQ0VL1";
        // Generated code
        String a3 = "";
        // Separator characters
        String a2 = "WBDHJP";
        int f1 = 0;
        // Decide whether the result gets reversed
        f1 = (int) (Math.random() * 10);

        int f2 = 0;
        for (int i = 0; i < input.length(); i++) {

            // Set or no letter instead of the digit
            f2 = (int) (Math.random() * 10) % 2;

            Integer n = -1;
            try {
                n = Integer.parseInt(input.substring(i, i + 1));

                if (f2 == 1) {
                    char t = a1.charAt(n);
                    a3 += ((Math.random() * 10) % 2 == 1) ? Character.toLowerCase(t) : t;
                } else {
                    a3 += n;
                }

                f2 = (int) (Math.random() * 10);
                if (f2 % 2 == 1) {
                    a3 += a2.charAt(f2);
                }

            } catch (Exception e) {

            }

        }

        return (f1 % 2 == 1) ? new StringBuilder(a3 + "1").reverse().toString() : a3;
    }

    /**
     * @param mode   Mode of function. 'encode' or 'decode'
     * @param input  Input value to encode or decode
     * @return Value depending the mode of function. Encoded or decoded
     */
    public static String hash_(String mode, String input) {

        // Alphabetic
        String[] chars = { "j", "h", "4", "u", "l", "m", "v", "a", "2", "k", "7", "d", "b", "r", "o", "p", "q", "8", "y",
                "e", "i", "w", "s", "0", "1", "c", "9", "g", "5", "3", "f", "t", "x", "z", "6", "n" };
        // Last index in alphabetic
        int maxIndex = chars.length - 1;
        // Set the value
        String value = input + "";
        // Init result value
        String result = "";

        switch (mode) {

            case "decode":

                // Remove dashes
                value = value.replace("-", "").toLowerCase();

                // Get first key
                int first = findIndex(value.charAt(0) + "", chars);
                int offset[] = new int[1];

                // Found first key offset
                if (first >= 0) {

                    offset[0] = first;

                    for (int i = 1; i < value.length(); i++) {

                        // Get index of char in alphabetic table
                        int index = findIndex(value.charAt(i) + "", chars);

                        if (index >= 0) {
                            result += (index - offset[0]) + "";
                        }

                    }

                }

                break;

            case "encode":

                // Random offset for encoding words
                int offset2 = rand(0, 9);

                for (int i = 0; i < value.length(); i++) {
                    // Set char at i position
                    int val = Integer.parseInt(value.charAt(i) + "");

                    // The N'th position of the word
                    int charIndex = val + offset2;
                    // Update charIndex position for index less max
                    charIndex = charIndex > maxIndex ? charIndex - maxIndex : charIndex;
                    // Add the char at computed position
                    result += chars[charIndex];

                }

                result = chars[offset2] + result;

                break;

        }

        // Return the result
        return result;
    }

    /**
     * This function allows to check if the licence key matches the id and was issued today
     *
     * @param licence The key of activation of the app
     * @param id      The separation key of is token of application
     * @return the licence delay, or 0 if invalid
     */
    public static int checkLicence(String licence, String id) {

        int result = 0;

        // Check if licence and id are valid
        if (!licence.isEmpty() && !(licence = hash_("decode", licence)).isEmpty() && licence.length() == 15 && !id.isEmpty()
                && !(id = hash_("decode", id)).isEmpty()) {

            // Computer MAX id
            long idNumber = Long.parseLong(id) / 1563L;

            // Keep the first 7 digits of id
            id = (idNumber + "").substring(0, 6 + 1);


            // Init useful check data
            final String valuePart = licence.substring(4, 12);

            String passPart = licence.replace(valuePart, "");

            passPart = reverseString(passPart);

            if (id.equals(passPart)) {

                String[] parts = str_split(valuePart, 2).split("-");

                // Check parts len
                if (parts.length == 4) {

                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yy");
                    String date = parts[1] + "/" + parts[2] + "/" + parts[0];
                    String dateNow = LocalDateTime.now().format(formatter);

                    // Let's compute days
                    int delay = Integer.parseInt(parts[3]);

                    if (delay >= 1 && delay <= 12) {

                        if (date.equals(dateNow)) {
                            result = delay;
                        }

                    }

                }

            }

        }


        // Return days
        return result;
    }

    /**
     * This function allows to insert a separator every lmt chars of a string
     *
     * @param txt The input string text value
     * @param lmt The number of chars between separators
     * @return The right formatted string of text
     */
    public static String str_split(String txt, int lmt) {
        return str_split(txt, lmt, '-');
    }

    public static String str_split(String txt, int lmt, char sp) {
        // String result
        String result = txt;
        int count = 0;

        if (lmt > 0) {

            result = "";

            for (int i = 0; i < txt.length(); i++) {
                // Compute
                result += ((count == lmt) ? String.valueOf(sp) : "") + txt.charAt(i);
                // Let's compute the limit
                count = (count == lmt) ? 1 : count + 1;
            }

        }

        return result;
    }

    /**
     * This function allows to copyToClipboard
     *
     * @param myString
     */
    public static void copyText(String myString) {
        StringSelection stringSelection = new StringSelection(myString);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, null);
    }

    public static String getPathDB() {

        String result = null;

        // Old database location
        File oldPath = new File("./exe/belneria.db");
        // Windows path
        File winPath = new File("../Win/exe");

        // PATH DB
        File base = new File(".");

        File testFile = null;

        // Try to open and write on current folder
        if (base.canWrite() && base.isDirectory()) {

            try {
                testFile = File.createTempFile("start", ".txt", base);
            } catch (Exception e) {
                // Can't write here
                e.printStackTrace();
                testFile = null;
            }

        }

        // Return NULL, current path not support file creation
        if (testFile == null) {
            try {
                Log.addLine("STEP 1: DB PATH FAILED");
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        } else {
            testFile.delete();
        }

        // Create winAppPath
        if (!winPath.exists()) {
            winPath.mkdirs();
        }

        if (winPath.canWrite() && winPath.canExecute() && winPath.canRead()) {

            result = winPath.getAbsolutePath();
        }



        if (result != null && oldPath.exists()) {

            File movePath = new File("../Win/exe/win.db");

            oldPath.renameTo(movePath);

        }
        // Show error if not get PATH
        if (result == null) {
            try {
                Log.addLine("STEP 2: DB PATH FAILED");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * This function allows to return path or close program with specific message;
     *
     * @return
     */
    public static String getPathDbOrClose() {

        String pathDB = getPathDB();
        // After failed of getDBpath, the progrqm must to be exist
        if (pathDB == null || pathDB.isEmpty()) {

            JOptionPane.showMessageDialog(new JFrame(), "Veuillez executer en tant que administrateur",
                    Strings.appName, JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        return pathDB;
    }

    /**
     * This function allows to the application serial is checked
     *
     * @param ipmac The IP MAC address of computer
     * @return boolean The boolean vlue corresponding to the answer
     */
    public static boolean checkSerial(String ipmac) {

        boolean valid = false;

        PreferencesApp settingData = new PreferencesApp();

        // Let's get IP MAC
        if (ipmac != null && !ipmac.isEmpty()) {

            // Get active key
            String activKey = settingData.get("gcactiv", null);

            if (activKey != null) {
                valid = checkSerialValid(ipmac, activKey);
            }

        }

        return valid;
    }

    /**
     * This function allows to get only integer values in the string
     *
     * @param txt
     * @return
     */
    public static String getInts(String txt) {
        // String result
        String integers = "";

        for (int i = 0; i < txt.length(); i++) {
            if (Pattern.matches("[0-9]+", txt.charAt(i) + "")) {
                integers += txt.charAt(i);
            }
        }

        return integers;
    }

    /**
     * This function allows to decide where the fingerprint with the activation
     * key
     *
     * @param ipmac Fingerprint of the computer
     * @param key   Key to activate the application
     * @return boolean Status of active
     */
    public static boolean checkSerialValid(String ipmac, String key) {

        boolean valid = false;

        // Check ipmac and key
        if (!ipmac.isEmpty() && !key.isEmpty()) {

            // Let's get the code
            String code = hash_("decode", key);

            if (code != null && !code.isEmpty()) {

                // Check code and code match
                if (getInts(ipmac).equals(code.substring(0, code.length() - 1))) {

                    System.out.print("VALID");

                    PreferencesApp settingData = new PreferencesApp();
                    // Set data for futures
                    settingData.update("gcactiv", key);

                    valid = true;

                }

            }

        }

        // return value
        return valid;
    }

    /**
     * This function allows to check if the last date on computue is lesss than the current
     */
    public static boolean checkComputerDate() {
        // init case status
        boolean status = false;
        // Init the computer preference
        PreferencesApp settingData = new PreferencesApp();

        // Get the las connexion time
        String lastUpdate = settingData.get("ladup", "1656815329957");
        // Check last update
        lastUpdate = (lastUpdate != null) ? lastUpdate : "1656815329957";

        // Init current of date
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        // Get long value of oldDate
        long oldDate = Long.parseLong(lastUpdate);
        // Get long value of nowDate
        long nowDate = timestamp.getTime();

        oldDate = (oldDate == 0) ? timestamp.getTime() : oldDate;

        // Compare date
        status = nowDate >= oldDate;

        // Set the new date value
        if (status) {

            settingData.update("ladup", nowDate + "");
        }

        return status;
    }

    public static long getCurrentTimes()
    {

        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        return timestamp.getTime();
    }

}
