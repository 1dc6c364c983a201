/*
 * Moves InvocationMessage objects over UDP. sendMessage serializes, optionally encrypts and sends
 * to a unicast address or the fixed multicast group; deSerializeInvocationMessage reverses this
 * and returns null on any failure. Receiving uses one socket per thread, kept in
 * receiveSocketHash, so openReceiveSocket can bind it before the thread starts and
 * receiveMessageBuffer later finds it through Thread.currentThread(). The system property
 * bribeNia.multicastInterface selects the interface for both sending and joining the group.
 */
package bribeNia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import bribeNia.main.InvocationMessage;
import bribeNia.main.lib.Invokable;

public class UdpUtils {

    public final static String MULTICAST_ADDRESS = "239.255.42.1";
    public final static int MULTICAST_PORT = 4446;
    /**
     * 65507 is the largest UDP payload over IPv4 (65535 minus the 8-byte UDP and 20-byte IP
     * headers), so any datagram fits the receive buffer.
     */
    private final static int MAX_DATAGRAM_SIZE = 65507;
    /**
     * Salt and IV together form a 28-byte header at the start of every encrypted datagram.
     */
    private final static int SALT_LENGTH = 16;
    private final static int IV_LENGTH = 12;
    /**
     * PBKDF2 runs this many rounds on every crypt call, for both encryption and decryption.
     */
    private final static int KEY_ITERATIONS = 65536;
    private static SecureRandom secureRandom = new SecureRandom();

    // contains the receiving threads as keys and the socket each of them receives on:
    private static HashMap<Thread, DatagramSocket> receiveSocketHash = new HashMap<Thread, DatagramSocket>();

    public static void sendMessage(InvocationMessage message, boolean encrypt, String password, int transportType, String unicastAddress, int port) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
        objectStream.writeObject(message);
        // Closing flushes the object stream so toByteArray holds the complete object.
        objectStream.close();

        byte[] buffer = byteStream.toByteArray();
        if (encrypt) {
            try {
                // Crypto errors are rewrapped as IOException so callers handle a single exception
                // type.
                buffer = crypt(Cipher.ENCRYPT_MODE, password, buffer);
            } catch (GeneralSecurityException ex) {
                throw new IOException(ex);
            }
        }

        // A fresh unbound socket for each send, closed in finally even when the send fails.
        MulticastSocket socket = new MulticastSocket();
        try {
            if (transportType == Invokable.UNICAST) {
                socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(unicastAddress), port));
            } else {
                NetworkInterface multicastInterface = getMulticastInterface();
                // Without the property the system's default interface is used.
                if (multicastInterface != null)
                    socket.setNetworkInterface(multicastInterface);
                socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(MULTICAST_ADDRESS), MULTICAST_PORT));
            }
        } finally {
            socket.close();
        }
    }

    // returns null if the buffer is not an invocation-message readable with the given password
    public static InvocationMessage deSerializeInvocationMessage(byte[] buffer, String password) {
        try {
            // A wrong password, altered bytes or a buffer shorter than the header make decryption
            // throw, and that becomes null, as does any object that is not an InvocationMessage.
            // With a null password an encrypted buffer fails to deserialize and also gives null,
            // which Invoker relies on.
            if (password != null)
                buffer = crypt(Cipher.DECRYPT_MODE, password, buffer);

            ObjectInputStream objectStream = new ObjectInputStream(new ByteArrayInputStream(buffer));
            return (InvocationMessage) objectStream.readObject();
        } catch (Exception ex) {
            return null;
        }
    }

    // blocks until a datagram arrives on the socket of the calling thread
    public static byte[] receiveMessageBuffer(int transportType, String unicastAddress, int port, boolean keepSocketOpen) throws IOException {
        // Opens the socket here on first use if openReceiveSocket was not called for this thread.
        DatagramSocket socket = getReceiveSocket(Thread.currentThread(), transportType, unicastAddress, port);
        DatagramPacket packet = new DatagramPacket(new byte[MAX_DATAGRAM_SIZE], MAX_DATAGRAM_SIZE);
        try {
            socket.receive(packet);
        } finally {
            // With keepSocketOpen false the socket is closed and unmapped even when receive
            // throws, so the next call opens a new one.
            if (!keepSocketOpen)
                closeReceiveSocket(Thread.currentThread());
        }
        // Copies only the received bytes, so the returned array's length equals the datagram's.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    // opens the socket of a receiving thread before it starts, so that no datagram sent from now on is missed
    public static void openReceiveSocket(Thread receivingThread, int transportType, String unicastAddress, int port) {
        try {
            // Errors are printed, not thrown; the thread's first receive then tries again to open
            // the socket.
            getReceiveSocket(receivingThread, transportType, unicastAddress, port);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private static synchronized DatagramSocket getReceiveSocket(Thread receivingThread, int transportType, String unicastAddress, int port) throws IOException {
        DatagramSocket socket = receiveSocketHash.get(receivingThread);
        // A thread already in the map keeps its first socket, even if later calls pass another
        // transport type or address.
        if (socket == null) {
            if (transportType == Invokable.UNICAST) {
                socket = new DatagramSocket(new InetSocketAddress(unicastAddress, port));
            } else {
                MulticastSocket multicastSocket = new MulticastSocket(MULTICAST_PORT);
                // A null interface from getMulticastInterface leaves the choice of interface to
                // the system.
                multicastSocket.joinGroup(new InetSocketAddress(InetAddress.getByName(MULTICAST_ADDRESS), MULTICAST_PORT), getMulticastInterface());
                socket = multicastSocket;
            }
            receiveSocketHash.put(receivingThread, socket);
        }
        return socket;
    }

    private static synchronized void closeReceiveSocket(Thread receivingThread) {
        // Expects an entry for the thread; its only caller, receiveMessageBuffer, has stored one
        // through getReceiveSocket.
        receiveSocketHash.remove(receivingThread).close();
    }

    // the interface named by the system property bribeNia.multicastInterface, or null for the system's default
    private static NetworkInterface getMulticastInterface() throws SocketException {
        String interfaceName = System.getProperty("bribeNia.multicastInterface");
        if (interfaceName == null)
            return null;

        NetworkInterface multicastInterface = NetworkInterface.getByName(interfaceName);
        // An unknown name raises an error instead of falling back to the default interface.
        if (multicastInterface == null)
            throw new SocketException("No network interface named " + interfaceName);
        return multicastInterface;
    }

    // AES-GCM with a random IV and a key made from the password and a random salt by PBKDF2; the salt and the IV go before the cipher text
    private static byte[] crypt(int mode, String password, byte[] buffer) throws GeneralSecurityException {
        // On encryption the 28 header bytes are random; on decryption they are read from the
        // buffer's start, so the same password and the stored salt rebuild the key.
        byte[] saltAndIv = new byte[SALT_LENGTH + IV_LENGTH];
        if (mode == Cipher.ENCRYPT_MODE)
            secureRandom.nextBytes(saltAndIv);
        else
            System.arraycopy(buffer, 0, saltAndIv, 0, saltAndIv.length);

        // A 256-bit key from a new salt per message, hence a new key each time and different bytes
        // for the same message.
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), Arrays.copyOf(saltAndIv, SALT_LENGTH), KEY_ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is the 12 bytes after the salt in saltAndIv; the 128-bit tag makes the cipher
        // text 16 bytes longer than the plain text.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, saltAndIv, SALT_LENGTH, IV_LENGTH));
        // Decrypts everything after the 28-byte header; GCM checks the tag and throws on a wrong
        // key or changed bytes.
        if (mode == Cipher.DECRYPT_MODE)
            return cipher.doFinal(buffer, saltAndIv.length, buffer.length - saltAndIv.length);

        byte[] cipherText = cipher.doFinal(buffer);
        // Output layout is salt, IV, then cipher text with tag; e.g. a 300-byte message gives 28 +
        // 316 = 344 bytes.
        byte[] result = Arrays.copyOf(saltAndIv, saltAndIv.length + cipherText.length);
        System.arraycopy(cipherText, 0, result, saltAndIv.length, cipherText.length);
        return result;
    }
}
