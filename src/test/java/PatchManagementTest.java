/*
 * Tests a patch tool against a throwaway server home. Each test starts from webapp SFMany at patch
 * 11, with two apprika jars and commons.jar. It zips a patch folder, applies it with doUpdate,
 * then undoes it with doRevert or main. Checks read back page text, build info, sorted WEB-INF/lib
 * names, the backup zip and the logs. Any failure must return false and leave the webapp as
 * assertOldWebapp expects.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PatchManagementTest
{
	/**
	 * Path under webapps; it holds patchNo 11 before an update and 12 after, the same numbers the
	 * update log must report.
	 */
	private static final String BUILD_INFO = "SFMany/WEB-INF/classes/conf/buildinfo.properties";

	/**
	 * JUnit makes a fresh folder per test, so home and the patch source folder never carry over
	 * between tests.
	 */
	@TempDir
	Path dir;

	private Path home;
	private Path webapp;

	/**
	 * Runs before every test; the empty backup and temp folders are where the tool writes its
	 * backup zip, logs and moved jars.
	 */
	@BeforeEach
	void makeServerHome() throws IOException
	{
		home = dir.resolve("home");
		webapp = home.resolve("webapps");
		write(webapp.resolve("SFMany/index.html"), "old page");
		write(webapp.resolve(BUILD_INFO), "build.patchNo=11\n");
		write(webapp.resolve("SFMany/WEB-INF/lib/apprika-sf-1.0.jar"), "sf 1.0");
		write(webapp.resolve("SFMany/WEB-INF/lib/apprika-app-1.0.jar"), "app 1.0");
		write(webapp.resolve("SFMany/WEB-INF/lib/commons.jar"), "commons");
		Files.createDirectories(home.resolve("backup"));
		Files.createDirectories(home.resolve("temp"));
	}

	@Test
	void applyCopiesPatchAndBacksUpReplacedFiles() throws IOException
	{
		// patch(true) ships apprika-sf-2.0.jar, so the old sf jar disappears while app 1.0 and
		// commons.jar stay.
		assertTrue(new PatchManagement(patch(true), home.toString()).doUpdate());

		assertEquals("new page", Files.readString(webapp.resolve("SFMany/index.html")));
		assertEquals("build.patchNo=12\n", Files.readString(webapp.resolve(BUILD_INFO)));
		assertEquals(List.of("apprika-app-1.0.jar", "apprika-sf-2.0.jar", "commons.jar"), libJars());
		// The backup zip keeps the replaced originals under SFMany paths, the displaced jar
		// included; the unzipped SFMany backup folder must not remain.
		try (ZipFile backup = new ZipFile(home.resolve("backup/SFMany.zip").toFile()))
		{
			assertEquals("old page", new String(backup.getInputStream(backup.getEntry("SFMany/index.html")).readAllBytes()));
			assertEquals("sf 1.0", new String(backup.getInputStream(backup.getEntry("SFMany/WEB-INF/lib/apprika-sf-1.0.jar")).readAllBytes()));
		}
		assertFalse(Files.exists(home.resolve("backup/SFMany")));
		final String log = Files.readString(home.resolve("backup/updateLog.txt"));
		assertTrue(log.contains("New Patch Number: 12"), log);
		assertTrue(log.contains("Existing Patch Number: 11"), log);
	}

	@Test
	void revertThroughMainRestoresOldFilesAndJars() throws IOException
	{
		final String patch = patch(true);
		assertTrue(new PatchManagement(patch, home.toString()).doUpdate());

		// Given the patch path and home after an update, main reverts and prints its result;
		// "true" means the revert succeeded.
		assertEquals("true", runMain(patch));
		assertOldWebapp();
		assertTrue(Files.exists(home.resolve("backup/restoreLog.txt")));
	}

	@Test
	void revertOfPatchWithoutJarsKeepsApprikaJars() throws IOException
	{
		// With no jar in the patch, the revert must still leave all three original jars in place.
		final String patch = patch(false);
		assertTrue(new PatchManagement(patch, home.toString()).doUpdate());
		assertEquals("new page", Files.readString(webapp.resolve("SFMany/index.html")));

		assertEquals("true", runMain(patch));
		assertOldWebapp();
	}

	@Test
	void failuresReturnFalseAndLeaveWebappAsItWas() throws IOException
	{
		final String missing = dir.resolve("missing.zip").toString();
		// Nothing has been applied in this fresh home, so there is nothing to revert.
		assertFalse(new PatchManagement(missing, home.toString()).doRevert());

		assertFalse(new PatchManagement(missing, home.toString()).doUpdate());
		// The error line is the tag, three spaces, then the patch path.
		assertTrue(Files.readString(home.resolve("backup/updateLog.txt")).contains("[ERROR]   " + missing), "error logged");
		assertOldWebapp();

		// A patch entry that climbs out of the temp folder fails the extraction.
		final Path outside = dir.resolve("outside.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(outside)))
		{
			out.putNextEntry(new ZipEntry("../escaped.txt"));
		}
		assertFalse(new PatchManagement(outside.toString(), home.toString()).doUpdate());
		// deleteIfExists returns false only when no such file exists, so a file one level above
		// the system temp folder fails the test.
		assertFalse(Files.deleteIfExists(Path.of(System.getProperty("java.io.tmpdir"), "..", "escaped.txt")), "written outside the temp folder");
		assertOldWebapp();

		// A backup zip that can't be written stops the update, and the jars moved for it go back.
		Files.createDirectory(home.resolve("backup/SFMany.zip"));
		assertFalse(new PatchManagement(patch(true), home.toString()).doUpdate());
		assertOldWebapp();
		Files.delete(home.resolve("backup/SFMany.zip"));

		// A runtime jar that can't be moved aside stops the revert, and the jars moved before it go back.
		// Blocking each jar in turn makes one of them fail after the other has moved, whatever the listing order.
		write(dir.resolve("patch/SFMany/WEB-INF/lib/apprika-app-2.0.jar"), "app 2.0");
		assertTrue(new PatchManagement(patch(true), home.toString()).doUpdate());
		for (final String blocked : List.of("apprika-app-2.0.jar", "apprika-sf-2.0.jar"))
		{
			// A directory named after the jar in home/temp blocks moving it there; it is not
			// removed, so the second pass blocks both jars.
			Files.createDirectory(home.resolve("temp").resolve(blocked));
			assertFalse(new PatchManagement(missing, home.toString()).doRevert());
			assertEquals("new page", Files.readString(webapp.resolve("SFMany/index.html")));
			assertEquals(List.of("apprika-app-2.0.jar", "apprika-sf-2.0.jar", "commons.jar"), libJars());
		}
	}

	/**
	 * The state makeServerHome builds, expected after every revert and failure.
	 */
	private void assertOldWebapp() throws IOException
	{
		assertEquals("old page", Files.readString(webapp.resolve("SFMany/index.html")));
		assertEquals("build.patchNo=11\n", Files.readString(webapp.resolve(BUILD_INFO)));
		assertEquals("sf 1.0", Files.readString(webapp.resolve("SFMany/WEB-INF/lib/apprika-sf-1.0.jar")));
		assertEquals(List.of("apprika-app-1.0.jar", "apprika-sf-1.0.jar", "commons.jar"), libJars());
	}

	/**
	 * Swaps System.out to capture what main prints; the finally restores it even if main throws.
	 */
	private String runMain(final String patch)
	{
		final PrintStream out = System.out;
		final ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try
		{
			PatchManagement.main(new String[] { patch, home.toString() });
		}
		finally
		{
			System.setOut(out);
		}
		return printed.toString().trim();
	}

	// Zips a patch folder the way "zip -r p.zip SFMany" does: folder entries before their files.
	private String patch(final boolean withJar) throws IOException
	{
		final Path src = dir.resolve("patch");
		write(src.resolve("SFMany/index.html"), "new page");
		write(src.resolve(BUILD_INFO), "build.patchNo=12\n");
		if (withJar)
		{
			write(src.resolve("SFMany/WEB-INF/lib/apprika-sf-2.0.jar"), "sf 2.0");
		}
		final Path zip = dir.resolve(withJar ? "jar-patch.zip" : "patch.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); Stream<Path> paths = Files.walk(src))
		{
			// skip(1) drops the root folder; sorting puts a parent before its children because its
			// path is a prefix of theirs.
			for (final Path path : (Iterable<Path>) paths.skip(1).sorted()::iterator)
			{
				// Zip names need '/', while relativize uses the platform separator.
				final String name = src.relativize(path).toString().replace(File.separatorChar, '/');
				// A trailing slash marks a folder entry.
				out.putNextEntry(new ZipEntry(Files.isDirectory(path) ? name + "/" : name));
				if (!Files.isDirectory(path))
				{
					out.write(Files.readAllBytes(path));
				}
				out.closeEntry();
			}
		}
		return zip.toString();
	}

	private List<String> libJars()
	{
		// File.list gives no fixed order, so the names are sorted before comparing.
		final List<String> names = new ArrayList<String>(List.of(webapp.resolve("SFMany/WEB-INF/lib").toFile().list()));
		names.sort(null);
		return names;
	}

	private static void write(final Path file, final String content) throws IOException
	{
		// Creates any missing parent folders first.
		Files.createDirectories(file.getParent());
		Files.writeString(file, content);
	}
}
