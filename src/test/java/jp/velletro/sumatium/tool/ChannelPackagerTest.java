/*
 * Runs ChannelPackager.main end to end on a small sample APK and checks the channel APKs it writes
 * by decoding their binary XML into text. Each run writes the CHANNELS JSON to a temporary file
 * through channels(). It passes four arguments to main: that file's path, the input APK, an output
 * folder and a channel title. It then opens "<title>_<input file name>" in that folder. dump and
 * node flatten an AXML entry into one line per element, so an ordered run of elements can be
 * matched with a plain substring check. The last two tests cover ZipFileUtil's handling of unzip
 * paths and ChannelPackager.ByteIndexOf.
 */
package jp.velletro.sumatium.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pxb.android.axml.AxmlReader;
import pxb.android.axml.AxmlVisitor;
import pxb.android.axml.NodeVisitor;
import pxb.android.axml.Util;

public class ChannelPackagerTest {
	/**
	 * Built with aapt against framework-res.apk: package com.example.app, application ".App",
	 * activity "Main", service "com.other.Sync", meta-data CHANNEL="old", res/layout/main.xml with
	 * app:size in the app's own namespace, assets/data.bin stored (-0 bin), and META-INF/MANIFEST.MF.
	 */
	static final String APK = "src/test/resources/sample.apk";
	/**
	 * In ch1 the pipe-separated names pair by position with the pipe-separated values, giving
	 * CHANNEL=c1 and STORE=s1, and it has an endname. plain sets only CHANNEL and has no endname.
	 * off has channel_state 0, which the tests expect to be treated like an unknown title.
	 */
	static final String CHANNELS = "[{\"channel_title\":\"ch1\",\"channel_state\":1,\"channel_endname\":\"ch1\","
			+ "\"channel_name\":\"CHANNEL|STORE\",\"channel_value\":\"c1|s1\"},"
			+ "{\"channel_title\":\"plain\",\"channel_state\":1,\"channel_name\":\"CHANNEL\",\"channel_value\":\"p\"},"
			+ "{\"channel_title\":\"off\",\"channel_state\":0,\"channel_name\":\"CHANNEL\",\"channel_value\":\"x\"}]";

	/**
	 * Each test gets a fresh folder that is deleted afterwards. newFolder throws when the name
	 * already exists, so pack can be called only once per test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void channelWithEndnameRenamesPackage() throws Exception {
		// Left by an earlier run of another sample.apk.
		File stale = new File(System.getProperty("java.io.tmpdir"), "apks/sample/stale.txt");
		// mkdirs and createNewFile return false instead of failing when the path already exists,
		// so reruns still work.
		stale.getParentFile().mkdirs();
		stale.createNewFile();
		ZipFile apk = pack("ch1");
		// The output must drop META-INF and must not pick up the leftover file in the shared
		// apks/sample folder, whose name matches sample.apk's base name.
		assertTrue(apk.stream().noneMatch(e -> e.getName().startsWith("META-INF") || e.getName().equals("stale.txt")));
		String manifest = dump(apk, "AndroidManifest.xml");
		assertTrue(manifest, manifest.contains(" package=\"com.example.app.ch1\""));
		// Relative class names ".App" and "Main" must be resolved against the old package, while
		// the already qualified com.other.Sync stays as it is. The original CHANNEL entry survives
		// as CHANNEL_oral, and the new entries follow it in this order.
		assertTrue(manifest, manifest.contains("\napplication android:name=\"com.example.app.App\""
				+ "\nactivity android:name=\"com.example.app.Main\"\nservice android:name=\"com.other.Sync\""
				+ "\nmeta-data android:name=\"CHANNEL_oral\" android:value=\"old\""
				+ "\nmeta-data android:name=\"CHANNEL\" android:value=\"c1\""
				+ "\nmeta-data android:name=\"STORE\" android:value=\"s1\""));
		// The app namespace URI ends in the package name after its last slash, so dump prints the
		// renamed namespace as the prefix com.example.app.ch1.
		assertTrue(dump(apk, "res/layout/main.xml").contains(" com.example.app.ch1:size=\"1\""));
		byte[] arsc = Util.readIs(apk.getInputStream(apk.getEntry("resources.arsc")));
		// Package names in the table are UTF-16LE and zero-padded. The trailing char16 zero checks
		// that the name ends exactly after ch1, and > 0 rules out the -1 that means "not found".
		assertTrue(ChannelPackager.ByteIndexOf(arsc, "com.example.app.ch1\0".getBytes(StandardCharsets.UTF_16LE), 0) > 0);
		assertEquals(ZipEntry.STORED, apk.getEntry("resources.arsc").getMethod());
		assertEquals(ZipEntry.STORED, apk.getEntry("assets/data.bin").getMethod());
	}

	@Test
	public void channelWithEndnameAndNoLayouts() throws Exception {
		// Copies sample.apk without its res/layout entries, so renaming must also work when there
		// are no layouts to rewrite.
		File apk = new File(tmp.getRoot(), "nolayout.apk");
		try (ZipFile in = new ZipFile(APK); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			for (ZipEntry entry : Collections.list(in.entries())) {
				if (!entry.getName().startsWith("res/layout")) {
					out.putNextEntry(new ZipEntry(entry.getName()));
					out.write(Util.readIs(in.getInputStream(entry)));
				}
			}
		}
		File out = tmp.newFolder("out");
		ChannelPackager.main(new String[] { channels(), apk.getPath(), out.getPath(), "ch1" });
		// The output name is the title, an underscore, then the input file name.
		String manifest = dump(new ZipFile(new File(out, "ch1_nolayout.apk")), "AndroidManifest.xml");
		assertTrue(manifest, manifest.contains(" package=\"com.example.app.ch1\""));
	}

	@Test
	public void channelWithoutEndnameChangesOnlyMetadata() throws Exception {
		ZipFile apk = pack("plain");
		ZipFile in = new ZipFile(APK);
		String manifest = dump(apk, "AndroidManifest.xml");
		assertTrue(manifest, manifest.contains(" package=\"com.example.app\""));
		// Without an endname, the package and the relative names stay as they were, and only the
		// meta-data changes.
		assertTrue(manifest, manifest.contains("\napplication android:name=\".App\"\nactivity android:name=\"Main\""
				+ "\nservice android:name=\"com.other.Sync\"\nmeta-data android:name=\"CHANNEL_oral\" android:value=\"old\""
				+ "\nmeta-data android:name=\"CHANNEL\" android:value=\"p\""));
		// Files outside the manifest must come out byte-identical to the input.
		for (String name : new String[] { "res/layout/main.xml", "resources.arsc" }) {
			assertArrayEquals(name, Util.readIs(in.getInputStream(in.getEntry(name))),
					Util.readIs(apk.getInputStream(apk.getEntry(name))));
		}
	}

	@Test
	public void unknownOrDisabledTitleWritesNoApk() throws Exception {
		for (String title : new String[] { "nope", "off" }) {
			// This folder is never created here. out.list() would return null and throw, so main
			// must create the folder even when it writes nothing.
			File out = new File(tmp.getRoot(), title);
			PrintStream stdout = System.out;
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			System.setOut(new PrintStream(printed, true));
			try {
				ChannelPackager.main(new String[] { channels(), APK, out.getPath(), title });
			} finally {
				// Restoring in finally keeps a throwing main from leaving System.out redirected
				// for later tests.
				System.setOut(stdout);
			}
			// trim drops the line separator that println adds.
			assertEquals("channel config not found:" + title, printed.toString().trim());
			assertEquals(0, out.list().length);
		}
	}

	@Test
	public void unzipSkipsEntriesOutsideTarget() throws Exception {
		File zip = tmp.newFile("evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// "../escaped.txt" points into the parent of the unzip target.
			for (String name : new String[] { "../escaped.txt", "kept.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(1);
			}
		}
		// The target is nested so that the escaped path, target/escaped.txt, still lies inside the
		// temporary folder and can be checked.
		File dir = tmp.newFolder("target", "inner");
		ZipFileUtil.unzipFileIntoDirectory(new ZipFile(zip), dir);
		assertFalse(new File(dir.getParentFile(), "escaped.txt").exists());
		assertTrue(new File(dir, "kept.txt").exists());
	}

	@Test
	public void byteIndexOf() {
		assertEquals(1, ChannelPackager.ByteIndexOf(new byte[] { 1, 2, 3 }, new byte[] { 2, 3 }, 0));
		// Longer than 11 bytes: each decoy differs only in the first, the second or the second-to-last
		// byte.
		byte[] find = "abcdefghijkl".getBytes(StandardCharsets.US_ASCII);
		// With 12 bytes per segment plus a dash, the decoys start at 0, 13 and 26 and the real
		// match at 39.
		byte[] searched = "Xbcdefghijkl-aXcdefghijkl-abcdefghijXl-abcdefghijkl".getBytes(StandardCharsets.US_ASCII);
		assertEquals(39, ChannelPackager.ByteIndexOf(searched, find, 0));
		// Starting at 40 passes the only match, so the result is -1.
		assertEquals(-1, ChannelPackager.ByteIndexOf(searched, find, 40));
	}

	private ZipFile pack(String title) throws Exception {
		File out = tmp.newFolder("out");
		ChannelPackager.main(new String[] { channels(), APK, out.getPath(), title });
		return new ZipFile(new File(out, title + "_sample.apk"));
	}

	private String channels() throws IOException {
		File file = new File(tmp.getRoot(), "channels.json");
		// The file is rewritten on every call, so calling channels() more than once in a test
		// gives the same path and content.
		Files.write(file.toPath(), CHANNELS.getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/**
	 * One line a node: its name, then each attribute as prefix:name="value", the prefix being the
	 * namespace's last segment.
	 */
	private static String dump(ZipFile apk, String entry) throws IOException {
		StringBuilder out = new StringBuilder();
		// Only the root element reaches child here; node then recurses, so elements print depth
		// first in document order.
		new AxmlReader(Util.readIs(apk.getInputStream(apk.getEntry(entry)))).accept(new AxmlVisitor() {
			@Override
			public NodeVisitor child(String ns, String name) {
				return node(out, name);
			}
		});
		return out.toString();
	}

	private static NodeVisitor node(StringBuilder out, String nodeName) {
		// Each element starts on a new line, so assertions anchored with "\n" match whole
		// elements. Values print through append(Object), so an integer shows as "1".
		out.append('\n').append(nodeName);
		return new NodeVisitor() {
			@Override
			public void attr(String ns, String name, int resourceId, int type, Object val) {
				// A null namespace prints a bare name, and the Android namespace prints as
				// "android:" because its URI ends in /android.
				String prefix = ns == null ? "" : ns.substring(ns.lastIndexOf('/') + 1) + ":";
				out.append(' ').append(prefix).append(name).append("=\"").append(val).append('"');
			}

			@Override
			public NodeVisitor child(String ns, String name) {
				return node(out, name);
			}
		};
	}
}
