/*
 * Connects to a host over TCP, then a background thread reads the stream byte by byte and cuts it
 * into messages that each end with CR LF CR LF. Each finished message, terminator included, goes
 * to the native receiveBytes together with the handle given to start. send writes text to the same
 * connection and adds the terminator when it is missing. The static instance is shared, so start
 * has to run before send: until then output is null, and the resulting exception is only printed.
 */
package io.prirevo.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class DebugClient {
    private static DebugClient instance; 

    private Socket socket;
    private InputStream input;
    private OutputStream output;

    private long jniObject;

    /**
     * Each construction replaces the shared instance, so i() returns the client built most
     * recently.
     */
    public DebugClient() {
        instance = this;
    }

    public static DebugClient i() {
        if (instance == null) {
            instance = new DebugClient();
        }

        return instance;
    }

    public void start(final long jniObject, String host, int port) {
        this.jniObject = jniObject;

        try
        {
            // Calling start again closes the earlier connection before it opens a new one.
            if (socket != null)
                closeSocket(socket);
            socket = new Socket(host, port);
            // The thread captures this socket so that it closes the connection it was started for,
            // even if start later replaces the field.
            final Socket sock = socket;
            input = socket.getInputStream();
            output = socket.getOutputStream();
            new Thread(){

                @Override
                public void run() {
                    byte[] end_of_message = {'\r', '\n', '\r', '\n'};
                    // This counts how many terminator bytes in a row have matched so far, from 0
                    // to 4.
                    int end_count = 0; 
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();

                    for (;;) {

                        int b;
                        try {
                            b = input.read();
                        } catch(Exception e) {
                            e.printStackTrace();
                            closeSocket(sock);
                            return;
                        }
                        // end of stream: the connection was closed
                        if (b == -1) {
                            closeSocket(sock);
                            return;
                        }
                        bo.write(b);
                        // On a mismatch the byte is rechecked as the possible start of a new
                        // terminator.
                        if (end_of_message[end_count] == b) {
                            end_count++;
                            if (end_count != end_of_message.length)
                                continue;

                            // The message keeps its four terminator bytes, so the input
                            // "ab\r\n\r\n" delivers 6 bytes.
                            byte[] data = bo.toByteArray();
                            bo = new ByteArrayOutputStream();
                            end_count = 0;

                            DebugClient.receiveBytes(jniObject, data);
                        }                           
                        else {
                            // Take "\r\n\r\r": the third byte brings the count to 3, the fourth
                            // fails against '\n', and because it equals '\r' the count restarts at
                            // 1 and not 0.
                            end_count = (end_of_message[0] == b) ? 1 : 0;
                        }
                    }
                }
            }.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void send(String s) {
        try
        {
            // getBytes uses the platform default charset.
            if (!s.endsWith("\r\n\r\n"))
                s = s + "\r\n\r\n";
            output.write(s.getBytes());
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void closeSocket(Socket s) {
        try {
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public native static void receiveBytes(long jniObject, byte[] data);
    
}
