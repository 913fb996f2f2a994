/*
 * Stand-in for the switch board (a device that cannot be had here). It prints each post code it
 * receives, the way the board would switch that post: upper case = on, lower case = off.
 *
 *   java stubs/SwitchBoard.java wifi [port]    listens on 127.0.0.1 (port 8201 by default)
 *   java stubs/SwitchBoard.java serial <path>  reads the far end of a socat pseudo-terminal pair
 *
 * The start probe "0" and blank lines are ignored.
 */

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SwitchBoard {

	public static void main(String[] args) throws IOException {
		String mode = args.length > 0 ? args[0] : "wifi";
		if (mode.equals("serial") && args.length > 1) {
			System.out.println("Switch board stand-in reading " + args[1]);
			while (true) {
				try (InputStream in = new FileInputStream(args[1])) {
					read(in);
				}
			}
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8201;
		try (ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress())) {
			System.out.println("Switch board stand-in listening on 127.0.0.1:" + port);
			while (true) {
				// The program opens a new connection when its settings change: each is read on its own.
				Socket client = server.accept();
				new Thread(() -> {
					try (Socket socket = client) {
						read(socket.getInputStream());
					} catch (IOException e) {
						System.out.println("Connection lost: " + e.getMessage());
					}
				}).start();
			}
		}
	}

	/** Reads lines until the stream ends and prints each post code. */
	static void read(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0) {
			if (b == '\n') {
				handle(line.toString().trim());
				line.reset();
			} else if (b != '\r') {
				line.write(b);
			}
		}
	}

	static void handle(String code) {
		if (code.isEmpty() || code.equals("0")) return;
		if (!code.matches("[A-Za-z]{2}")) {
			System.out.println("Unknown code: " + code);
			return;
		}
		int first = Character.toUpperCase(code.charAt(0)) - 'A', second = Character.toUpperCase(code.charAt(1)) - 'A';
		// Componant.post_code: posts 1 to 25 are A + letter(post - 1), post n >= 26 is letter(n / 26) + letter(n % 26).
		int post = first == 0 ? second + 1 : first * 26 + second;
		System.out.println("Poste " + post + " : " + (Character.isUpperCase(code.charAt(0)) ? "ON" : "OFF") + " (" + code + ")");
		System.out.flush();
	}
}
