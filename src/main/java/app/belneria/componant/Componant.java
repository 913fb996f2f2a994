/*
 * Gathers static helpers used across the application: JavaFX dialogs and a wait window, string
 * formatting (durations, two-letter codes, slugs, hex digests, dash grouping), a delayed-run
 * timer, licence key generation and checking, and locating a writable database folder. Licence and
 * serial checks decode their input with hash_ and compare the result with today's date or with a
 * stored key. checkSerialValid saves an accepted key under "gcactiv", and checkComputerDate stores
 * the last accepted clock time under "ladup", so a clock set back behind it is refused. The
 * constructor does nothing, and every method is static.
 */
package app.belneria.componant;

import app.belneria.Strings.Strings;
import app.belneria.graphics.Gestion;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.text.Normalizer;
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
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;


public class Componant
{

    public Componant() {
        
    }

    /**
     * Shows a modal confirmation with two custom buttons and blocks in showAndWait, so it must run
     * on the JavaFX application thread. Success runs when the first button was chosen and cancel
     * runs otherwise; either callback may be null.
     */
    public static void     confirm(String message, String ok, String no, Runnable success, Runnable cancel) {

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        ButtonType yes   = new ButtonType(ok);
        ButtonType noButton     = new ButtonType(no);

        confirm.setTitle("Avertissement");
        confirm.setHeaderText(message);
        confirm.getButtonTypes().setAll(yes, noButton);

        Optional<ButtonType> result = confirm.showAndWait();

        // Compares by identity with the ButtonType created above, so only that button counts as
        // acceptance.
        if(result.get() == yes ) {
            if(success != null) success.run();
        }
        else if(cancel != null) cancel.run();
    }

    public static boolean inArray(String[] values, String contained)
    {
        // Linear search using equals through the list view; a null contained matches a null
        // element.
        if(Arrays.asList(values).indexOf(contained) >= 0) return true;
        return false;
    }

    public static String MD5(String text) {
        try {
             // Hashes the bytes in the platform default charset. OR-ing each byte with 0x100 makes
             // toHexString give three digits and substring(1,3) keeps the low two, e.g. byte 0x0A
             // gives "10a" then "0a". The result is lowercase hex, or null if MD5 is unavailable.
             MessageDigest md = MessageDigest.getInstance("MD5"); byte[] array = md.digest(text.getBytes()); StringBuffer sb = new StringBuffer(); for (int i = 0; i < array.length; ++i) { sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3)); }
            return sb.toString();
         } catch (NoSuchAlgorithmException e) {
         }
        return null;
    }
    

    public static void     alert(String message, String ok) {

        Alert confirm = new Alert(Alert.AlertType.ERROR);

        // With ok null the error alert keeps its default button; otherwise a confirmation alert
        // whose only button is labelled ok replaces it. Both block until dismissed.
        if(ok != null)
        {
            confirm = new Alert(Alert.AlertType.CONFIRMATION);
            ButtonType yes   = new ButtonType(ok);
            confirm.getButtonTypes().setAll(yes);

        }

        confirm.setTitle("Avertissement");
        confirm.setHeaderText(message);
        confirm.showAndWait();
    }


    public static InputStream getThisPath(String path) {
        // Resolves path relative to the Gestion class's package, or from the classpath root when
        // it starts with "/", and returns null when the resource is not found.
        return Gestion.class.getResourceAsStream(path);
    }

    /**
     * Opens a small undecorated message window owned by parent and disables the parent's scene
     * root while it shows. Closing the returned stage re-enables the parent through the onHidden
     * handler, so callers must hide it when their work ends.
     */
    public static Stage    wait_action(Stage parent, String message) {

        final Stage frame = new Stage();
        HBox        root    = new HBox();
        Label       msg   = new Label(message);

        msg.setStyle("-fx-font-weight : bold;"+
                            "	-fx-font-size : 18;");
        msg.setPadding(new Insets(30, 0, 0, 90));

        root.getChildren().addAll(msg);

        frame.setScene(new Scene(root));
        // Runs here, on the JavaFX thread, before the frame can be closed and enable the parent.
        new Runnable(){
            public void run() {
                try {
                    // Any exception here, such as a parent without a scene, is swallowed so the
                    // wait window still opens.
                    parent.getScene().getRoot().setDisable(true);
                } catch (Exception e) {
                }
            }
        }.run();
        frame.setWidth(300);
        frame.setHeight(80);
        frame.centerOnScreen();
        frame.setResizable(false);
        frame.initStyle(StageStyle.UNDECORATED);
        frame.initOwner(parent);
        // re-enable the parent window once the wait frame is closed
        frame.setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                parent.getScene().getRoot().setDisable(false);
            }
        });
        frame.show();

        return frame;
    }

    /**
     * Mettre en forme une durer en h:m:s (00:00:00) ou avec unités (00h:00m:00s)
     * @param second le temps en seconde à  mettre en forme
     * @param mini pour ajouter les unités h, m et s
     * @return (String) la durer mise en forme
     */
    public static String tmDisplay(long second, boolean mini) { 
        String my_time = "";
        // Zero or negative input returns an empty string. Under a minute only the zero-padded
        // seconds are returned, with no unit even when mini is true, e.g. 7 gives "07".
        if(second > 0) 
        {
            long hours;
            long[] times = new long[3];
            if(second < 60) my_time += (second < 10 ? "0" : "")+second;
            else
            {
                // For 3725 seconds: hours 1, minutes (3725-3600)/60 = 2, seconds 3725-3600-120 =
                // 5, giving "1:02:05" or "1h:02m:05s". Hours are left out when zero and are never
                // padded, so 125 gives "02:05".
                hours = second / 3600;
                times[0] = hours; // hours
                times[1] = (second - hours * 3600) / 60; // minutes
                times[2] = second - (hours * 3600) - (times[1] * 60); // second
                my_time += (times[0] > 0 ? times[0]+(mini ? "h" : "")+":" : "");
                my_time += (times[1] > 0 ? (times[1] < 10 ? "0" : "")+times[1]+(mini ? "m" : "")+":" : "00:");
                my_time += (times[2] > 0 ? (times[2] < 10 ? "0" : "")+times[2] : "00");
                my_time += (mini ? "s" : "");
            }
        }
    
        return my_time;
    }

    public static String tmDisplay(long second) 
    {
        return tmDisplay(second, false);
    }

    /**
     * Maps a positive number to two letters taken from A–Z.
     */
    public static String post_code(int post) {
        String value = null;
        String[] alphab = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
        
        int alphaLen = alphab.length;
        int first = post/alphaLen;
        // Traces: post 1 gives first 0, second 0, "AA"; 25 gives "AY"; 26 gives first 1, second 0,
        // "BA"; 675 gives "ZZ". Post 0 or less, or 676 and above (first reaches 26), returns null.
        int second = (post >= alphaLen ? post - (first * alphaLen) : post-1);

        if(post > 0 && first<alphaLen && second >= 0) value = alphab[first]+""+alphab[second];

        return value;
    }


    /**
     * Runs runnable once on a fresh thread after delay milliseconds. The task cancels its timer
     * before starting that thread, so the 10000 ms period passed to schedule never repeats.
     * Exceptions from runnable are printed to stderr. Each call creates its own Timer.
     */
    public static void setTimeout(Runnable runnable, int delay){
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run () {
                timer.cancel();
                new Thread(()->{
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



    public static InputStream findThisPath(String path) {
        return Gestion.class.getResourceAsStream(path);
    }

    public static VBox   getLabelInput(String title) {
        return getLabelInput(title, null);
    }

    /**
     * Returns a VBox with the title label as child 0 and the styled field as child 1.
     */
    public static VBox getLabelInput(String title, String type) {

        VBox pane = new VBox();
        TextField input = new TextField();
        Label label = new Label(title);

        input.getStyleClass().add("input_style");
        input.setMinHeight(40);

        if(type != null) {
           switch (type) {
                // "number" strips every non-digit on each change, e.g. typing "12a3" leaves "123".
                // The setText inside the listener fires it again, but that pass sees only digits
                // and stops. Any other type adds nothing.
                case "number":
                    input.textProperty().addListener(new ChangeListener<String>() {
                        @Override
                        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                            if(!newValue.matches("\\d*")) {
                                input.setText(newValue.replaceAll("[^\\d]", ""));
                            }
                        }
                    });
                break;
            
                default: break;
            } 
        }

        pane.getChildren().addAll(label, input);
        VBox.setMargin(input, new Insets(0, 10, 0, 0));

        return pane;
    }


    /**
     * Matches any character that is neither a word character [A-Za-z0-9_] nor a hyphen.
     */
    private static final Pattern NONLATIN = Pattern.compile("[^\\w-]");
    private static final Pattern WHITESPACE = Pattern.compile("[\\s]");

    public static String toSlug(String input)
    {
    // Whitespace becomes hyphens first. NFD then splits accented letters into a base letter and a
    // combining mark, which NONLATIN removes, so "Café au lait" becomes "cafe-au-lait".
    String nowhitespace = WHITESPACE.matcher(input).replaceAll("-");
    String normalized = Normalizer.normalize(nowhitespace, Normalizer.Form.NFD);
    String slug = NONLATIN.matcher(normalized).replaceAll("");
    return slug.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Hex digest of the UTF-8 bytes with the named MessageDigest algorithm, such as "SHA-256".
     * Returns null when the name is unknown.
     */
    public static String hash(String text, String type) {

        String hashed = null;
        MessageDigest digest = null;


        try {
            digest = MessageDigest.getInstance(type);
        } catch (NoSuchAlgorithmException e) {
        }

        if(digest != null) {
            byte[] encodedhash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < encodedhash.length; i++) {
                String hex = Integer.toHexString(0xff & encodedhash[i]);
                // Pads single-digit bytes with a leading zero so every digest byte yields exactly
                // two hex characters.
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            hashed = hexString.toString();
        }

        return hashed;

    }

    /**
     * Returns the index of the first element equal to string, or -1 for a null array or no match.
     * Elements must be non-null because equals is called on them.
     */
    public static int findIndex(String string, String[] array) {
        if (array == null) return -1;
        final int len = array.length;
        for (int i = 0; i < len; i++) {
            if (array[i].equals(string)) return i;
        }
        return -1;
    }

    /**
     * Builds an array of the same component type through reflection, so primitive arrays work too.
     * It copies the first min(old,new) elements; extra slots keep default values, e.g. an int[3]
     * resized to 5 ends with two zeros.
     */
    public static Object resizeArray (Object oldArray, int newSize) {
        int oldSize = Array.getLength(oldArray);
        Class elementType = oldArray.getClass().getComponentType();
        Object newArray = Array.newInstance(
           elementType,newSize);
        
        int preserveLength = Math.min(oldSize,newSize);
            
        if (preserveLength > 0)
                System.arraycopy(oldArray,0,newArray,0,preserveLength);
        
        return newArray; 
        }

    /**
     * For positive days, returns "GC-" followed by two generateKey outputs: the last 4 or 5 digits
     * of the current epoch seconds reversed, then days zero-padded to two digits. Days of 0 or
     * less give "". Results differ between calls.
     */
    public static String generateLicenceId(int days) {

        String key = "";

        if(days > 0) {

            String tim = Integer.parseInt(System.currentTimeMillis() / 1000L+"")+"";
            int subLen = rand(4, 5);

            key = "GC-"+generateKey(reverseString(tim.substring(tim.length() - subLen)))+generateKey((days > 9 ? "" : "0")+days);
        } 

        return key;
    }

    public static  int rand(int min, int max) {
        // Inclusive range, e.g. rand(4,5) yields 4 or 5; expects min ≤ max.
        return min + (int)(Math.random() * ((max - min) + 1));
    }

    public static  String reverseString(String str)
    {
       String reverse = "";
 
       for (int i = str.length() - 1; i >= 0; i--) {
          reverse = reverse + str.charAt(i);
       }
       return reverse;
    }

    /**
     * For each digit of str, appends either the digit or the seed character at that digit's index,
     * and may follow it with a letter from sl. Non-digit characters make parseInt throw and are
     * skipped by the empty catch. Depending on toReverse, the text may get "1" appended and then
     * be reversed. The output is random, so the same input gives different keys.
     */
    public static  String generateKey(String str)
    {
        String data = "";
        String seed = (Math.random() * 10) % 2 == 1 ? "8NCFR3YE4ZA5SO7" : "9KM2IXTU6GQ0VL1";
        String mk = "";
        String sl = "WBDHJP";
        int toReverse = (int)(Math.random() * 10);        

        for(int i = 0; i<str.length(); i++) {

            int isSeed = (int)(Math.random() * 10) % 2;

            try {
                int digit = Integer.parseInt(str.substring(i, i+1));

                if(isSeed == 1) {
                    char c = seed.charAt(digit);
                    data += (Math.random() * 10) % 2 == 1 ? Character.toLowerCase(c) : c;
                }
                else {
                    data += digit;
                }

                digit = (int)(Math.random() * 10);
                
                if(digit % 2 == 1) data += sl.charAt(digit);
            }
            catch(Exception e) {}
        }

        return (toReverse % 2 == 1 ? new StringBuilder(data+"1").reverse().toString() : data);
    }

    public static String hash_(String action, String data) {

        // The position of a character in this table is what encode and decode work with.
        String[] library = {"j","h","4","u","l","m","v","a","2","k","7",
                            "d","b","r","o","p","q","8","y","e","i",
                            "w","s","0","1","c","9","g","5","3",
                            "f","t","x","z","6","n"};

        
        int libraryLen = library.length-1;
        String result = new StringBuilder().append(data).toString();
        String code = "";

        switch (action) {
            case "encode":
                // ads is the offset added to every digit. It is written first as library[ads] so
                // that decode can recover it.
                int ads = rand(0, 9);

                for(int i=0; i<result.length(); i++) {
                    // Each character of data must be a digit, or parseInt throws.
                    int digit = Integer.parseInt(new StringBuilder(result.charAt(i)+"").toString());
                    int idADS = digit+ads;                
                    idADS = (idADS > libraryLen ? idADS - libraryLen : idADS);
                    code += library[idADS];          
                }

                // Trace with offset 2: "15" becomes the entries at indexes 2, 3 and 7; decode
                // reads 2 from the first one, then yields 3-2=1 and 7-2=5.
                code = library[ads]+code;

            break;

            case "decode":
                // Hyphens and case are dropped so grouped or uppercase input decodes the same.
                // Characters not found in library are skipped; an unknown action returns "".
                result = result.replace("-", "");
                result = result.toLowerCase();
                int asd = findIndex(new StringBuilder(result.charAt(0)+"").toString(), library);
                if(asd >= 0) {

                    int ads_ = asd;

                    for(int i=1; i<result.length(); i++) {
                        int idEncrypt = findIndex(new StringBuilder(result.charAt(i)+"").toString(), library);
                        if(idEncrypt >= 0) {
                            int digit = idEncrypt-ads_;
                            code += digit; 
                        }         
                    }
                }
            break;
        }

        result = code;
        return result;
    }

    /**
     * Returns the day count encoded in a valid licence (1 to 12), otherwise 0.
     */
    public static int checkLicence(String licence, String dates) {

        int valid = 0;

        if(!licence.isEmpty()) {

            licence = hash_("decode", licence);

            if(!licence.isEmpty() && licence.length() == 15 && !dates.isEmpty()) {

                dates = hash_("decode", dates);

                if(!dates.isEmpty()) {

                    // The decoded dates value is divided by 1563 and cut to its first 7 digits,
                    // which the licence must carry.
                    long dateSource = Long.parseLong(dates) / 1563;
                    dates = new StringBuilder().append(dateSource).toString().substring(0, 7);
                    // A decoded licence has 15 digits: the 8 at positions 4–11 are the payload,
                    // and the other 7 (4 before, 3 after), reversed, must equal the 7-digit dates
                    // string.
                    String vl = licence.substring(4, 12);
                    String pass = licence.replace(vl, "");
                    pass = reverseString(pass);

                    if(dates.equals(pass)) {

                        vl = str_split(vl, 2);
                        String[] lcs = vl.split("-");

                        if(lcs.length == 4) {

                            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yy");

                            // The payload is split into pairs in the order yy, dd, MM, days and
                            // rebuilt as dd/MM/yy. It passes only when that equals today's local
                            // date, so a licence validates only on the day it encodes.
                            String lcdt = lcs[1]+"/"+lcs[2]+"/"+lcs[0];
                            String dateNow = LocalDateTime.now().format(formatter);

                            int days = Integer.parseInt(lcs[3]);

                            if(days >= 1 && days <= 12 && lcdt.equals(dateNow)) valid = days;
                        }
                    }
                }
            }
        }

        return valid;
    }

    public static String str_split(String data, int pos) {
        return str_split(data, pos, '-');
    }

    /**
     * Inserts "-" after every pos characters, e.g. ("12345678", 2) gives "12-34-56-78"; pos of 0
     * or less returns data unchanged.
     */
    public static String str_split(String data, int pos, char by) {

        String text = data;
        int len = 0;
        if(pos > 0) {

            text = "";

            for(int i=0; i<data.length(); i++) {

                text += (len == pos ? "-" : "")+data.charAt(i);
                len = (len == pos ? 1 : len+1);
            }

        }

        data = text;
        return data;
    }

    public static void copyText(String myString) {
    // Puts the text on the system clipboard through AWT; the null owner means no callback when the
    // content is replaced later.
    StringSelection stringSelection = new StringSelection(myString);
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    clipboard.setContents(stringSelection, null);
    }

    /**
     * Returns a folder path, not a file path, or null.
     */
    public static String getPathDB() {
        String pathDB = null;
        File oldPath =new File("./exe/belneria.db");
        File path =new File("../Win/exe");

        File base = new File(".");
        File test = null;
        

        // Proves the working directory is writable by creating and then deleting a temp file. If
        // that fails, it logs "STEP 1" and returns null.
        if (base.canWrite() && base.isDirectory()) {
            try {
            test = File.createTempFile("start", ".txt", base);
            } catch (Exception e) {
                e.printStackTrace();
                test = null;
            }
        }

        if (test == null) {
            try {
                Log.addLine("STEP 1: DB PATH FAILED");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        test.delete();

        // Uses ../Win/exe, creating it if missing, only when it is readable, writable and
        // executable. Otherwise it logs "STEP 2" and returns null.
        if((path.exists() || path.mkdirs()) && path.canWrite() && path.canExecute() && path.canRead()) pathDB = path.getAbsolutePath();

        // Once the new folder is usable, a database left at ./exe/belneria.db is moved there as
        // win.db.
        if(pathDB != null && oldPath.exists()) {
            File movePath =new File("../Win/exe/win.db");
            oldPath.renameTo(movePath);
        }

        if(pathDB == null) {
            try {
                Log.addLine("STEP 2: DB PATH FAILED");
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        }

        return pathDB;
    }

    public static String   getPathDbOrClose() {

        String pathDB = getPathDB();

        // An error dialog and System.exit replace a null or empty path, so any returned value is a
        // non-empty path.
        if(pathDB == null || pathDB.isEmpty())
        {
            JOptionPane.showMessageDialog(new JFrame(),"Veuillez executer en tant que administrateur", Strings.appName, JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        return pathDB;
    }

    /**
     * Reads the stored "gcactiv" key and checks keys against it; null or empty keys, or no stored
     * key, give false.
     */
    public static boolean checkSerial(String keys) {

        boolean valid = false;
        PreferencesApp settingData = new PreferencesApp();
        

        if(keys != null && !keys.isEmpty()) {
            String activKey = settingData.get("gcactiv", null);

            if(activKey != null ) valid = checkSerialValid(keys, activKey);
        }

        return valid;
    }

    /**
     * Keeps only ASCII digits, e.g. "AB-12-3C" gives "123".
     */
    public static String  getInts(String data) {

        String intst = "";

        for(int i=0; i<data.length(); i++) {

            if(Pattern.matches("[0-9]+", new StringBuilder(data.charAt(i)+"").toString())) {
                intst += data.charAt(i);
            }

        }

        return intst;
    }

    /**
     * Decodes activKey with hash_, drops its last digit and compares the rest with the digits of
     * keys. For example, decoded "4821" matches keys "48-2". On a match it stores activKey under
     * "gcactiv" and returns true.
     */
    public static boolean checkSerialValid(String keys, String activKey) {
        boolean valid = false;

        if(!keys.isEmpty() && !activKey.isEmpty()) {

            String data = hash_("decode", activKey);

            if(data != null && !data.isEmpty()) {

                keys = getInts(keys);

                if(keys.equals(data.substring(0, data.length()-1))) {
    
                    PreferencesApp settingData = new PreferencesApp();

                    settingData.update("gcactiv", activKey);
    
                    valid = true;
                }
            }
        }

        return valid;
    }

    public static long getComputerLastDate() {
        return getComputerLastDate(null);
    }

    /**
     * Reads "ladup" as a millisecond count and falls back to the fixed constant when it is absent.
     * A null settingData makes a new Options instance.
     */
    public static long getComputerLastDate(Options settingData) {
        if(settingData == null) settingData = new Options();
        String lastDate = settingData.get("ladup");
        lastDate = (lastDate != null ? lastDate : "1676525168588");
        return Long.parseLong(lastDate);
    }

    public static void updateComputerLastDate(long times) {
        updateComputerLastDate(times, null);
    }

    public static void updateComputerLastDate(long times, Options settingData) {
        if(settingData == null) settingData = new Options();
        settingData.update("ladup", times+"");
    }

    /**
     * Accepts the clock only when now is not earlier than the stored "ladup" time and is later
     * than the fixed constant. Each accepted call stores now, so the floor moves forward and a
     * clock set back fails until it passes that time again. A stored value of 0 or less counts as
     * now.
     */
    public static boolean checkComputerDate() {
        boolean status = false;
        Options settingData = new Options();
        long lastUpDate = getComputerLastDate(settingData);
        long nowDate = getCurrentTimes();
        if(lastUpDate<=0) lastUpDate = nowDate;
        long sldt = Long.parseLong("1676525168588");
        status = nowDate >= lastUpDate && nowDate > sldt;
        if(status) settingData.update("ladup", nowDate+"");
        return status;
    }

    public static long getCurrentTimes() {
        // Same value as System.currentTimeMillis; the Timestamp adds nothing else.
        Timestamp timestamp = new Timestamp(System.currentTimeMillis()); 
        long currentTimes = timestamp.getTime();
        return currentTimes;
    }
    
}
