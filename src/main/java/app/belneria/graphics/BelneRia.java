/*
 * Starts the application. It warns when Componant.checkComputerDate fails and continues only if
 * Componant.getPathDbOrClose returns a path. With permission false, it derives a hardware address
 * from the network interfaces and launches ActivatedView instead of Interface when
 * Componant.checkSerial rejects that address. As initialized, permission is true, so this check is
 * skipped. Each JavaFX Application is launched on its own new thread.
 */
package app.belneria.graphics;

import app.belneria.Strings.Strings;
import app.belneria.componant.Componant;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import javafx.application.Application;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class BelneRia 
{
    static String IP_MAC;
    static boolean permission = true;
    public static void main( String[] args )
    {
        // The date warning does not stop startup; execution continues after the dialog.
        if(!Componant.checkComputerDate()){
            JOptionPane.showMessageDialog(new JFrame(), Strings.checkDate, Strings.appName, JOptionPane.ERROR_MESSAGE);
        }
        if( Componant.getPathDbOrClose() != null ){
            if(!permission){
                IP_MAC = getMacAddr();
                if(IP_MAC == null){
                    JOptionPane.showMessageDialog(
                            new JFrame(),
                            "Nous avons rencontré une erreur.\nVeuillez contacter le fournisseur ("+Strings.appDistNumber+").",
                            Strings.appName, JOptionPane.ERROR_MESSAGE
                    );
                    // Exits when no interface reports a usable hardware address.
                    System.exit(0);
                }
                // Dashes are removed, so the serial check sees only the hex digits.
                IP_MAC = IP_MAC.replace("-","");
                if(!Componant.checkSerial(IP_MAC)){
                    new Thread() {
                        @Override
                        public void run() {
                            Application.launch(ActivatedView.class);
                        }
                    }.start();
                    // Returning here keeps Interface from being launched as well.
                    return;
                }
            }
            new Thread() {
                @Override
                public void run() {
                    Application.launch(Interface.class);
                }
            }.start();
        }
    }
    /**
     * Returns the first interface, in enumeration order, with at least one IP address and a
     * non-empty hardware address, as uppercase hex pairs joined by dashes (bytes 0x0a, 0x1b give
     * "0A-1B"); returns null if none qualifies or on an exception.
     */
    public static String getMacAddr() {
        String macAddr = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            if(nis != null){
                while (nis.hasMoreElements()) {
                        NetworkInterface currentNI = nis.nextElement();
                        Enumeration<InetAddress> addresses = currentNI.getInetAddresses();
                        // The macAddr test stops the loop once an address is built; iterating the
                        // IP addresses only requires that the interface has one.
                        while (addresses.hasMoreElements() && macAddr == null) {
                            addresses.nextElement();
                            byte[] mac = currentNI.getHardwareAddress();
                            if (mac == null || mac.length <= 0)
                                continue;
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < mac.length; i++) {
                                sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
                            }
                            macAddr = sb.toString();
                        }
                }
                return macAddr;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return macAddr;
    }
}
