/*
 * Holds application-wide settings as public static, non-final fields: display name, image file
 * names, a phone number, two-number logo sizes, a flag, French clock warnings and a version label.
 */
package app.belneria.Strings;

public class Strings {
	public static String appName = "Switch Sab";
	public static String appLogo = "logo.png";
	public static String appIcon = "icon_switchsab.png";
	public static String appLogoBlack = "logo_black.png";
	public static String appDistNumber = "+229 00 00 00 00";
	
	public static int[] logo_size_launch = {250,50};
	public static int[] logo_size = {175,35};
	public static boolean isGC = false;
	
	public static String checkDate = "Nous vous recommandons de régler votre date et heure avant de continuer.";
	
	/**
	 * The ten-second delay exists only in this message text; nothing in this class counts it.
	 */
	public static String checkDateCloseAppTimer = "L'heure a été modifiée et le logiciel va se fermer dans 10 secondes afin de mettre à jours les données.";
	
	public static String version = "V1.23.01";

}
