/*
 * Tests PGSCMux end to end by muxing a key frame and a later frame and checking the packet layout,
 * PAT, PMT, PES header, PTS and codec config placement. It also checks that the file, the callback
 * and the first UDP datagram hold the same bytes. A second test checks the errcode of a failed
 * recording open and of muxVideo after closeAndDestroy. The helpers pid and pts read fields back
 * out of raw packets.
 */
package com.ralvaza.mobilevid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PGSCMuxTest {
    /**
     * Passed to open as the codec config; the test expects these bytes right after the delimiter
     * in the key frame's PES.
     */
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1E, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void muxesAccessUnitsToCallbackFileAndNetwork() throws Exception {
        ByteArrayOutputStream fromCallback = new ByteArrayOutputStream();
        File file = folder.newFile("out.ts");
        // Bound to loopback on a free port; the 5-second timeout makes receive fail instead of
        // hanging.
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(5000);
            // The callback appends every chunk, giving the whole stream to compare with the file
            // and the datagram.
            PGSCMux mux = new PGSCMux(fromCallback::write);
            mux.open(30, 320, 240, SPS_PPS);
            mux.openRecordingOutput(new MuxRecordingConfig(file.getPath()));
            mux.openNetOutput(new MuxNetworkConfig("localhost", receiver.getLocalPort()));

            // 2000 bytes, so the key frame's PES spans many packets.
            byte[] idr = new byte[2000];
            idr[3] = 1;
            idr[4] = 0x65;
            mux.muxVideo(1000, idr, idr.length, true);
            mux.muxVideo(1033, new byte[] {0, 0, 0, 1, 0x41, 1, 2, 3}, 8, false);
            mux.closeAndDestroy();

            byte[] ts = fromCallback.toByteArray();
            assertEquals(0, ts.length % 188);
            for (int i = 0; i < ts.length; i += 188) {
                assertEquals(0x47, ts[i]);
            }
            // PAT, then PMT naming an H.264 stream on PID 0x100, then the key frame's PES.
            assertEquals(0, pid(ts, 0));
            assertEquals(0x1000, pid(ts, 188));
            assertEquals(0x1B, ts[188 + 5 + 12]);
            assertEquals(0x100, pid(ts, 376));
            // Payload starts after the 4-byte header, the adaptation length byte and the
            // adaptation field it counts.
            int pes = 376 + 5 + (ts[376 + 4] & 0xFF);
            assertArrayEquals(new byte[] {0, 0, 1, (byte) 0xE0}, Arrays.copyOfRange(ts, pes, pes + 4));
            // pes + 9 is the first PTS byte; 1000 ms must read back as 90000.
            assertEquals(1000 * 90, pts(ts, pes + 9));
            // The kept SPS/PPS lead the key frame, after the access unit delimiter.
            assertArrayEquals(SPS_PPS, Arrays.copyOfRange(ts, pes + 20, pes + 20 + SPS_PPS.length));

            assertArrayEquals(ts, Files.readAllBytes(file.toPath()));
            DatagramPacket datagram = new DatagramPacket(new byte[2048], 2048);
            receiver.receive(datagram);
            // The key frame alone is longer than 1316 bytes, so the first datagram is a full 7
            // packets.
            assertEquals(7 * 188, datagram.getLength());
            assertArrayEquals(Arrays.copyOf(ts, 7 * 188), Arrays.copyOf(datagram.getData(), 7 * 188));
        }
    }

    @Test
    public void failuresCarryTheirErrcode() throws Exception {
        PGSCMux mux = new PGSCMux(null);
        mux.open(30, 320, 240, SPS_PPS);
        File dir = folder.newFolder();
        // A directory cannot be opened as a file, so the open fails with ERR_RECORDING (4).
        PGSCMux.MuxException recording = assertThrows(PGSCMux.MuxException.class,
                () -> mux.openRecordingOutput(new MuxRecordingConfig(dir.getPath())));
        assertEquals(4, recording.errcode);

        mux.closeAndDestroy();
        // After closeAndDestroy the mux is not open, so muxVideo fails with ERR_HALTED (1).
        PGSCMux.MuxException halted = assertThrows(PGSCMux.MuxException.class,
                () -> mux.muxVideo(0, new byte[4], 4, true));
        assertEquals(1, halted.errcode);
    }

    private static int pid(byte[] ts, int packet) {
        // 13-bit PID from the low 5 bits of byte 1 and all of byte 2.
        return (ts[packet + 1] & 0x1F) << 8 | (ts[packet + 2] & 0xFF);
    }

    private static long pts(byte[] b, int i) {
        // Reassembles the 33-bit PTS, dropping the marker bits, the inverse of the encoding in
        // muxVideo.
        return (long) (b[i] & 0x0E) << 29 | (b[i + 1] & 0xFF) << 22 | (b[i + 2] & 0xFE) << 14
                | (b[i + 3] & 0xFF) << 7 | (b[i + 4] & 0xFF) >> 1;
    }
}
