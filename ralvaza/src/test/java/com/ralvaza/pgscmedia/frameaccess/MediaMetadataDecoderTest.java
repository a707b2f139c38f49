/*
 * Checks MediaMetadataDecoder and DecodedMetadataItem against hand-built KLV packets written as
 * hex. decode() returns a map keyed by item ID and fills a cache that getItem, getCurrentItems and
 * clear act on. The static decodeKLV returns a collection, which can hold several items with the
 * same ID. Packets that fail their checksum or are cut short yield nothing.
 */
package com.ralvaza.pgscmedia.frameaccess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvaza.pgscmedia.frameaccess.DecodedMetadataItem.MetadataItemIDs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class MediaMetadataDecoderTest {
	/* ST 0601 packet: time stamp, mission id, heading, pitch, frame centre, corner 1 offsets,
	 * security set (classification, coding method, country, version), LS version, and a VMTI set
	 * with two target packs; checksum last. */
	private static final byte[] PACKET = hex(
			"060E2B34020B01010E01030101000000" + "59"
			+ "020800060A24181E4000" + "03094D495353494F4E3031" + "050271C2" + "0602FD3D"
			+ "17041F000000" + "1804D0000000" + "1A024000" + "1B02C000"
			+ "3011" + "010101" + "020107" + "03052F2F555341" + "16020009" + "41010B"
			+ "4A0C030102650703010A0B02020C" + "01024FC1");
	/* Heading alone, 0x8000. */
	private static final byte[] HEADING_PACKET = hex(
			"060E2B34020B01010E01030101000000" + "08" + "05028000" + "010252D6");

	@BeforeClass
	public static void loadLibrary() {
		// Loaded once before all tests, as KlvDump also does before decoding.
		System.loadLibrary("pgscmedia");
	}

	@Test
	public void decodesItemsOfAPacket() {
		Map<MetadataItemIDs, DecodedMetadataItem> items = new MediaMetadataDecoder().decode(new KLVData(PACKET));

		assertEquals(1700000000000000L, value(items, MetadataItemIDs.METADATA_ITEMID_UNIX_TIME_STAMP));
		assertEquals("MISSION01", value(items, MetadataItemIDs.METADATA_ITEMID_MISSION_ID));
		// Heading maps 0..65535 onto 0..360 degrees, so 0x71C2 (29122) gives about 159.97. Pitch
		// is a signed value scaled by 40/65534, so -707 gives about -0.43.
		assertEquals(0x71C2 * 360.0 / 65535, (Double) value(items, MetadataItemIDs.METADATA_ITEMID_PLATFORM_HEADING_ANGLE), 1e-9);
		assertEquals(-707 * 40.0 / 65534, (Double) value(items, MetadataItemIDs.METADATA_ITEMID_PLATFORM_PITCH_ANGLE), 1e-9);
		// Corner 1 is the frame centre plus its offset.
		double centreLat = (Double) value(items, MetadataItemIDs.METADATA_ITEMID_FRAME_CENTER_LATITUDE);
		assertEquals(0x1F000000 * 180.0 / 4294967294.0, centreLat, 1e-9);
		// Corner offsets scale by 0.15/65534 degrees, so 0x4000 (16384) puts corner 1 about 0.0375
		// degrees north of the centre and, per the next check, the same distance west.
		assertEquals(centreLat + 0x4000 * 0.15 / 65534, (Double) value(items, MetadataItemIDs.METADATA_ITEMID_CORNER_LATITUDE_POINT_1), 1e-9);
		double centreLon = (Double) value(items, MetadataItemIDs.METADATA_ITEMID_FRAME_CENTER_LONGITUDE);
		assertEquals(centreLon - 0x4000 * 0.15 / 65534, (Double) value(items, MetadataItemIDs.METADATA_ITEMID_CORNER_LONGITUDE_POINT_1), 1e-9);
		// Fields of the nested security set come back as top-level items beside the packet's own.
		assertEquals(1, value(items, MetadataItemIDs.METADATA_ITEMID_SECURITY_CLASSIFICATION));
		assertEquals("//USA", value(items, MetadataItemIDs.METADATA_ITEMID_CLASSIFYING_COUNTRY));
		assertEquals(9, value(items, MetadataItemIDs.METADATA_ITEMID_MISB0102VERSION));
		assertEquals(11, value(items, MetadataItemIDs.METADATA_ITEMID_UASLDS_VERSION_NUMBER));
		// Without structured decoding, the VMTI set is one item that holds its raw value bytes,
		// and no target-set item appears.
		assertArrayEquals(hex("030102650703010A0B02020C"), (byte[]) value(items, MetadataItemIDs.METADATA_ITEMID_VMTI_LOCAL_DATASET));
		assertFalse(items.containsKey(MetadataItemIDs.METADATA_ITEMID_VMTI_TARGET_SET));
	}

	@Test
	public void cacheKeepsFirstItemAndClearDeactivatesIt() {
		MediaMetadataDecoder decoder = new MediaMetadataDecoder();
		decoder.decode(new KLVData(PACKET));
		Map<MetadataItemIDs, DecodedMetadataItem> second = decoder.decode(new KLVData(HEADING_PACKET));

		assertEquals(0x8000 * 360.0 / 65535, (Double) value(second, MetadataItemIDs.METADATA_ITEMID_PLATFORM_HEADING_ANGLE), 1e-9);
		// The second packet returned its new heading, yet getItem still gives the first packet's
		// value: the cache keeps the first item it saw for an ID, and the next check shows it
		// keeps items that a later packet lacks.
		DecodedMetadataItem cached = decoder.getItem(MetadataItemIDs.METADATA_ITEMID_PLATFORM_HEADING_ANGLE);
		assertEquals(0x71C2 * 360.0 / 65535, (Double) cached.getValue(), 1e-9);
		assertTrue(decoder.getCurrentItems().containsKey(MetadataItemIDs.METADATA_ITEMID_MISSION_ID));

		// After clear(), both the cached item and the one decode() returned for the same ID are
		// invalid, and the cache is empty.
		decoder.clear();
		assertFalse(cached.isValid());
		assertThrows(IllegalStateException.class, cached::getValue);
		// The newer item that decode() returned for a cached ID is deactivated too.
		assertFalse(second.get(MetadataItemIDs.METADATA_ITEMID_PLATFORM_HEADING_ANGLE).isValid());
		assertNull(decoder.getItem(MetadataItemIDs.METADATA_ITEMID_PLATFORM_HEADING_ANGLE));
	}

	@Test
	public void structuredDecodeGivesOneItemPerVmtiTarget() {
		// Without the flag, decodeKLV gives no target-set items; with true it gives one per target
		// pack, in pack order.
		assertEquals(0, targets(MediaMetadataDecoder.decodeKLV(new KLVData(PACKET))).size());
		List<byte[]> targets = targets(MediaMetadataDecoder.decodeKLV(new KLVData(PACKET), true));
		assertEquals(2, targets.size());
		assertArrayEquals(hex("010A0B"), targets.get(0));
		assertArrayEquals(hex("020C"), targets.get(1));

		MediaMetadataDecoder decoder = new MediaMetadataDecoder();
		decoder.setStructuredItemDecodeEnabled(true);
		// A map keyed by ID can hold only one target-set item, so only its presence is checked
		// here; the per-target list needs decodeKLV's collection.
		Map<MetadataItemIDs, DecodedMetadataItem> items = decoder.decode(new KLVData(PACKET));
		assertTrue(items.containsKey(MetadataItemIDs.METADATA_ITEMID_VMTI_TARGET_SET));
		assertTrue(items.containsKey(MetadataItemIDs.METADATA_ITEMID_VMTI_LOCAL_DATASET));
	}

	@Test
	public void badPacketsGiveNoItems() {
		byte[] badChecksum = PACKET.clone();
		// Incrementing the last byte changes the trailing checksum, so the whole packet must be
		// rejected.
		badChecksum[badChecksum.length - 1]++;
		assertTrue(MediaMetadataDecoder.decodeKLV(new KLVData(badChecksum)).isEmpty());
		byte[] cutShort = Arrays.copyOf(PACKET, PACKET.length - 3);
		assertTrue(MediaMetadataDecoder.decodeKLV(new KLVData(cutShort)).isEmpty());
		// A good packet after a bad one still decodes.
		byte[] both = Arrays.copyOf(badChecksum, badChecksum.length + HEADING_PACKET.length);
		System.arraycopy(HEADING_PACKET, 0, both, badChecksum.length, HEADING_PACKET.length);
		// The bad packet yields nothing on its own, so both items come from the heading packet
		// after it: a rejected packet does not stop the decoding of the bytes that follow.
		assertEquals(2, MediaMetadataDecoder.decodeKLV(new KLVData(both)).size());
	}

	@Test
	public void itemsMadeByValue() {
		DecodedMetadataItem mission = new DecodedMetadataItem(MetadataItemIDs.METADATA_ITEMID_MISSION_ID, "M1");
		assertEquals("DecodedMetadataItem {id=METADATA_ITEMID_MISSION_ID,value=M1}", mission.toString());
		assertEquals(7, new DecodedMetadataItem(MetadataItemIDs.METADATA_ITEMID_ICING_DETECTED, 7).getValue());
		assertEquals(5L, new DecodedMetadataItem(MetadataItemIDs.METADATA_ITEMID_UNIX_TIME_STAMP, 5L).getValue());
		// An int, a long and a byte array are kept as given, but the short given for wind speed
		// comes back as the Double 5.0.
		assertEquals(5.0, new DecodedMetadataItem(MetadataItemIDs.METADATA_ITEMID_WIND_SPEED, (short) 5).getValue());
		assertArrayEquals(new byte[] {1, 2}, (byte[]) new DecodedMetadataItem(MetadataItemIDs.METADATA_ITEMID_UMID_VIDEO, new byte[] {1, 2}).getValue());

		// The copy keeps its value after the original is disposed.
		DecodedMetadataItem copy = new DecodedMetadataItem(mission);
		mission.dispose();
		assertFalse(mission.isValid());
		assertThrows(IllegalStateException.class, mission::getValue);
		assertEquals(MetadataItemIDs.METADATA_ITEMID_MISSION_ID, copy.getID());
		assertEquals("M1", copy.getValue());

		// A value of an unsupported type throws IllegalArgumentException, and null throws
		// NullPointerException.
		assertThrows(IllegalArgumentException.class, () -> new DecodedMetadataItem(MetadataItemIDs.METADATA_ITEMID_MISSION_ID, new Object()));
		assertThrows(NullPointerException.class, () -> new DecodedMetadataItem(MetadataItemIDs.METADATA_ITEMID_MISSION_ID, null));
	}

	private static Object value(Map<MetadataItemIDs, DecodedMetadataItem> items, MetadataItemIDs id) {
		// Throws NullPointerException when the map has no item for id, which fails the test at
		// that check.
		return items.get(id).getValue();
	}

	/**
	 * Collects the raw bytes of target-set items in the collection's iteration order, which the
	 * pack-order checks rely on.
	 */
	private static List<byte[]> targets(Collection<DecodedMetadataItem> items) {
		List<byte[]> targets = new ArrayList<>();
		for (DecodedMetadataItem item : items) {
			if (item.getID() == MetadataItemIDs.METADATA_ITEMID_VMTI_TARGET_SET) {
				targets.add((byte[]) item.getValue());
			}
		}
		return targets;
	}

	private static byte[] hex(String s) {
		byte[] out = new byte[s.length() / 2];
		// Reads each pair of hex digits as one byte: parseInt gives 0..255 and the cast wraps
		// values over 127, so FF becomes 255 and then -1. A trailing odd digit is dropped.
		for (int i = 0; i < out.length; i++) {
			out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return out;
	}
}
