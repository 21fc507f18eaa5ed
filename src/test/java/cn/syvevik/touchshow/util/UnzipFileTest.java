/*
 * Plain JUnit tests of UnzipFile, without Robolectric. zip() writes each entry with its own name
 * as content into a fresh temporary file, so an unzipped file can be checked by reading it back;
 * each test unpacks into a "model" folder in the temporary root.
 */
package cn.syvevik.touchshow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The unzip that the 3D model loads rest on.
 */
public class UnzipFileTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String zip(String... names) throws Exception {
		File zip = folder.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : names) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
			}
		}
		return zip.getPath();
	}

	@Test
	public void unzipsNestedEntries() throws Exception {
		File dir = new File(folder.getRoot(), "model");
		// The nested entry has to land under textures/, which unzip creates, and its content is
		// its name.
		assertTrue(new UnzipFile().unzip(zip("model.obj", "textures/skin.png"), dir.getPath()));
		assertEquals("textures/skin.png", new String(Files.readAllBytes(new File(dir, "textures/skin.png").toPath())));
	}

	@Test
	public void cancelledOrEscapingUnzipWritesNothing() throws Exception {
		File dir = new File(folder.getRoot(), "model");
		UnzipFile cancelled = new UnzipFile();
		// With isCancel set before the call, unzip returns false and no entry is written.
		cancelled.isCancel = true;
		assertFalse(cancelled.unzip(zip("model.obj"), dir.getPath()));
		assertFalse(new File(dir, "model.obj").exists());

		// "../outside.txt" would resolve to the temporary root; unzip returns false and nothing
		// appears there.
		assertFalse(new UnzipFile().unzip(zip("../outside.txt"), dir.getPath()));
		assertFalse(new File(folder.getRoot(), "outside.txt").exists());
	}
}
