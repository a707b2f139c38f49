/*
 * Wraps one native decoded KLV metadata item in a Java object that tracks its pointer, its Java
 * item ID and whether this wrapper owns the native memory. When the class loads, the static block
 * calls one native getter per MetadataItemIDs constant by reflection and builds a map from native
 * item number to enum constant. setNative uses that map to translate a native item's number, and
 * getNativeItemID scans it in reverse when items are created from Java values. Items created from
 * Java values or copied from another item own their native object and free it in dispose or
 * finalize, while items built from a bare pointer only borrow it. Once the pointer is zero,
 * whether through dispose or deactivateNative, getValue and toString throw IllegalStateException.
 */
package com.ralvaza.pgscmedia.frameaccess;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * KLV Metadata Item
 */
@SuppressWarnings("unused")
public class DecodedMetadataItem {
	/**
	 * IDs for metadata items
	 */
	@SuppressWarnings("unused")
	public enum MetadataItemIDs {
		/**
		 * Each constant needs a private static native getter named "get" plus the constant's name,
		 * because the static initializer looks it up reflectively. Adding or renaming a constant
		 * without a matching getter makes class loading fail.
		 */
		METADATA_ITEMID_UNIX_TIME_STAMP,
		METADATA_ITEMID_MISSION_ID,
		METADATA_ITEMID_PLATFORM_HEADING_ANGLE,
		METADATA_ITEMID_PLATFORM_PITCH_ANGLE,
		METADATA_ITEMID_PLATFORM_ROLL_ANGLE,
		METADATA_ITEMID_PLATFORM_DESIGNATION,
		METADATA_ITEMID_IMAGE_SOURCE_SENSOR,
		METADATA_ITEMID_IMAGE_COORDINATE_SYSTEM,
		METADATA_ITEMID_SENSOR_LATITUDE,
		METADATA_ITEMID_SENSOR_LONGITUDE,
		METADATA_ITEMID_SENSOR_TRUE_ALTITUDE,
		METADATA_ITEMID_SENSOR_HORIZONTAL_FIELD_OF_VIEW,
		METADATA_ITEMID_SENSOR_VERTICAL_FIELD_OF_VIEW,
		METADATA_ITEMID_SLANT_RANGE,
		METADATA_ITEMID_TARGET_WIDTH,
		METADATA_ITEMID_FRAME_CENTER_LATITUDE,
		METADATA_ITEMID_FRAME_CENTER_LONGITUDE,
		METADATA_ITEMID_FRAME_CENTER_ELEVATION,
		METADATA_ITEMID_CORNER_LATITUDE_POINT_1,
		METADATA_ITEMID_CORNER_LONGITUDE_POINT_1,
		METADATA_ITEMID_CORNER_LATITUDE_POINT_2,
		METADATA_ITEMID_CORNER_LONGITUDE_POINT_2,
		METADATA_ITEMID_CORNER_LATITUDE_POINT_3,
		METADATA_ITEMID_CORNER_LONGITUDE_POINT_3,
		METADATA_ITEMID_CORNER_LATITUDE_POINT_4,
		METADATA_ITEMID_CORNER_LONGITUDE_POINT_4,
		METADATA_ITEMID_EVENT_START_TIME_UTC,
		METADATA_ITEMID_SECURITY_CLASSIFICATION,
		METADATA_ITEMID_CLASSIFYING_COUNTRY_AND_RELEASING_INSTRUCTIONS_COUNTRY_CODING_METHOD,
		METADATA_ITEMID_CLASSIFYING_COUNTRY,
		METADATA_ITEMID_SECURITY_SCISHI_INFORMATION,
		METADATA_ITEMID_CAVEATS,
		METADATA_ITEMID_RELEASING_INSTRUCTIONS,
		METADATA_ITEMID_CLASSIFIED_BY,
		METADATA_ITEMID_DERIVED_FROM,
		METADATA_ITEMID_CLASSIFICATION_REASON,
		METADATA_ITEMID_DECLASSIFICATION_DATE,
		METADATA_ITEMID_CLASSIFICATION_AND_MARKING_SYSTEM,
		METADATA_ITEMID_OBJECT_COUNTRY_CODING_METHOD,
		METADATA_ITEMID_OBJECT_COUNTRY_CODES,
		METADATA_ITEMID_CLASSIFICATION_COMMENTS,
		METADATA_ITEMID_UMID_VIDEO,
		METADATA_ITEMID_UMID_AUDIO,
		METADATA_ITEMID_UMID_DATA,
		METADATA_ITEMID_UMID_SYSTEM,
		METADATA_ITEMID_STREAM_ID,
		METADATA_ITEMID_TRANSPORT_STREAM_ID,
		METADATA_ITEMID_ITEM_DESIGNATOR_ID,
		METADATA_ITEMID_MISB0102VERSION,
		METADATA_ITEMID_MISB0601CHECKSUM,
		METADATA_ITEMID_PLATFORM_TAIL_NUMBER,
		METADATA_ITEMID_PLATFORM_TRUE_AIR_SPEED,
		METADATA_ITEMID_PLATFORM_INDICATED_AIR_SPEED,
		METADATA_ITEMID_SENSOR_RELATIVE_AZIMUTH_ANGLE,
		METADATA_ITEMID_SENSOR_RELATIVE_ELEVATION_ANGLE,
		METADATA_ITEMID_SENSOR_RELATIVE_ROLL_ANGLE,
		METADATA_ITEMID_ICING_DETECTED,
		METADATA_ITEMID_WIND_DIRECTION,
		METADATA_ITEMID_WIND_SPEED,
		METADATA_ITEMID_STATIC_PRESSURE,
		METADATA_ITEMID_DENSITY_ALTITUDE,
		METADATA_ITEMID_OUTSIDE_AIR_TEMPERATURE,
		METADATA_ITEMID_TARGET_LOCATION_LATITUDE,
		METADATA_ITEMID_TARGET_LOCATION_LONGITUDE,
		METADATA_ITEMID_TARGET_LOCATION_ELEVATION,
		METADATA_ITEMID_TARGET_TRACK_GATE_WIDTH,
		METADATA_ITEMID_TARGET_TRACK_GATE_HEIGHT,
		METADATA_ITEMID_TARGET_ERROR_ESTIMATE_CE90,
		METADATA_ITEMID_TARGET_ERROR_ESTIMATE_LE90,
		METADATA_ITEMID_GENERIC_FLAG_DATA_01,
		METADATA_ITEMID_DIFFERENTIAL_PRESSURE,
		METADATA_ITEMID_PLATFORM_ANGLE_OF_ATTACK,
		METADATA_ITEMID_PLATFORM_VERTICAL_SPEED,
		METADATA_ITEMID_PLATFORM_SIDESLIP_ANGLE,
		METADATA_ITEMID_AIRFIELD_BAROMETRIC_PRESSURE,
		METADATA_ITEMID_AIRFIELD_ELEVATION,
		METADATA_ITEMID_RELATIVE_HUMIDITY,
		METADATA_ITEMID_PLATFORM_GROUND_SPEED,
		METADATA_ITEMID_GROUND_RANGE,
		METADATA_ITEMID_PLATFORM_FUEL_REMAINING,
		METADATA_ITEMID_PLATFORM_CALL_SIGN,
		METADATA_ITEMID_WEAPON_LOAD,
		METADATA_ITEMID_WEAPON_FIRED,
		METADATA_ITEMID_LASER_PRF_CODE,
		METADATA_ITEMID_SENSOR_FIELD_OF_VIEW_NAME,
		METADATA_ITEMID_PLATFORM_MAGNETIC_HEADING,
		METADATA_ITEMID_UASLDS_VERSION_NUMBER,
		METADATA_ITEMID_TARGET_LOCATION_COVARIANCE_MATRIX,
		METADATA_ITEMID_ALT_PLATFORM_LATITUDE,
		METADATA_ITEMID_ALT_PLATFORM_LONGITUDE,
		METADATA_ITEMID_ALT_PLATFORM_ALTITUDE,
		METADATA_ITEMID_ALT_PLATFORM_NAME,
		METADATA_ITEMID_ALT_PLATFORM_HEADING,
		METADATA_ITEMID_RVT_LOCAL_DATASET,
		METADATA_ITEMID_VMTI_LOCAL_DATASET,
		METADATA_ITEMID_SENSOR_ELLIPSOID_HEIGHT,
		METADATA_ITEMID_ALTERNATE_PLATFORM_ELLIPSOID_HEIGHT,
		METADATA_ITEMID_OPERATIONAL_MODE,
		METADATA_ITEMID_FRAME_CENTER_HEIGHT_ABOVE_ELLIPSOID,
		METADATA_ITEMID_SENSOR_NORTH_VELOCITY,
		METADATA_ITEMID_SENSOR_EAST_VELOCITY,
		METADATA_ITEMID_IMAGE_HORIZON_PIXEL_PACK,
		METADATA_ITEMID_MIIS_CORE_IDENTIFIER,
		METADATA_ITEMID_SAR_MOTION_IMAGERY_METADATA,
		METADATA_ITEMID_START_DATE_TIME_UTC,
		METADATA_ITEMID_SENSOR_ROLL_ANGLE,
		METADATA_ITEMID_ANGLE_TO_NORTH,
		METADATA_ITEMID_OBLIQUITY_ANGLE,
		METADATA_ITEMID_VMTI_TARGET_SET,
	}

	/**
	 * Maps each native item number to its enum constant; it is filled once in the static block and
	 * only read afterward. getNativeID results autobox to Integer, which equals the Integer keys
	 * stored from the reflective calls.
	 */
	private static final Map<Number, MetadataItemIDs> NATIVE_ITEMID_TO_JAVA_ITEMID;

	static {
		NATIVE_ITEMID_TO_JAVA_ITEMID = new HashMap<>();
		MetadataItemIDs[] values = MetadataItemIDs.values();
		// If two getters returned the same number, the later constant in declaration order would
		// overwrite the earlier one, and getNativeItemID would then reject the earlier constant.
		for (int i = 0; i < values.length; i++) {
			try {
				// getDeclaredMethod finds the private getter by its exact name. invoke with a null
				// target works because the getters are static, and no setAccessible call is needed
				// because the caller is the declaring class itself.
				Method nid = DecodedMetadataItem.class.getDeclaredMethod("get" + values[i].name());
				NATIVE_ITEMID_TO_JAVA_ITEMID.put((Number)nid.invoke(null), values[i]);
			} catch (Throwable e) {
				// Any failure, such as a missing getter or an UnsatisfiedLinkError when the native
				// library is not loaded, aborts class initialization. Later uses of the class then
				// fail with NoClassDefFoundError, so no instance can exist with a partly filled
				// map.
				throw new ExceptionInInitializerError(e);
			}
		}
	}

	/**
	 * Null when the native item number has no entry in the map.
	 */
	private MetadataItemIDs id;
	/**
	 * Zero once the item is released or deactivated; isValid and getValue both test for it.
	 */
	private long nativePtr;
	/**
	 * True only when this wrapper owns the native object, so dispose must free it.
	 */
	private boolean cleanupNative;

	/**
	 * Makes an owning, independent native copy, so disposing either wrapper leaves the other
	 * usable. The ID is copied rather than looked up again. If the source was already released,
	 * duplicateNative receives its pointer of 0.
	 */
	public DecodedMetadataItem(DecodedMetadataItem copyValueFrom) {
		this.nativePtr = duplicateNative(copyValueFrom.getNative());
		this.cleanupNative = true;
		this.id = copyValueFrom.id;
	}

	/**
	 * Allocates a new owned native item from a Java value. A null or unmapped id, an unsupported
	 * value type or a null value throws before any native allocation happens.
	 */
	public DecodedMetadataItem(MetadataItemIDs id, Object value) {
		this(createNative(id, value), true);
	}

	/**
	 * False after dispose or deactivateNative, or when the native create returned 0.
	 */
	public boolean isValid() {
		return nativePtr != 0;
	}

	/**
	 * Frees only owned pointers. Zeroing the pointer afterward makes any later call, including the
	 * one from finalize, do nothing. Borrowed items are left untouched and stay readable.
	 */
	public void dispose() {
		if (cleanupNative && nativePtr != 0) {
			destroyNative(nativePtr);
			nativePtr = 0;
		}
	}

	public MetadataItemIDs getID() {
		return this.id;
	}

	/**
	 * Reads through native code on every call; nothing is cached on the Java side.
	 */
	public Object getValue() {
		if (nativePtr == 0) {
			throw new IllegalStateException("Native resources have been released.");
		}
		return getValueNative(nativePtr);
	}

	@Override
	public String toString() {
		// Calls getValue, so this throws IllegalStateException once the item is released.
		return "DecodedMetadataItem {id=" + this.id.name() + ",value=" + this.getValue() + "}";
	}

	/**
	 * Wraps a pointer whose native memory belongs to another owner, so dispose will not free it.
	 */
	DecodedMetadataItem(long nativePtr) {
		this(nativePtr, false);
	}

	/**
	 * setNative resets cleanupNative to false, so the ownership flag must be assigned after that
	 * call, not before it.
	 */
	DecodedMetadataItem(long nativePtr, boolean cleanupNative) {
		setNative(nativePtr);
		this.cleanupNative = cleanupNative;
	}

	@Override
	protected void finalize() throws Throwable {
		// Frees an owned native object if dispose was never called; this is a no-op for borrowed
		// or already released items.
		dispose();
		super.finalize();
	}

	/**
	 * Zeroes the pointer without freeing it, and MediaMetadataDecoder.clear calls this before it
	 * clears its native state. An owning item deactivated this way no longer frees anything in
	 * dispose.
	 */
	void deactivateNative() {
		this.nativePtr = 0;
	}

	long getNative() {
		return this.nativePtr;
	}

	/**
	 * Always marks the item as borrowed, so a caller that owns the pointer must set cleanupNative
	 * afterward, as the two-argument constructor does.
	 */
	void setNative(long nativePtr) {
		this.nativePtr = nativePtr;
		// The enum ID is worked out again from the native object. For example, a native item whose
		// getNativeID returns the same number that getMETADATA_ITEMID_WIND_SPEED returned maps to
		// METADATA_ITEMID_WIND_SPEED.
		this.id = NATIVE_ITEMID_TO_JAVA_ITEMID.get(getNativeID(this.nativePtr));
		this.cleanupNative = false;
	}

	/**
	 * Does a linear reverse lookup over the map, which holds one entry per enum constant. A null
	 * argument matches no entry and throws IllegalArgumentException.
	 */
	static int getNativeItemID(MetadataItemIDs javaItemID) {
		for (Map.Entry<Number, MetadataItemIDs> entry : NATIVE_ITEMID_TO_JAVA_ITEMID.entrySet()) {
			if (entry.getValue() == javaItemID) {
				return entry.getKey().intValue();
			}
		}
		throw new IllegalArgumentException();
	}

	private static long createNative(MetadataItemIDs id, Object value) {
		// Branch order matters. Integer and Long keep their integer overloads, while every other
		// Number falls through to the double overload: Short 7 becomes 7.0, Float 1.5f becomes
		// 1.5, and a BigInteger too large for double precision is rounded.
		if (value instanceof Integer) {
			return DecodedMetadataItem.createNative(getNativeItemID(id), ((Integer)value).intValue());
		} else if (value instanceof Long) {
			return DecodedMetadataItem.createNative(getNativeItemID(id), ((Long)value).longValue());
		} else if (value instanceof Number) {
			return DecodedMetadataItem.createNative(getNativeItemID(id), ((Number)value).doubleValue());
		} else if (value instanceof String) {
			return DecodedMetadataItem.createNative(getNativeItemID(id), (String)value);
		} else if (value instanceof byte[]) {
			return DecodedMetadataItem.createNative(getNativeItemID(id), (byte[])value);
		} else if (value != null) {
			throw new IllegalArgumentException(value.getClass().getName());
		} else {
			throw new NullPointerException();
		}
	}

	/**
	 * These overloads are chosen by createNative(MetadataItemIDs, Object). Each takes the native
	 * item number from getNativeItemID and returns a pointer that the constructor marks as owned.
	 */
	private static native long createNative(int id, int value);

	private static native long createNative(int id, long value);

	private static native long createNative(int id, double value);

	private static native long createNative(int id, String value);

	private static native long createNative(int id, byte[] value);

	private static native long duplicateNative(long nativePtr);

	private static native void destroyNative(long nativePtr);

	/**
	 * Returns the native item number that setNative translates through the map.
	 */
	private static native int getNativeID(long nativePtr);

	/**
	 * Called by getValue only after its zero-pointer check.
	 */
	private static native Object getValueNative(long nativePtr);

	/* Native methods to get the enum-style fields from the native code. */
	private static native int getMETADATA_ITEMID_UNIX_TIME_STAMP();

	/**
	 * Each getter is called once, reflectively, during class initialization; the numbers are not
	 * read again afterward.
	 */
	private static native int getMETADATA_ITEMID_MISSION_ID();

	private static native int getMETADATA_ITEMID_PLATFORM_HEADING_ANGLE();

	private static native int getMETADATA_ITEMID_PLATFORM_PITCH_ANGLE();

	private static native int getMETADATA_ITEMID_PLATFORM_ROLL_ANGLE();

	private static native int getMETADATA_ITEMID_PLATFORM_DESIGNATION();

	private static native int getMETADATA_ITEMID_IMAGE_SOURCE_SENSOR();

	private static native int getMETADATA_ITEMID_IMAGE_COORDINATE_SYSTEM();

	private static native int getMETADATA_ITEMID_SENSOR_LATITUDE();

	private static native int getMETADATA_ITEMID_SENSOR_LONGITUDE();

	private static native int getMETADATA_ITEMID_SENSOR_TRUE_ALTITUDE();

	private static native int getMETADATA_ITEMID_SENSOR_HORIZONTAL_FIELD_OF_VIEW();

	private static native int getMETADATA_ITEMID_SENSOR_VERTICAL_FIELD_OF_VIEW();

	private static native int getMETADATA_ITEMID_SLANT_RANGE();

	private static native int getMETADATA_ITEMID_TARGET_WIDTH();

	private static native int getMETADATA_ITEMID_FRAME_CENTER_LATITUDE();

	private static native int getMETADATA_ITEMID_FRAME_CENTER_LONGITUDE();

	private static native int getMETADATA_ITEMID_FRAME_CENTER_ELEVATION();

	private static native int getMETADATA_ITEMID_CORNER_LATITUDE_POINT_1();

	private static native int getMETADATA_ITEMID_CORNER_LONGITUDE_POINT_1();

	private static native int getMETADATA_ITEMID_CORNER_LATITUDE_POINT_2();

	private static native int getMETADATA_ITEMID_CORNER_LONGITUDE_POINT_2();

	private static native int getMETADATA_ITEMID_CORNER_LATITUDE_POINT_3();

	private static native int getMETADATA_ITEMID_CORNER_LONGITUDE_POINT_3();

	private static native int getMETADATA_ITEMID_CORNER_LATITUDE_POINT_4();

	private static native int getMETADATA_ITEMID_CORNER_LONGITUDE_POINT_4();

	private static native int getMETADATA_ITEMID_EVENT_START_TIME_UTC();

	private static native int getMETADATA_ITEMID_SECURITY_CLASSIFICATION();

	private static native int getMETADATA_ITEMID_CLASSIFYING_COUNTRY_AND_RELEASING_INSTRUCTIONS_COUNTRY_CODING_METHOD();

	private static native int getMETADATA_ITEMID_CLASSIFYING_COUNTRY();

	private static native int getMETADATA_ITEMID_SECURITY_SCISHI_INFORMATION();

	private static native int getMETADATA_ITEMID_CAVEATS();

	private static native int getMETADATA_ITEMID_RELEASING_INSTRUCTIONS();

	private static native int getMETADATA_ITEMID_CLASSIFIED_BY();

	private static native int getMETADATA_ITEMID_DERIVED_FROM();

	private static native int getMETADATA_ITEMID_CLASSIFICATION_REASON();

	private static native int getMETADATA_ITEMID_DECLASSIFICATION_DATE();

	private static native int getMETADATA_ITEMID_CLASSIFICATION_AND_MARKING_SYSTEM();

	private static native int getMETADATA_ITEMID_OBJECT_COUNTRY_CODING_METHOD();

	private static native int getMETADATA_ITEMID_OBJECT_COUNTRY_CODES();

	private static native int getMETADATA_ITEMID_CLASSIFICATION_COMMENTS();

	private static native int getMETADATA_ITEMID_UMID_VIDEO();

	private static native int getMETADATA_ITEMID_UMID_AUDIO();

	private static native int getMETADATA_ITEMID_UMID_DATA();

	private static native int getMETADATA_ITEMID_UMID_SYSTEM();

	private static native int getMETADATA_ITEMID_STREAM_ID();

	private static native int getMETADATA_ITEMID_TRANSPORT_STREAM_ID();

	private static native int getMETADATA_ITEMID_ITEM_DESIGNATOR_ID();

	private static native int getMETADATA_ITEMID_MISB0102VERSION();

	private static native int getMETADATA_ITEMID_MISB0601CHECKSUM();

	private static native int getMETADATA_ITEMID_PLATFORM_TAIL_NUMBER();

	private static native int getMETADATA_ITEMID_PLATFORM_TRUE_AIR_SPEED();

	private static native int getMETADATA_ITEMID_PLATFORM_INDICATED_AIR_SPEED();

	private static native int getMETADATA_ITEMID_SENSOR_RELATIVE_AZIMUTH_ANGLE();

	private static native int getMETADATA_ITEMID_SENSOR_RELATIVE_ELEVATION_ANGLE();

	private static native int getMETADATA_ITEMID_SENSOR_RELATIVE_ROLL_ANGLE();

	private static native int getMETADATA_ITEMID_ICING_DETECTED();

	private static native int getMETADATA_ITEMID_WIND_DIRECTION();

	private static native int getMETADATA_ITEMID_WIND_SPEED();

	private static native int getMETADATA_ITEMID_STATIC_PRESSURE();

	private static native int getMETADATA_ITEMID_DENSITY_ALTITUDE();

	private static native int getMETADATA_ITEMID_OUTSIDE_AIR_TEMPERATURE();

	private static native int getMETADATA_ITEMID_TARGET_LOCATION_LATITUDE();

	private static native int getMETADATA_ITEMID_TARGET_LOCATION_LONGITUDE();

	private static native int getMETADATA_ITEMID_TARGET_LOCATION_ELEVATION();

	private static native int getMETADATA_ITEMID_TARGET_TRACK_GATE_WIDTH();

	private static native int getMETADATA_ITEMID_TARGET_TRACK_GATE_HEIGHT();

	private static native int getMETADATA_ITEMID_TARGET_ERROR_ESTIMATE_CE90();

	private static native int getMETADATA_ITEMID_TARGET_ERROR_ESTIMATE_LE90();

	private static native int getMETADATA_ITEMID_GENERIC_FLAG_DATA_01();

	private static native int getMETADATA_ITEMID_DIFFERENTIAL_PRESSURE();

	private static native int getMETADATA_ITEMID_PLATFORM_ANGLE_OF_ATTACK();

	private static native int getMETADATA_ITEMID_PLATFORM_VERTICAL_SPEED();

	private static native int getMETADATA_ITEMID_PLATFORM_SIDESLIP_ANGLE();

	private static native int getMETADATA_ITEMID_AIRFIELD_BAROMETRIC_PRESSURE();

	private static native int getMETADATA_ITEMID_AIRFIELD_ELEVATION();

	private static native int getMETADATA_ITEMID_RELATIVE_HUMIDITY();

	private static native int getMETADATA_ITEMID_PLATFORM_GROUND_SPEED();

	private static native int getMETADATA_ITEMID_GROUND_RANGE();

	private static native int getMETADATA_ITEMID_PLATFORM_FUEL_REMAINING();

	private static native int getMETADATA_ITEMID_PLATFORM_CALL_SIGN();

	private static native int getMETADATA_ITEMID_WEAPON_LOAD();

	private static native int getMETADATA_ITEMID_WEAPON_FIRED();

	private static native int getMETADATA_ITEMID_LASER_PRF_CODE();

	private static native int getMETADATA_ITEMID_SENSOR_FIELD_OF_VIEW_NAME();

	private static native int getMETADATA_ITEMID_PLATFORM_MAGNETIC_HEADING();

	private static native int getMETADATA_ITEMID_UASLDS_VERSION_NUMBER();

	private static native int getMETADATA_ITEMID_TARGET_LOCATION_COVARIANCE_MATRIX();

	private static native int getMETADATA_ITEMID_ALT_PLATFORM_LATITUDE();

	private static native int getMETADATA_ITEMID_ALT_PLATFORM_LONGITUDE();

	private static native int getMETADATA_ITEMID_ALT_PLATFORM_ALTITUDE();

	private static native int getMETADATA_ITEMID_ALT_PLATFORM_NAME();

	private static native int getMETADATA_ITEMID_ALT_PLATFORM_HEADING();

	private static native int getMETADATA_ITEMID_RVT_LOCAL_DATASET();

	private static native int getMETADATA_ITEMID_VMTI_LOCAL_DATASET();

	private static native int getMETADATA_ITEMID_SENSOR_ELLIPSOID_HEIGHT();

	private static native int getMETADATA_ITEMID_ALTERNATE_PLATFORM_ELLIPSOID_HEIGHT();

	private static native int getMETADATA_ITEMID_OPERATIONAL_MODE();

	private static native int getMETADATA_ITEMID_FRAME_CENTER_HEIGHT_ABOVE_ELLIPSOID();

	private static native int getMETADATA_ITEMID_SENSOR_NORTH_VELOCITY();

	private static native int getMETADATA_ITEMID_SENSOR_EAST_VELOCITY();

	private static native int getMETADATA_ITEMID_IMAGE_HORIZON_PIXEL_PACK();

	private static native int getMETADATA_ITEMID_MIIS_CORE_IDENTIFIER();

	private static native int getMETADATA_ITEMID_SAR_MOTION_IMAGERY_METADATA();

	private static native int getMETADATA_ITEMID_START_DATE_TIME_UTC();

	private static native int getMETADATA_ITEMID_SENSOR_ROLL_ANGLE();

	private static native int getMETADATA_ITEMID_ANGLE_TO_NORTH();

	private static native int getMETADATA_ITEMID_OBLIQUITY_ANGLE();

	/**
	 * Getters pair with enum constants by method name only, so the order of these declarations has
	 * no effect on the map.
	 */
	private static native int getMETADATA_ITEMID_VMTI_TARGET_SET();
}
