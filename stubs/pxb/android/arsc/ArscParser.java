/*
 * Stand-in for the axml jar's pxb.android.arsc.ArscParser, which has no addPkgName. It holds only
 * the members that ChannelPackager calls and is loaded ahead of the jar's class.
 */
package pxb.android.arsc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import pxb.android.ResConst;

public class ArscParser {
	private final byte[] data;

	public ArscParser(byte[] data) {
		this.data = data;
	}

	/**
	 * Returns a copy of the table in which the name of each package chunk becomes
	 * "<name>.<suffix>". The name is a zero-padded 128-char16 field at offset 12 of the chunk, so
	 * the table keeps its size.
	 */
	public byte[] addPkgName(String suffix) {
		byte[] out = data.clone();
		ByteBuffer buf = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
		for (int pos = buf.getShort(2) & 0xFFFF; pos + 8 <= out.length; pos += buf.getInt(pos + 4)) {
			if ((buf.getShort(pos) & 0xFFFF) != ResConst.RES_TABLE_PACKAGE_TYPE) {
				continue;
			}
			String name = new String(out, pos + 12, 256, StandardCharsets.UTF_16LE);
			if (name.indexOf(0) >= 0) {
				name = name.substring(0, name.indexOf(0));
			}
			byte[] renamed = (name + "." + suffix).getBytes(StandardCharsets.UTF_16LE);
			Arrays.fill(out, pos + 12, pos + 12 + 256, (byte) 0);
			System.arraycopy(renamed, 0, out, pos + 12, Math.min(renamed.length, 254));
		}
		return out;
	}
}
