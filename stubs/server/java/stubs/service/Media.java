/*
 * Part of the replacement of the video service that the app talks to (the real service can't be
 * had): the media it serves, made on request. Pictures are plain one-colour PNGs; the TS stream is
 * MPEG-TS packets whose first one carries an MPEG-2 sequence header with the picture size, then
 * filler; the MP4 is an ftyp box and an mdat box of filler; the update package is an APK whose
 * manifest names the app's package and the new version, with filler code. The same
 * name always gives the same bytes, so a download can resume.
 */
package stubs.service;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Media {

	private static final int TS_PACKET = 188;

	/** A width x height PNG of one colour (0xRRGGBB). */
	public static byte[] png(int width, int height, int rgb) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < height; y++) {
			raw.write(0);
			for (int x = 0; x < width; x++) {
				raw.write(rgb >> 16 & 0xff);
				raw.write(rgb >> 8 & 0xff);
				raw.write(rgb & 0xff);
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw.toByteArray());
		deflater.finish();
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (!deflater.finished()) {
			packed.write(buffer, 0, deflater.deflate(buffer));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", packed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes("US-ASCII");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}

	/**
	 * A TS stream of about size bytes: packets on PID 0x100, the first opening a video PES whose
	 * sequence header gives width x height.
	 */
	public static byte[] ts(String seed, int size, int width, int height) {
		Random random = new Random(seed.hashCode());
		int packets = size / TS_PACKET;
		byte[] data = new byte[packets * TS_PACKET];
		for (int p = 0; p < packets; p++) {
			int o = p * TS_PACKET;
			data[o] = 0x47;
			data[o + 1] = (byte) (p == 0 ? 0x41 : 0x01);
			data[o + 2] = 0x00;
			data[o + 3] = (byte) (0x10 | (p & 0x0f));
			byte[] payload = new byte[TS_PACKET - 4];
			random.nextBytes(payload);
			for (int i = 0; i + 2 < payload.length; i++) {
				if (payload[i] == 0 && payload[i + 1] == 0) {
					payload[i + 1] = 0x55;// no start codes in the filler
				}
			}
			if (p == 0) {
				byte[] head = { 0, 0, 1, (byte) 0xe0, 0, 0, (byte) 0x80, 0, 0, // PES header
						0, 0, 1, (byte) 0xb3, (byte) (width >> 4), (byte) ((width & 0x0f) << 4 | height >> 8),
						(byte) height, 0x13, (byte) 0xff, (byte) 0xff, (byte) 0xe0, 0x18 };
				System.arraycopy(head, 0, payload, 0, head.length);
			}
			System.arraycopy(payload, 0, data, o + 4, payload.length);
		}
		return data;
	}

	/** An MP4 of size bytes: an ftyp box, then an mdat box of filler. */
	public static byte[] mp4(String seed, int size) {
		byte[] data = new byte[size];
		new Random(seed.hashCode()).nextBytes(data);
		byte[] ftyp = { 0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1' };
		System.arraycopy(ftyp, 0, data, 0, ftyp.length);
		int mdat = size - ftyp.length;
		byte[] box = { (byte) (mdat >> 24), (byte) (mdat >> 16), (byte) (mdat >> 8), (byte) mdat, 'm', 'd', 'a', 't' };
		System.arraycopy(box, 0, data, ftyp.length, box.length);
		return data;
	}

	/**
	 * The update package: a zip with a binary AndroidManifest.xml naming the app's package and
	 * the version (what the installer and PackageManager.getPackageArchiveInfo read), an entry
	 * naming the version and its changes, and filler code.
	 */
	public static byte[] updatePackage(String pkg, String version, String changes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		zip.write(manifest(pkg, version));
		zip.closeEntry();
		zip.putNextEntry(new ZipEntry("version.txt"));
		zip.write(("version " + version + "\n" + changes + "\n").getBytes("UTF-8"));
		zip.closeEntry();
		zip.putNextEntry(new ZipEntry("classes.dex"));
		byte[] filler = new byte[64 * 1024];
		new Random(version.hashCode()).nextBytes(filler);
		zip.write(filler);
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	/**
	 * &lt;manifest package=PKG android:versionCode=N android:versionName=VERSION/&gt; in Android's
	 * binary XML: string pool, resource ids of the two android attributes, namespace and element
	 * chunks. N is the version's digits ("2.0" gives 20).
	 */
	private static byte[] manifest(String pkg, String version) throws IOException {
		String digits = version.replaceAll("\\D", "");
		int code = digits.length() == 0 ? 1 : Integer.parseInt(digits.substring(0, Math.min(digits.length(), 9)));
		String[] strings = { "versionCode", "versionName", "android", "http://schemas.android.com/apk/res/android",
				"package", "manifest", pkg, version };
		Le pool = new Le();
		int offset = 0;
		Le data = new Le();
		for (String s : strings) {
			pool.i32(offset);
			data.i16(s.length());
			for (char c : s.toCharArray()) {
				data.i16(c);
			}
			data.i16(0);
			offset = data.size();
		}
		while (data.size() % 4 != 0) {
			data.write(0);
		}
		Le xml = new Le();
		xml.chunk(0x0001, 28, 28 + pool.size() + data.size()).i32(strings.length).i32(0).i32(0)
				.i32(28 + pool.size()).i32(0).bytes(pool.toByteArray());
		xml.bytes(data.toByteArray());
		xml.chunk(0x0180, 8, 16).i32(0x0101021b).i32(0x0101021c);
		xml.chunk(0x0100, 16, 24).i32(1).i32(-1).i32(2).i32(3);
		xml.chunk(0x0102, 16, 36 + 3 * 20).i32(1).i32(-1).i32(-1).i32(5).i16(20).i16(20).i16(3).i16(0).i16(0).i16(0);
		xml.i32(3).i32(0).i32(-1).i16(8).i16(0x1000).i32(code);
		xml.i32(3).i32(1).i32(7).i16(8).i16(0x0300).i32(7);
		xml.i32(-1).i32(4).i32(6).i16(8).i16(0x0300).i32(6);
		xml.chunk(0x0103, 16, 24).i32(1).i32(-1).i32(-1).i32(5);
		xml.chunk(0x0101, 16, 24).i32(1).i32(-1).i32(2).i32(3);
		return new Le().chunk(0x0003, 8, 8 + xml.size()).bytes(xml.toByteArray()).toByteArray();
	}

	/** Little-endian writes. */
	private static class Le extends ByteArrayOutputStream {
		Le i16(int v) {
			write(v);
			write(v >> 8);
			return this;
		}

		Le i32(int v) {
			return i16(v).i16(v >> 16);
		}

		Le chunk(int type, int headerSize, int size) {
			return i16(type).i16(headerSize).i32(size);
		}

		Le bytes(byte[] b) {
			write(b, 0, b.length);
			return this;
		}
	}
}
