/*
 * Builds MPEG-2 transport stream packets for one H.264 stream in memory and hands each access
 * unit's bytes to every open output. muxVideo puts a PAT packet, a PMT packet and the codec config
 * kept by open in front of key frames, wraps the access unit in one PES, and cuts it into 188-byte
 * packets through writePes and header. It then passes the result to output. open must come before
 * muxVideo; the recording and network outputs may be opened or closed at any time until
 * closeAndDestroy, after which open, muxVideo and both output openers throw with ERR_HALTED.
 * Continuity counters, one per PID, carry on across calls.
 */
package com.ralvaza.mobilevid;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/* MPEG-2 transport stream mux of one H.264 stream. Each access unit becomes one PES on the video
 * PID, written to the open outputs: a recording file, UDP datagrams and the callback. */
public class PGSCMux {
    /* Receives every chunk of transport stream the mux produces. */
    public interface MuxCallback {
        void muxOutput(byte[] data, int offset, int length);
    }

    /* errcode bit 1: the mux is halted, bit 2: network output failed, bit 4: recording output
     * failed. */
    public static class MuxException extends Exception {
        /**
         * A sum of the ERR_ bits: one output call can fail both outputs and report 6.
         */
        public final int errcode;

        public MuxException(String reason, int errcode) {
            super(reason);
            this.errcode = errcode;
        }
    }

    static final int ERR_HALTED = 1;
    static final int ERR_NETWORK = 2;
    static final int ERR_RECORDING = 4;

    private static final int TS_SIZE = 188;
    /**
     * output sends this many packets per datagram: 7 × 188 = 1316 bytes.
     */
    private static final int PACKETS_PER_DATAGRAM = 7;
    private static final int PID_PAT = 0;
    private static final int PID_PMT = 0x1000;
    private static final int PID_VIDEO = 0x100;
    private static final int STREAM_TYPE_H264 = 0x1B;
    // Access unit delimiter, which H.264 in a transport stream starts each access unit with.
    private static final byte[] AUD = {0, 0, 0, 1, 9, (byte) 0xF0};

    private final MuxCallback callback;
    private boolean open;
    private boolean destroyed;
    private byte[] codecConfig;
    /**
     * Next 4-bit continuity counter for each of the 0x2000 possible 13-bit PIDs, advanced by
     * header for every packet written.
     */
    private final int[] continuity = new int[0x2000];
    private FileOutputStream recording;
    private DatagramSocket netSocket;

    public PGSCMux(MuxCallback callback) throws MuxException {
        this.callback = callback;
    }

    /* Keeps the codec config (SPS/PPS) to send before each key frame and opens the mux. */
    public void open(int fps, int width, int height, byte[] codecConfig) throws MuxException {
        if (destroyed)
            throw new MuxException("Mux destroyed", ERR_HALTED);
        // Kept as a copy, so later changes to the caller's array don't alter what key frames
        // carry.
        this.codecConfig = codecConfig.clone();
        open = true;
    }

    public boolean isOpen() {
        return open;
    }

    /* Muxes one access unit of len bytes; a failed output is closed and reported by its bit. */
    public void muxVideo(long ptsMillis, byte[] data, int len, boolean isKey) throws MuxException {
        if (!open)
            throw new MuxException("Mux not open", ERR_HALTED);
        ByteArrayOutputStream ts = new ByteArrayOutputStream(len + 1024);
        // PTS runs on the 90 kHz MPEG clock: 1000 ms becomes 90000 ticks.
        long pts = ptsMillis * 90;
        int configLen = 0;
        if (isKey) {
            // PAT and PMT are repeated before every key frame, so a receiver that joins mid-stream
            // finds the video PID at the next key frame. Each section's third byte (13, 18) counts
            // the array bytes after the first three plus the four CRC bytes, so it must change
            // with the array.
            writeSection(ts, PID_PAT, new byte[] {
                    0x00, (byte) 0xB0, 13, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                    0x00, 0x01, (byte) (0xE0 | PID_PMT >> 8), (byte) PID_PMT});
            writeSection(ts, PID_PMT, new byte[] {
                    0x02, (byte) 0xB0, 18, 0x00, 0x01, (byte) 0xC1, 0x00, 0x00,
                    (byte) (0xE0 | PID_VIDEO >> 8), (byte) PID_VIDEO, (byte) 0xF0, 0x00,
                    STREAM_TYPE_H264, (byte) (0xE0 | PID_VIDEO >> 8), (byte) PID_VIDEO, (byte) 0xF0, 0x00});
            configLen = codecConfig.length;
        }
        // Elementary stream: the delimiter, then the codec config on key frames only, then the
        // first len bytes of data.
        int esLen = AUD.length + configLen + len;
        // 14 header bytes: start code prefix and stream id (4), length (2), two flag bytes, header
        // data length, and the 5-byte PTS.
        byte[] pes = new byte[14 + esLen];
        pes[2] = 1;
        pes[3] = (byte) 0xE0;
        int pesLen = 8 + esLen;
        // pesLen counts the bytes after the length field: a 2000-byte frame with 16 config bytes
        // gives esLen 2022 and pesLen 2030. Above 0xFFFF the field stays 0, which marks a video
        // PES of unbounded length.
        if (pesLen <= 0xFFFF) {
            pes[4] = (byte) (pesLen >> 8);
            pes[5] = (byte) pesLen;
        }
        pes[6] = (byte) 0x80;
        pes[7] = (byte) 0x80;  // PTS only
        pes[8] = 5;
        // The 33-bit PTS is split into 3, 15 and 15 bits, each followed by a marker bit of 1. For
        // pts 90000, bytes 9 to 13 are 0x21, 0x00, 0x05, 0xBF, 0x21.
        pes[9] = (byte) (0x21 | (pts >> 29) & 0x0E);
        pes[10] = (byte) (pts >> 22);
        pes[11] = (byte) ((pts >> 14) | 1);
        pes[12] = (byte) (pts >> 7);
        pes[13] = (byte) ((pts << 1) | 1);
        System.arraycopy(AUD, 0, pes, 14, AUD.length);
        if (configLen > 0)
            System.arraycopy(codecConfig, 0, pes, 14 + AUD.length, configLen);
        System.arraycopy(data, 0, pes, 14 + AUD.length + configLen, len);
        // The PTS is also the PCR, so the first packet's clock reference matches the frame's time
        // stamp.
        writePes(ts, pes, pts, isKey);
        // The whole frame's packets are built before any output sees them, so each output gets one
        // chunk per access unit.
        output(ts.toByteArray());
    }

    public void openRecordingOutput(MuxRecordingConfig config) throws MuxException {
        if (destroyed)
            throw new MuxException("Mux destroyed", ERR_HALTED);
        // Any earlier recording is closed first, so a second call switches files.
        closeRecordingOutput();
        try {
            recording = new FileOutputStream(config.filePath);
        } catch (IOException ex) {
            // A path that cannot be opened, such as a directory, ends here with ERR_RECORDING; the
            // mux itself stays usable.
            throw new MuxException("Cannot record to " + config.filePath + ": " + ex.getMessage(),
                    ERR_RECORDING);
        }
    }

    public void closeRecordingOutput() {
        if (recording != null) {
            try {
                recording.close();
            } catch (IOException ex) {
                // Closed anyway.
            }
            recording = null;
        }
    }

    public void openNetOutput(MuxNetworkConfig config) throws MuxException {
        if (destroyed)
            throw new MuxException("Mux destroyed", ERR_HALTED);
        closeNetOutput();
        try {
            netSocket = new DatagramSocket();
            // connect fixes the destination, so the packets in output need no address; an
            // out-of-range port throws IllegalArgumentException.
            netSocket.connect(InetAddress.getByName(config.host), config.port);
        } catch (IOException | IllegalArgumentException ex) {
            // Releases a socket made before connect failed.
            closeNetOutput();
            throw new MuxException("Cannot stream to " + config.host + ":" + config.port + ": "
                    + ex.getMessage(), ERR_NETWORK);
        }
    }

    public void closeNetOutput() {
        if (netSocket != null) {
            netSocket.close();
            netSocket = null;
        }
    }

    /* Closes the outputs; the mux cannot be used again. */
    public void closeAndDestroy() {
        closeRecordingOutput();
        closeNetOutput();
        // With open false muxVideo throws; destroyed stops open and the output openers.
        open = false;
        destroyed = true;
    }

    private void output(byte[] ts) throws MuxException {
        // Each output fails on its own: the failing one is closed and its bit set, the others
        // still get this chunk, and the exception is thrown only after the callback has run.
        int errcode = 0;
        String message = "";
        if (recording != null) {
            try {
                recording.write(ts);
            } catch (IOException ex) {
                closeRecordingOutput();
                errcode |= ERR_RECORDING;
                message += "Recording failed: " + ex.getMessage() + " ";
            }
        }
        if (netSocket != null) {
            try {
                int chunk = PACKETS_PER_DATAGRAM * TS_SIZE;
                // A 13-packet chunk of 2444 bytes goes out as datagrams of 1316 and 1128 bytes.
                for (int off = 0; off < ts.length; off += chunk)
                    netSocket.send(new DatagramPacket(ts, off, Math.min(chunk, ts.length - off)));
            } catch (IOException ex) {
                closeNetOutput();
                errcode |= ERR_NETWORK;
                message += "Network output failed: " + ex.getMessage();
            }
        }
        if (callback != null)
            callback.muxOutput(ts, 0, ts.length);
        if (errcode != 0)
            throw new MuxException(message.trim(), errcode);
    }

    /* One PSI section in one packet, with pointer field and CRC, stuffed with 0xFF. */
    private void writeSection(ByteArrayOutputStream ts, int pid, byte[] section) {
        byte[] packet = new byte[TS_SIZE];
        // Bytes after the CRC stay 0xFF as stuffing.
        Arrays.fill(packet, (byte) 0xFF);
        // Unit start is set because byte 4 holds the pointer field; 0 there means the section
        // starts at byte 5.
        header(packet, pid, true, false);
        packet[4] = 0;
        System.arraycopy(section, 0, packet, 5, section.length);
        int crc = crc32(section);
        for (int i = 0; i < 4; i++)
            packet[5 + section.length + i] = (byte) (crc >> (24 - 8 * i));
        ts.write(packet, 0, TS_SIZE);
    }

    /* Cuts the PES into packets; the first carries the PCR, the last is stuffed by its
     * adaptation field. */
    private void writePes(ByteArrayOutputStream ts, byte[] pes, long pcr, boolean isKey) {
        int pos = 0;
        boolean first = true;
        while (pos < pes.length) {
            byte[] packet = new byte[TS_SIZE];
            // 176 leaves room for an 8-byte adaptation field (length, flags, 6 PCR bytes) in the
            // first packet; the other packets carry 184 payload bytes.
            int room = first ? 176 : 184;
            int n = Math.min(room, pes.length - pos);
            // Adaptation field size with its length byte: PCR in the first packet, stuffing in the
            // last.
            int adaptation = first ? 184 - n : (n < 184 ? 184 - n : 0);
            // Examples: first packet with n 176 gives adaptation 8 and length byte 7; a last
            // packet with n 100 gives 84; with n 183 it gives 1, a lone zero length byte with no
            // flags.
            header(packet, PID_VIDEO, first, adaptation > 0);
            if (adaptation > 0) {
                packet[4] = (byte) (adaptation - 1);
                // With adaptation 1 the field is just its length byte, and byte 5 is payload.
                if (adaptation > 1)
                    packet[5] = 0;
                // In the first packet the PCR below overwrites bytes 6 to 11 of this stuffing.
                for (int i = 6; i < 4 + adaptation; i++)
                    packet[i] = (byte) 0xFF;
            }
            if (first) {
                packet[5] = (byte) (0x10 | (isKey ? 0x40 : 0));  // PCR, random access
                packet[6] = (byte) (pcr >> 25);
                packet[7] = (byte) (pcr >> 17);
                packet[8] = (byte) (pcr >> 9);
                packet[9] = (byte) (pcr >> 1);
                // 33-bit PCR base, then six reserved 1 bits and a 9-bit extension of 0 across
                // bytes 10 and 11.
                packet[10] = (byte) ((pcr << 7) | 0x7E);
                packet[11] = 0;
            }
            System.arraycopy(pes, pos, packet, 4 + adaptation, n);
            ts.write(packet, 0, TS_SIZE);
            pos += n;
            first = false;
        }
    }

    private void header(byte[] packet, int pid, boolean unitStart, boolean adaptation) {
        packet[0] = 0x47;
        // 0x40 is the unit start flag; the low 5 bits are the top of the 13-bit PID.
        packet[1] = (byte) ((unitStart ? 0x40 : 0) | pid >> 8);
        packet[2] = (byte) pid;
        // 0x30 means adaptation field and payload, 0x10 payload only.
        packet[3] = (byte) ((adaptation ? 0x30 : 0x10) | continuity[pid]);
        // Wraps from 15 to 0.
        continuity[pid] = (continuity[pid] + 1) & 0x0F;
    }

    /* CRC-32/MPEG-2 of PSI sections. */
    private static int crc32(byte[] data) {
        // Starts at all ones, works from the most significant bit and ends with no final
        // inversion.
        int crc = 0xFFFFFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++)
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }
}
