/*
 * Holds the application's shared constants as public static fields: resource file names for the
 * logo and icons, launch and normal logo sizes, a flag, a version label and the French messages
 * shown about the system date and time. Other classes read these fields directly. None of them is
 * final, so any class can reassign one at runtime.
 */
package app.belneria.Strings;

public class Strings {
    
    public static String         appName             = "Switch Sab";
    public static String         appLogo             = "logo.png";
    public static String         appIcon             = "icon_switchsab.png";
    public static String         appLogoBlack        = "logo_black.png";
    public static String         appDistNumber       = "+229 00 00 00 00 00";
    
    /**
     * Two-element int arrays that callers index, so both entries must stay in place.
     */
    public static int[]          logo_size_launch    = {250, 50};
    public static int[]          logo_size           = {175, 35};
    
    public static boolean        isGC                = false;
    
    public static String         checkDate           = "Nous vous recommandons de régler votre date et heure avant de continuer.";
    public static String         checkDateCloseAppTimer           = "L'heure a été modifiée et le logiciel va se fermer dans 10 secondes afin de mettre à jours les données.";
    public static String         version             = "V1.26.0";
    public static String         solvDate            = "Nous avons rencontré un problème avec la date ou l'heure."
                                                     + " \n" 
                                                     + "Veuillez vérifier et confirmer si la date et l'heure ci-dessous"
                                                     + "\n" 
                                                     + "correspondent à celles de votre ordinateur: ";
    
}
