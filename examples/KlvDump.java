import com.ralvaza.pgscmedia.frameaccess.DecodedMetadataItem;
import com.ralvaza.pgscmedia.frameaccess.KLVData;
import com.ralvaza.pgscmedia.frameaccess.MediaMetadataDecoder;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Prints the metadata items decoded from a file of KLV bytes, one per line.
 * Usage: KlvDump file.klv
 */
public class KlvDump {
	public static void main(String[] args) throws Exception {
		System.loadLibrary("pgscmedia");
		KLVData data = new KLVData(Files.readAllBytes(Paths.get(args[0])));
		MediaMetadataDecoder decoder = new MediaMetadataDecoder();
		for (DecodedMetadataItem item : decoder.decode(data).values()) {
			System.out.println(item);
		}
	}
}
