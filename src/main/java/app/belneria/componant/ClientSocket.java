/*
 * Keeps one lazily opened TCP connection to a fixed host and port and writes text messages over
 * it. send calls isConnect first, which reuses the current socket unless its PrintStream reports
 * an error, and otherwise closes it and opens a new one. A null or empty host means no connection
 * is ever attempted. The class extends Thread but defines no run method, so every call runs on the
 * caller's thread.
 */
package app.belneria.componant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;

public class ClientSocket extends Thread{
 
    private Socket socket = null;
    private String ip = null;
    int port = 0;
    private BufferedReader input = null;
    private PrintStream out = null;
    
    public ClientSocket(String address, int i) {
    	System.out.println(address+":"+i);
    	ip = address;
    	port = i;
    }
    
    /**
     * Returns true only when a working stream exists after this call; a failed connect is printed
     * and returns false.
     */
    public boolean isConnect() {
    	boolean isConnect = false;
    	System.out.println(ip);
    	if(ip != null && !ip.isEmpty()) {
    		if(socket != null) {
        		try {
        			// Probes the link without writing to the peer: a write that failed since (the
        			// board went away) makes it open a new connection below.
        			isConnect = !out.checkError();
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
    		if(!isConnect) {
    			System.out.println("New");
    			if(socket != null) {
    				System.out.println("close old");
        			close();
        		}
    			try {
    				socket = new Socket(ip,port);
    				out = new PrintStream(socket.getOutputStream());
    				System.out.println("connect OK");
    				isConnect = true;
    			} catch (IOException e1) {
    				e1.printStackTrace();
    				System.out.println("Failed OK");
    			}
    		}
    	}
    	return isConnect;
    }
    
    public boolean send(String box) {
    	System.out.println("Start send");
    	if(isConnect() && out != null) {
    		boolean send = false;
    		try {
				out.println(box);
				// PrintStream does not throw on a failed write but sets its error flag, which the
				// next isConnect call reads before reusing the socket.
				out.println();
				send = true;
				System.out.println("done send");
			}catch (Exception e) {
				e.printStackTrace();
				System.out.println("Failed");
			}
    		return send;
    	}
    	System.out.println("Stop send");
    	return false;
    }
    
    /**
     * Clearing out and socket makes the next isConnect skip the error probe and open a fresh
     * connection.
     */
    public void close() {
    	try {
			socket.close();
			out = null;
    		socket = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

}
