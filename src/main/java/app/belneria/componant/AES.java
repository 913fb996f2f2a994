package app.belneria.componant;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Chiffrement des valeurs de la base. Le même texte donne toujours le même chiffré, car DB compare
 * les valeurs chiffrées des clauses WHERE avec celles qui sont stockées.
 */
public class AES {

	private static final String SECRET = "BelneRia-Win-DB";

	private static SecretKeySpec key() throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(SECRET.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	public static String encrypt(String text) {
		if (text == null) return null;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key());
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return text;
		}
	}

	/** Une valeur qui n'est pas un chiffré (valeur par défaut d'une colonne) revient telle quelle. */
	public static String decrypt(String text) {
		if (text == null || text.isEmpty()) return text;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key());
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return text;
		}
	}
}
