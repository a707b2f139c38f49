/*
 * Holds the handle createNative returns for a byte array, exposes it through getNative, and passes
 * it to destroyNative on finalization.
 */
package com.ralvaza.pgscmedia.frameaccess;

/**
 * A block of KLV bytes in native memory, for MediaMetadataDecoder
 */
public class KLVData {
	private long nativePtr;

	public KLVData(byte[] data) {
		this.nativePtr = createNative(data);
	}

	public long getNative() {
		return this.nativePtr;
	}

	@Override
	protected void finalize() throws Throwable {
		// A zero handle is not passed to destroyNative.
		if (this.nativePtr != 0) {
			destroyNative(this.nativePtr);
		}
		super.finalize();
	}

	private static native long createNative(byte[] data);

	private static native void destroyNative(long nativePtr);
}
