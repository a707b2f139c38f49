/*
 * Holds a native decoder that turns KLVData blocks into DecodedMetadataItem objects and remembers,
 * per item ID, the first item decoded since the last clear. decode records every item it returns,
 * so clear can zero their pointers before the native state is cleared. The static decodeKLV
 * methods decode a block without an instance, a cache or deactivation.
 */
package com.ralvaza.pgscmedia.frameaccess;

import com.ralvaza.pgscmedia.frameaccess.DecodedMetadataItem.MetadataItemIDs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parse one or more KLV payloads
 * Caches decoded items by ID
 */
@SuppressWarnings("unused")
public class MediaMetadataDecoder {
	/**
	 * Created in the constructor and passed to every instance native call; only finalize destroys
	 * it.
	 */
	private long nativePtr;
	/**
	 * Holds the first item seen for each ID since the last clear, and LinkedHashMap keeps them in
	 * first-seen order for getCurrentItems.
	 */
	private Map<MetadataItemIDs, DecodedMetadataItem> cache;
	/**
	 * Every item decode() returned since the last clear, cached or not, for clear to deactivate.
	 */
	private List<DecodedMetadataItem> decoded;

	public MediaMetadataDecoder() {
		this.nativePtr = createNative();
		this.cache = new LinkedHashMap<>();
		this.decoded = new ArrayList<>();
	}

	@Override
	protected void finalize() throws Throwable {
		if (this.nativePtr != 0) {
			destroyNative(this.nativePtr);
		}
		super.finalize();
	}

	public void setStructuredItemDecodeEnabled(boolean enableStructuredItemDecode) {
		setStructuredItemDecodeEnabledNative(this.nativePtr, enableStructuredItemDecode);
	}

	/**
	 * Every item decode() returned is deactivated before the native state is cleared. Callers still
	 * holding them then get IllegalStateException rather than reading released memory.
	 */
	public void clear() {
		for (DecodedMetadataItem item : this.decoded) {
			item.deactivateNative();
		}
		this.decoded.clear();
		this.cache.clear();
		clearNative(this.nativePtr);
	}

	public Map<MetadataItemIDs, DecodedMetadataItem> decode(KLVData dataBlock) {
		DecodedMetadataItem[] items = decodeKLVNative(this.nativePtr, dataBlock.getNative());
		Map<MetadataItemIDs, DecodedMetadataItem> outputMap = new LinkedHashMap<>();
		for (int i = 0; i < items.length; i++) {
			this.decoded.add(items[i]);
			// The first occurrence wins. If block A and then block B both carry a wind speed item,
			// getItem returns A's item until clear, while B's returned map holds B's item.
			if (!this.cache.containsKey(items[i].getID())) {
				this.cache.put(items[i].getID(), items[i]);
			}
			// Within one block, a repeated ID replaces the earlier item in this map but keeps its
			// original position.
			outputMap.put(items[i].getID(), items[i]);
		}
		return outputMap;
	}

	public DecodedMetadataItem getItem(MetadataItemIDs itemID) {
		return this.cache.get(itemID);
	}

	public Map<MetadataItemIDs, DecodedMetadataItem> getCurrentItems() {
		Map<MetadataItemIDs, DecodedMetadataItem> out = new LinkedHashMap<>();
		// Returns a copy, so callers who edit it do not change the cache.
		out.putAll(this.cache);
		return out;
	}

	public static Collection<DecodedMetadataItem> decodeKLV(KLVData dataBlock) {
		// Items from this static form are never recorded by a decoder, so no clear deactivates
		// them.
		return Arrays.asList(decodeKLVNative(dataBlock.getNative(), false));
	}

	public static Collection<DecodedMetadataItem> decodeKLV(KLVData dataBlock, boolean enableStructuredItemDecode) {
		return Arrays.asList(decodeKLVNative(dataBlock.getNative(), enableStructuredItemDecode));
	}

	private static native long createNative();

	private static native void destroyNative(long nativePtr);

	private static native void setStructuredItemDecodeEnabledNative(long nativePtr, boolean enableStructuredItemDecode);

	private static native void clearNative(long nativePtr);

	private static native DecodedMetadataItem[] decodeKLVNative(long nativePtr, long dataBlockPtr);

	private static native DecodedMetadataItem[] decodeKLVNative(long dataBlockPtr,
			boolean enableStructuredItemDecode);
}
