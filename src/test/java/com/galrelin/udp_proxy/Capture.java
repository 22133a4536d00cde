/*
 * Records every UDP datagram sent over loopback to port 23333 into a temporary pcap file, using a
 * tcpdump child process, and answers whether one with a given destination and exact payload has
 * appeared. The constructor returns only once tcpdump is listening, so it must run before anything
 * is sent. forwarded polls by re-reading and parsing the whole file, and close stops tcpdump and
 * deletes the file.
 */
package com.galrelin.udp_proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** Watches datagrams to port 23333 on lo with tcpdump (as root), where the app's forwards go. */
final class Capture implements AutoCloseable {

    private final File file = File.createTempFile("capture", ".pcap");
    private final Process tcpdump;

    Capture() throws Exception {
        tcpdump = new ProcessBuilder("tcpdump", "-i", "lo", "-nn", "-U", "-w", "-", "udp dst port 23333")
                .redirectOutput(file).start();
        // Its first line on stderr says that it is listening.
        new BufferedReader(new InputStreamReader(tcpdump.getErrorStream())).readLine();
    }

    static void send(String payload) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] data = payload.getBytes();
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 23333));
        }
    }

    /** Whether a datagram holding just the payload went to address:23333 within the time. */
    boolean forwarded(String address, String payload, long millis) throws Exception {
        byte[] to = InetAddress.getByName(address).getAddress();
        byte[] start = payload.getBytes();
        long end = System.currentTimeMillis() + millis;
        do {
            // pcap: a 24-byte file header, then a 16-byte header before each Ethernet frame.
            ByteBuffer pcap = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // Headers are read little-endian, as a little-endian host writes them. A record whose
            // header or captured bytes are not yet wholly in the file ends this pass, and it is
            // read again on the next poll.
            for (int at = 24; at + 16 <= pcap.limit() && at + 16 + pcap.getInt(at + 8) <= pcap.limit(); at += 16 + pcap.getInt(at + 8)) {
                int ip = at + 16 + 14;
                // The low nibble of the first IP byte counts 4-byte words, so 0x45 places the UDP
                // header 20 bytes in.
                int udp = ip + (pcap.get(ip) & 15) * 4;
                byte[] dst = Arrays.copyOfRange(pcap.array(), ip + 16, ip + 20);
                byte[] data = Arrays.copyOfRange(pcap.array(), udp + 8, udp + 8 + start.length);
                // The UDP length includes its own 8-byte header, so a 5-byte payload such as fixed
                // gives 13. This rules out longer datagrams that merely start with the payload.
                int length = (pcap.get(udp + 4) & 255) << 8 | pcap.get(udp + 5) & 255;
                if (Arrays.equals(dst, to) && length == 8 + start.length && Arrays.equals(data, start)) {
                    return true;
                }
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Override
    public void close() {
        tcpdump.destroy();
        file.delete();
    }
}
