/*
 * Stand-in for the native media library behind com.ralvaza.pgscmedia.frameaccess, whose maker's
 * build is not to be had. It implements the native methods of KLVData, DecodedMetadataItem and
 * MediaMetadataDecoder: KLV blocks of MISB ST 0601 UAS Datalink Local
 * Set packets decode into items, with the ST 0102 security local set and ST 0903 VMTI target
 * packs. The Maven build compiles it into target/native/libpgscmedia.so.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* Item IDs: the ST 0601 tag, 256 + the ST 0102 tag for security items, 512 on for the rest.
 * Names as JNI spells them in symbols: each '_' of the Java name is '_1'. */
#define SECURITY(tag) (256 + (tag))
#define OTHER(n) (512 + (n))
#define VMTI_TARGET_SET_ID OTHER(4)

#define ITEM_IDS(X) \
	X(UNIX_1TIME_1STAMP, 2) \
	X(MISSION_1ID, 3) \
	X(PLATFORM_1HEADING_1ANGLE, 5) \
	X(PLATFORM_1PITCH_1ANGLE, 6) \
	X(PLATFORM_1ROLL_1ANGLE, 7) \
	X(PLATFORM_1DESIGNATION, 10) \
	X(IMAGE_1SOURCE_1SENSOR, 11) \
	X(IMAGE_1COORDINATE_1SYSTEM, 12) \
	X(SENSOR_1LATITUDE, 13) \
	X(SENSOR_1LONGITUDE, 14) \
	X(SENSOR_1TRUE_1ALTITUDE, 15) \
	X(SENSOR_1HORIZONTAL_1FIELD_1OF_1VIEW, 16) \
	X(SENSOR_1VERTICAL_1FIELD_1OF_1VIEW, 17) \
	X(SLANT_1RANGE, 21) \
	X(TARGET_1WIDTH, 22) \
	X(FRAME_1CENTER_1LATITUDE, 23) \
	X(FRAME_1CENTER_1LONGITUDE, 24) \
	X(FRAME_1CENTER_1ELEVATION, 25) \
	X(CORNER_1LATITUDE_1POINT_11, 26) \
	X(CORNER_1LONGITUDE_1POINT_11, 27) \
	X(CORNER_1LATITUDE_1POINT_12, 28) \
	X(CORNER_1LONGITUDE_1POINT_12, 29) \
	X(CORNER_1LATITUDE_1POINT_13, 30) \
	X(CORNER_1LONGITUDE_1POINT_13, 31) \
	X(CORNER_1LATITUDE_1POINT_14, 32) \
	X(CORNER_1LONGITUDE_1POINT_14, 33) \
	X(EVENT_1START_1TIME_1UTC, 72) \
	X(SECURITY_1CLASSIFICATION, SECURITY(1)) \
	X(CLASSIFYING_1COUNTRY_1AND_1RELEASING_1INSTRUCTIONS_1COUNTRY_1CODING_1METHOD, SECURITY(2)) \
	X(CLASSIFYING_1COUNTRY, SECURITY(3)) \
	X(SECURITY_1SCISHI_1INFORMATION, SECURITY(4)) \
	X(CAVEATS, SECURITY(5)) \
	X(RELEASING_1INSTRUCTIONS, SECURITY(6)) \
	X(CLASSIFIED_1BY, SECURITY(7)) \
	X(DERIVED_1FROM, SECURITY(8)) \
	X(CLASSIFICATION_1REASON, SECURITY(9)) \
	X(DECLASSIFICATION_1DATE, SECURITY(10)) \
	X(CLASSIFICATION_1AND_1MARKING_1SYSTEM, SECURITY(11)) \
	X(OBJECT_1COUNTRY_1CODING_1METHOD, SECURITY(12)) \
	X(OBJECT_1COUNTRY_1CODES, SECURITY(13)) \
	X(CLASSIFICATION_1COMMENTS, SECURITY(14)) \
	X(UMID_1VIDEO, SECURITY(15)) \
	X(UMID_1AUDIO, SECURITY(16)) \
	X(UMID_1DATA, SECURITY(17)) \
	X(UMID_1SYSTEM, SECURITY(18)) \
	X(STREAM_1ID, SECURITY(19)) \
	X(TRANSPORT_1STREAM_1ID, SECURITY(20)) \
	X(ITEM_1DESIGNATOR_1ID, SECURITY(21)) \
	X(MISB0102VERSION, SECURITY(22)) \
	X(MISB0601CHECKSUM, 1) \
	X(PLATFORM_1TAIL_1NUMBER, 4) \
	X(PLATFORM_1TRUE_1AIR_1SPEED, 8) \
	X(PLATFORM_1INDICATED_1AIR_1SPEED, 9) \
	X(SENSOR_1RELATIVE_1AZIMUTH_1ANGLE, 18) \
	X(SENSOR_1RELATIVE_1ELEVATION_1ANGLE, 19) \
	X(SENSOR_1RELATIVE_1ROLL_1ANGLE, 20) \
	X(ICING_1DETECTED, 34) \
	X(WIND_1DIRECTION, 35) \
	X(WIND_1SPEED, 36) \
	X(STATIC_1PRESSURE, 37) \
	X(DENSITY_1ALTITUDE, 38) \
	X(OUTSIDE_1AIR_1TEMPERATURE, 39) \
	X(TARGET_1LOCATION_1LATITUDE, 40) \
	X(TARGET_1LOCATION_1LONGITUDE, 41) \
	X(TARGET_1LOCATION_1ELEVATION, 42) \
	X(TARGET_1TRACK_1GATE_1WIDTH, 43) \
	X(TARGET_1TRACK_1GATE_1HEIGHT, 44) \
	X(TARGET_1ERROR_1ESTIMATE_1CE90, 45) \
	X(TARGET_1ERROR_1ESTIMATE_1LE90, 46) \
	X(GENERIC_1FLAG_1DATA_101, 47) \
	X(DIFFERENTIAL_1PRESSURE, 49) \
	X(PLATFORM_1ANGLE_1OF_1ATTACK, 50) \
	X(PLATFORM_1VERTICAL_1SPEED, 51) \
	X(PLATFORM_1SIDESLIP_1ANGLE, 52) \
	X(AIRFIELD_1BAROMETRIC_1PRESSURE, 53) \
	X(AIRFIELD_1ELEVATION, 54) \
	X(RELATIVE_1HUMIDITY, 55) \
	X(PLATFORM_1GROUND_1SPEED, 56) \
	X(GROUND_1RANGE, 57) \
	X(PLATFORM_1FUEL_1REMAINING, 58) \
	X(PLATFORM_1CALL_1SIGN, 59) \
	X(WEAPON_1LOAD, 60) \
	X(WEAPON_1FIRED, 61) \
	X(LASER_1PRF_1CODE, 62) \
	X(SENSOR_1FIELD_1OF_1VIEW_1NAME, 63) \
	X(PLATFORM_1MAGNETIC_1HEADING, 64) \
	X(UASLDS_1VERSION_1NUMBER, 65) \
	X(TARGET_1LOCATION_1COVARIANCE_1MATRIX, 66) \
	X(ALT_1PLATFORM_1LATITUDE, 67) \
	X(ALT_1PLATFORM_1LONGITUDE, 68) \
	X(ALT_1PLATFORM_1ALTITUDE, 69) \
	X(ALT_1PLATFORM_1NAME, 70) \
	X(ALT_1PLATFORM_1HEADING, 71) \
	X(RVT_1LOCAL_1DATASET, 73) \
	X(VMTI_1LOCAL_1DATASET, 74) \
	X(SENSOR_1ELLIPSOID_1HEIGHT, 75) \
	X(ALTERNATE_1PLATFORM_1ELLIPSOID_1HEIGHT, 76) \
	X(OPERATIONAL_1MODE, 77) \
	X(FRAME_1CENTER_1HEIGHT_1ABOVE_1ELLIPSOID, 78) \
	X(SENSOR_1NORTH_1VELOCITY, 79) \
	X(SENSOR_1EAST_1VELOCITY, 80) \
	X(IMAGE_1HORIZON_1PIXEL_1PACK, 81) \
	X(MIIS_1CORE_1IDENTIFIER, 94) \
	X(SAR_1MOTION_1IMAGERY_1METADATA, 95) \
	X(START_1DATE_1TIME_1UTC, OTHER(0)) \
	X(SENSOR_1ROLL_1ANGLE, OTHER(1)) \
	X(ANGLE_1TO_1NORTH, OTHER(2)) \
	X(OBLIQUITY_1ANGLE, OTHER(3)) \
	X(VMTI_1TARGET_1SET, VMTI_TARGET_SET_ID)

enum { T_INT, T_LONG, T_DOUBLE, T_STRING, T_BYTES };

typedef struct item {
	int id;
	int type;
	union { jint i; jlong l; jdouble d; } v;
	void *data;         /* jchar[] of a string, or the bytes of a byte array */
	int len;            /* in jchars or bytes */
	struct item *next;  /* next item owned by the same decoder */
} item;

typedef struct {
	int structured;
	item *items;
} decoder;

typedef struct {
	size_t len;
	unsigned char bytes[];
} klvdata;

typedef struct {
	item **v;
	int n, cap;
} item_list;

/*
 * How each tag's value decodes. 'U' unsigned and 'S' signed integers map linearly onto
 * min..max (signed ones symmetrically, the lowest raw value left out), given as Double;
 * 'I' Integer; 'T' time stamp, Long microseconds; 'A' text; 'B' bytes; 'O' corner offset from
 * the frame centre; 'F' full corner; 'X' the security local set; 'V' the VMTI local set.
 */
typedef struct {
	char kind;
	double min, max;
} tag_format;

static const tag_format ST0601[96] = {
	[1] = {'I'}, [2] = {'T'}, [3] = {'A'}, [4] = {'A'},
	[5] = {'U', 0, 360}, [6] = {'S', -20, 20}, [7] = {'S', -50, 50},
	[8] = {'U', 0, 255}, [9] = {'U', 0, 255},
	[10] = {'A'}, [11] = {'A'}, [12] = {'A'},
	[13] = {'S', -90, 90}, [14] = {'S', -180, 180}, [15] = {'U', -900, 19000},
	[16] = {'U', 0, 180}, [17] = {'U', 0, 180}, [18] = {'U', 0, 360},
	[19] = {'S', -180, 180}, [20] = {'U', 0, 360}, [21] = {'U', 0, 5000000},
	[22] = {'U', 0, 10000}, [23] = {'S', -90, 90}, [24] = {'S', -180, 180},
	[25] = {'U', -900, 19000},
	[26 ... 33] = {'O', -0.075, 0.075},
	[34] = {'I'}, [35] = {'U', 0, 360}, [36] = {'U', 0, 100}, [37] = {'U', 0, 5000},
	[38] = {'U', -900, 19000}, [39] = {'S', -127, 127}, [40] = {'S', -90, 90},
	[41] = {'S', -180, 180}, [42] = {'U', -900, 19000}, [43] = {'U', 0, 510},
	[44] = {'U', 0, 510}, [45] = {'U', 0, 4095}, [46] = {'U', 0, 4095}, [47] = {'I'},
	[48] = {'X'},
	[49] = {'U', 0, 5000}, [50] = {'S', -20, 20}, [51] = {'S', -180, 180},
	[52] = {'S', -20, 20}, [53] = {'U', 0, 5000}, [54] = {'U', -900, 19000},
	[55] = {'U', 0, 100}, [56] = {'U', 0, 255}, [57] = {'U', 0, 5000000},
	[58] = {'U', 0, 10000}, [59] = {'A'}, [60] = {'I'}, [61] = {'I'}, [62] = {'I'},
	[63] = {'I'}, [64] = {'U', 0, 360}, [65] = {'I'}, [66] = {'B'},
	[67] = {'S', -90, 90}, [68] = {'S', -180, 180}, [69] = {'U', -900, 19000},
	[70] = {'A'}, [71] = {'U', 0, 360}, [72] = {'T'}, [73] = {'B'}, [74] = {'V'},
	[75] = {'U', -900, 19000}, [76] = {'U', -900, 19000}, [77] = {'I'},
	[78] = {'U', -900, 19000}, [79] = {'S', -327, 327}, [80] = {'S', -327, 327},
	[81] = {'B'},
	[82] = {'F', -90, 90}, [83] = {'F', -180, 180}, [84] = {'F', -90, 90}, [85] = {'F', -180, 180},
	[86] = {'F', -90, 90}, [87] = {'F', -180, 180}, [88] = {'F', -90, 90}, [89] = {'F', -180, 180},
	[94] = {'B'}, [95] = {'B'},
};

/* ST 0102 security local set, tags 1 to 22. */
static const char ST0102[23] = "-IIAAAAAAAAAIAABBBBIIBI";

/* ST 0903 VMTI local set: the tag of the VTarget series. */
#define VMTI_VTARGET_SERIES 101

static const unsigned char UAS_LS_KEY[16] = {
	0x06, 0x0E, 0x2B, 0x34, 0x02, 0x0B, 0x01, 0x01,
	0x0E, 0x01, 0x03, 0x01, 0x01, 0x00, 0x00, 0x00
};

/* ---- items ---- */

static item *new_item(int id, int type) {
	item *it = calloc(1, sizeof *it);
	it->id = id;
	it->type = type;
	return it;
}

static item *data_item(int id, int type, const void *data, int len, size_t unit) {
	item *it = new_item(id, type);
	it->data = malloc(len * unit + 1);
	memcpy(it->data, data, len * unit);
	it->len = len;
	return it;
}

static item *text_item(int id, const unsigned char *p, size_t len) {
	item *it = new_item(id, T_STRING);
	jchar *s = malloc(len * sizeof(jchar) + 1);
	for (size_t i = 0; i < len; i++)
		s[i] = p[i];
	it->data = s;
	it->len = (int) len;
	return it;
}

static void free_item(item *it) {
	free(it->data);
	free(it);
}

static void push(item_list *list, item *it) {
	if (list->n == list->cap) {
		list->cap = list->cap ? 2 * list->cap : 16;
		list->v = realloc(list->v, list->cap * sizeof *list->v);
	}
	list->v[list->n++] = it;
}

/* ---- KLV reading ---- */

/* BER length; 0 when cut short. */
static int ber_length(const unsigned char *p, size_t avail, size_t *len, size_t *used) {
	if (avail < 1)
		return 0;
	if (p[0] < 0x80) {
		*len = p[0];
		*used = 1;
		return 1;
	}
	size_t n = p[0] & 0x7F;
	if (n == 0 || n > sizeof(size_t) || avail < 1 + n)
		return 0;
	*len = 0;
	for (size_t i = 1; i <= n; i++)
		*len = (*len << 8) | p[i];
	*used = 1 + n;
	return 1;
}

/* BER-OID tag; 0 when cut short. */
static int ber_oid(const unsigned char *p, size_t avail, unsigned *tag, size_t *used) {
	*tag = 0;
	for (size_t i = 0; i < avail && i < 4; i++) {
		*tag = (*tag << 7) | (p[i] & 0x7F);
		if (!(p[i] & 0x80)) {
			*used = i + 1;
			return 1;
		}
	}
	return 0;
}

/* Next item of a local set at *pos; 0 at the end or when cut short. */
static int next_item(const unsigned char *set, size_t len, size_t *pos, unsigned *tag,
		const unsigned char **value, size_t *vlen) {
	size_t tu, lu;
	if (*pos >= len || !ber_oid(set + *pos, len - *pos, tag, &tu)
			|| !ber_length(set + *pos + tu, len - *pos - tu, vlen, &lu)
			|| *vlen > len - *pos - tu - lu)
		return 0;
	*value = set + *pos + tu + lu;
	*pos += tu + lu + *vlen;
	return 1;
}

static uint64_t read_uint(const unsigned char *p, size_t n) {
	uint64_t v = 0;
	for (size_t i = 0; i < n; i++)
		v = (v << 8) | p[i];
	return v;
}

static int64_t read_int(const unsigned char *p, size_t n) {
	uint64_t v = read_uint(p, n);
	if (n < 8 && (p[0] & 0x80))
		v -= (uint64_t) 1 << (8 * n);
	return (int64_t) v;
}

/* Maps an n-byte integer onto min..max. */
static double scaled(char kind, const unsigned char *p, size_t n, double min, double max) {
	double steps = ldexp(1.0, 8 * (int) n);
	if (kind == 'U')
		return min + read_uint(p, n) * (max - min) / (steps - 1);
	return read_int(p, n) * (max - min) / (steps - 2);
}

/* The ST 0601 checksum: 16-bit running sum, even bytes in the high half. */
static unsigned checksum(const unsigned char *p, size_t n) {
	unsigned sum = 0;
	for (size_t i = 0; i < n; i++)
		sum += p[i] << (8 * ((i + 1) % 2));
	return sum & 0xFFFF;
}

/* ---- decoding ---- */

static void decode_security(const unsigned char *set, size_t len, item_list *out) {
	size_t pos = 0, n;
	unsigned tag;
	const unsigned char *v;
	while (next_item(set, len, &pos, &tag, &v, &n)) {
		if (tag < 1 || tag > 22)
			continue;
		if (ST0102[tag] == 'I' && n >= 1 && n <= 4) {
			item *it = new_item(SECURITY(tag), T_INT);
			it->v.i = (jint) read_uint(v, n);
			push(out, it);
		} else if (ST0102[tag] == 'A') {
			push(out, text_item(SECURITY(tag), v, n));
		} else if (ST0102[tag] == 'B') {
			push(out, data_item(SECURITY(tag), T_BYTES, v, (int) n, 1));
		}
	}
}

/* One item per pack of the VTarget series: each pack with its BER length before it. */
static void decode_vmti_targets(const unsigned char *set, size_t len, item_list *out) {
	size_t pos = 0, n;
	unsigned tag;
	const unsigned char *v;
	while (next_item(set, len, &pos, &tag, &v, &n)) {
		if (tag != VMTI_VTARGET_SERIES)
			continue;
		size_t p = 0, plen, used;
		while (p < n && ber_length(v + p, n - p, &plen, &used) && plen <= n - p - used) {
			push(out, data_item(VMTI_TARGET_SET_ID, T_BYTES, v + p + used, (int) plen, 1));
			p += used + plen;
		}
	}
}

/* One UAS Datalink LS packet: key, BER length, then its items in value. */
static void decode_packet(const unsigned char *packet, const unsigned char *value, size_t len,
		int structured, item_list *out) {
	size_t pos = 0, n;
	unsigned tag;
	const unsigned char *v;
	int have_sum = 0, have_lat = 0, have_lon = 0;
	unsigned sum = 0, given = 0;
	double centre_lat = 0, centre_lon = 0;

	/* Check first: a packet cut short or with a wrong checksum gives nothing. */
	while (pos < len) {
		if (!next_item(value, len, &pos, &tag, &v, &n))
			return;
		if (tag == 1 && n == 2) {
			have_sum = 1;
			given = (unsigned) read_uint(v, 2);
			sum = checksum(packet, v - packet);
		} else if (tag == 23 && n >= 1 && n <= 8) {
			centre_lat = scaled('S', v, n, ST0601[23].min, ST0601[23].max);
			have_lat = 1;
		} else if (tag == 24 && n >= 1 && n <= 8) {
			centre_lon = scaled('S', v, n, ST0601[24].min, ST0601[24].max);
			have_lon = 1;
		}
	}
	if (!have_sum || sum != given)
		return;

	pos = 0;
	while (next_item(value, len, &pos, &tag, &v, &n)) {
		if (tag >= sizeof ST0601 / sizeof ST0601[0] || !ST0601[tag].kind)
			continue;
		const tag_format *f = &ST0601[tag];
		int numeric = strchr("USIOF", f->kind) != NULL;
		if (numeric && (n < 1 || n > 4))
			continue;
		item *it = NULL;
		switch (f->kind) {
		case 'U':
		case 'S':
			it = new_item(tag, T_DOUBLE);
			it->v.d = scaled(f->kind, v, n, f->min, f->max);
			break;
		case 'O':
			/* Latitudes on even tags, longitudes on odd; absolute, from the frame centre. */
			if (tag % 2 == 0 ? !have_lat : !have_lon)
				break;
			it = new_item(tag, T_DOUBLE);
			it->v.d = scaled('S', v, n, f->min, f->max) + (tag % 2 == 0 ? centre_lat : centre_lon);
			break;
		case 'F':
			/* Full corners 82 to 89 give the IDs of the offset corners 26 to 33. */
			it = new_item(tag - 56, T_DOUBLE);
			it->v.d = scaled('S', v, n, f->min, f->max);
			break;
		case 'I':
			it = new_item(tag, T_INT);
			it->v.i = (jint) read_uint(v, n);
			break;
		case 'T':
			if (n < 1 || n > 8)
				break;
			it = new_item(tag, T_LONG);
			it->v.l = (jlong) read_uint(v, n);
			break;
		case 'A':
			it = text_item(tag, v, n);
			break;
		case 'B':
			it = data_item(tag, T_BYTES, v, (int) n, 1);
			break;
		case 'X':
			decode_security(v, n, out);
			break;
		case 'V':
			it = data_item(tag, T_BYTES, v, (int) n, 1);
			if (structured) {
				push(out, it);
				it = NULL;
				decode_vmti_targets(v, n, out);
			}
			break;
		}
		if (it)
			push(out, it);
	}
}

/* Every UAS Datalink LS packet of a block; other bytes are skipped. */
static void decode_block(const klvdata *data, int structured, item_list *out) {
	const unsigned char *b = data->bytes;
	size_t pos = 0;
	while (pos + sizeof UAS_LS_KEY <= data->len) {
		if (memcmp(b + pos, UAS_LS_KEY, sizeof UAS_LS_KEY) != 0) {
			pos++;
			continue;
		}
		size_t start = pos + sizeof UAS_LS_KEY, len, used;
		if (!ber_length(b + start, data->len - start, &len, &used)
				|| len > data->len - start - used)
			return;
		decode_packet(b + pos, b + start + used, len, structured, out);
		pos = start + used + len;
	}
}

/* ---- JNI ---- */

#define ITEM_CLASS "com/ralvaza/pgscmedia/frameaccess/DecodedMetadataItem"
#define KLV(name) Java_com_ralvaza_pgscmedia_frameaccess_KLVData_##name
#define ITEM(name) Java_com_ralvaza_pgscmedia_frameaccess_DecodedMetadataItem_##name
#define DECODER(name) Java_com_ralvaza_pgscmedia_frameaccess_MediaMetadataDecoder_##name

static jlong to_ptr(void *p) {
	return (jlong) (intptr_t) p;
}

static void *from_ptr(jlong p) {
	return (void *) (intptr_t) p;
}

/* DecodedMetadataItem objects through its (long, boolean) constructor. */
static jobjectArray to_java(JNIEnv *env, item_list *list, jboolean owned) {
	jclass cls = (*env)->FindClass(env, ITEM_CLASS);
	if (cls == NULL)
		return NULL;
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(JZ)V");
	jobjectArray array = (*env)->NewObjectArray(env, list->n, cls, NULL);
	for (int i = 0; array != NULL && i < list->n; i++) {
		jobject obj = (*env)->NewObject(env, cls, ctor, to_ptr(list->v[i]), owned);
		if (obj == NULL)
			return NULL;
		(*env)->SetObjectArrayElement(env, array, i, obj);
		(*env)->DeleteLocalRef(env, obj);
	}
	return array;
}

JNIEXPORT jlong JNICALL KLV(createNative)(JNIEnv *env, jclass cls, jbyteArray bytes) {
	jsize len = (*env)->GetArrayLength(env, bytes);
	klvdata *data = malloc(sizeof *data + len + 1);
	data->len = len;
	(*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) data->bytes);
	return to_ptr(data);
}

JNIEXPORT void JNICALL KLV(destroyNative)(JNIEnv *env, jclass cls, jlong ptr) {
	free(from_ptr(ptr));
}

JNIEXPORT jlong JNICALL ITEM(createNative__II)(JNIEnv *env, jclass cls, jint id, jint value) {
	item *it = new_item(id, T_INT);
	it->v.i = value;
	return to_ptr(it);
}

JNIEXPORT jlong JNICALL ITEM(createNative__IJ)(JNIEnv *env, jclass cls, jint id, jlong value) {
	item *it = new_item(id, T_LONG);
	it->v.l = value;
	return to_ptr(it);
}

JNIEXPORT jlong JNICALL ITEM(createNative__ID)(JNIEnv *env, jclass cls, jint id, jdouble value) {
	item *it = new_item(id, T_DOUBLE);
	it->v.d = value;
	return to_ptr(it);
}

JNIEXPORT jlong JNICALL ITEM(createNative__ILjava_lang_String_2)(JNIEnv *env, jclass cls, jint id, jstring value) {
	jsize len = (*env)->GetStringLength(env, value);
	item *it = new_item(id, T_STRING);
	it->data = malloc(len * sizeof(jchar) + 1);
	it->len = len;
	(*env)->GetStringRegion(env, value, 0, len, it->data);
	return to_ptr(it);
}

JNIEXPORT jlong JNICALL ITEM(createNative__I_3B)(JNIEnv *env, jclass cls, jint id, jbyteArray value) {
	jsize len = (*env)->GetArrayLength(env, value);
	item *it = new_item(id, T_BYTES);
	it->data = malloc(len + 1);
	it->len = len;
	(*env)->GetByteArrayRegion(env, value, 0, len, it->data);
	return to_ptr(it);
}

JNIEXPORT jlong JNICALL ITEM(duplicateNative)(JNIEnv *env, jclass cls, jlong ptr) {
	item *src = from_ptr(ptr);
	if (src == NULL)
		return 0;
	item *it = src->data == NULL ? new_item(src->id, src->type)
			: data_item(src->id, src->type, src->data, src->len,
					src->type == T_STRING ? sizeof(jchar) : 1);
	it->v = src->v;
	return to_ptr(it);
}

JNIEXPORT void JNICALL ITEM(destroyNative)(JNIEnv *env, jclass cls, jlong ptr) {
	if (ptr != 0)
		free_item(from_ptr(ptr));
}

JNIEXPORT jint JNICALL ITEM(getNativeID)(JNIEnv *env, jclass cls, jlong ptr) {
	item *it = from_ptr(ptr);
	return it == NULL ? -1 : it->id;
}

static jobject box(JNIEnv *env, const char *name, const char *sig, jvalue value) {
	jclass cls = (*env)->FindClass(env, name);
	if (cls == NULL)
		return NULL;
	jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", sig);
	return (*env)->CallStaticObjectMethodA(env, cls, valueOf, &value);
}

JNIEXPORT jobject JNICALL ITEM(getValueNative)(JNIEnv *env, jclass cls, jlong ptr) {
	item *it = from_ptr(ptr);
	jvalue v;
	switch (it->type) {
	case T_INT:
		v.i = it->v.i;
		return box(env, "java/lang/Integer", "(I)Ljava/lang/Integer;", v);
	case T_LONG:
		v.j = it->v.l;
		return box(env, "java/lang/Long", "(J)Ljava/lang/Long;", v);
	case T_DOUBLE:
		v.d = it->v.d;
		return box(env, "java/lang/Double", "(D)Ljava/lang/Double;", v);
	case T_STRING:
		return (*env)->NewString(env, it->data, it->len);
	default: {
		jbyteArray bytes = (*env)->NewByteArray(env, it->len);
		if (bytes != NULL)
			(*env)->SetByteArrayRegion(env, bytes, 0, it->len, it->data);
		return bytes;
	}
	}
}

JNIEXPORT jlong JNICALL DECODER(createNative)(JNIEnv *env, jclass cls) {
	return to_ptr(calloc(1, sizeof(decoder)));
}

JNIEXPORT void JNICALL DECODER(clearNative)(JNIEnv *env, jclass cls, jlong ptr) {
	decoder *d = from_ptr(ptr);
	while (d->items != NULL) {
		item *next = d->items->next;
		free_item(d->items);
		d->items = next;
	}
}

JNIEXPORT void JNICALL DECODER(destroyNative)(JNIEnv *env, jclass cls, jlong ptr) {
	DECODER(clearNative)(env, cls, ptr);
	free(from_ptr(ptr));
}

JNIEXPORT void JNICALL DECODER(setStructuredItemDecodeEnabledNative)(JNIEnv *env, jclass cls, jlong ptr, jboolean enabled) {
	((decoder *) from_ptr(ptr))->structured = enabled;
}

/* Items of a decoder instance stay its own until cleared. */
JNIEXPORT jobjectArray JNICALL DECODER(decodeKLVNative__JJ)(JNIEnv *env, jclass cls, jlong ptr, jlong data) {
	decoder *d = from_ptr(ptr);
	item_list list = {0};
	decode_block(from_ptr(data), d->structured, &list);
	for (int i = 0; i < list.n; i++) {
		list.v[i]->next = d->items;
		d->items = list.v[i];
	}
	jobjectArray array = to_java(env, &list, JNI_FALSE);
	free(list.v);
	return array;
}

/* Items of the static decode own themselves. */
JNIEXPORT jobjectArray JNICALL DECODER(decodeKLVNative__JZ)(JNIEnv *env, jclass cls, jlong data, jboolean structured) {
	item_list list = {0};
	decode_block(from_ptr(data), structured, &list);
	jobjectArray array = to_java(env, &list, JNI_TRUE);
	free(list.v);
	return array;
}

#define ID_GETTER(name, value) \
	JNIEXPORT jint JNICALL ITEM(getMETADATA_1ITEMID_1##name)(JNIEnv *env, jclass cls) { return value; }
ITEM_IDS(ID_GETTER)
