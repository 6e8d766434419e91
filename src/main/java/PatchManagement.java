/*
 * Applies a zip patch to a web application deployed under a server home directory, and reverts it
 * from a backup zip. doUpdate extracts the patch into the JVM temp directory and records which
 * entries are files and which are directories. It then copies the deployed counterparts and moves
 * the flagged jars into backup/SFMany, zips that folder to backup/SFMany.zip, and copies the
 * extracted tree over webapps/SFMany. doRevert unzips that backup zip and parks the flagged
 * runtime jars in the server temp folder as a fallback. It then copies the backup tree over the
 * webapp and moves the jars back if a step fails. Both paths share the log buffer, the two entry
 * lists and the two jar flags; checkJarToUpdate sets the flags, the jar-moving methods read them,
 * so it must run first, and both paths end by deleting temp files and writing the log into the
 * backup folder.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class PatchManagement
{
	/**
	 * Server home directory passed to the constructor; every other server path below is derived
	 * from it.
	 */
	private String SERVER_HOME_PATH = null;
	/**
	 * Server temp folder where doRevert parks runtime jars; it already ends in "temp/", so it
	 * carries its own trailing separator.
	 */
	private String SERVER_HOME_TEMP = null;
	private String SERVER_WEBAPP_PATH = null;
	private String SERVER_BACKUP_PATH = null;
	private String PATCH_FILE_PATH = null;
	/**
	 * Patch archives are extracted straight into the JVM temp directory, so the patch tree lands
	 * at tmpdir/SFMany and is deleted from there afterwards.
	 */
	private static String TEMP_PATCH_EXTRACT_PATH = System.getProperty("java.io.tmpdir");
	/**
	 * Relative path of the build properties file, resolved both under the extracted patch and
	 * under the webapps folder.
	 */
	private static String BUILD_SIGNATURE_FILE_PATH = "SFMany/WEB-INF/classes/conf/buildinfo.properties";
	private static final String buildName = "SFMany";
	private static final String buildZip = "SFMany.zip";

	/**
	 * Example: with home /srv/app this is
	 * /srv/app/webapps/SFMany/WEB-INF/classes/conf/buildinfo.properties.
	 */
	private String SERVER_BUILDINFO_FILE = null;
	/**
	 * Zip entry names of extracted regular files, used by backupOldFiles to copy the deployed
	 * versions before they are overwritten.
	 */
	private List<String> filesToBeUpdated = new ArrayList<String>();
	/**
	 * Zip entry names of directories, recreated under the backup folder so the file copies there
	 * have parent folders.
	 */
	private List<String> dirToBeUpdated = new ArrayList<String>();
	/**
	 * Holds one run's messages; created anew at the start of doUpdate and doRevert and written to
	 * a file when they finish.
	 */
	private StringBuilder log = null;
	/**
	 * Set by checkJarToUpdate when the scanned lib folder holds a jar whose name contains
	 * apprika-sf; gates which deployed engine jars get moved aside.
	 */
	private boolean updateEngineJar = false;
	/**
	 * Set for other apprika- jars; names containing apprika-sf are tested first in an if/else, so
	 * they never set this flag.
	 */
	private boolean updateDomainAppJar = false;

	public PatchManagement(final String patchFilePath, final String homePath)
	{
		this.SERVER_HOME_PATH = homePath;
		this.SERVER_WEBAPP_PATH = SERVER_HOME_PATH + File.separator + "webapps";
		this.SERVER_BACKUP_PATH = SERVER_HOME_PATH + File.separator + "backup";
		this.PATCH_FILE_PATH = patchFilePath;
		this.SERVER_BUILDINFO_FILE = SERVER_WEBAPP_PATH + File.separator + BUILD_SIGNATURE_FILE_PATH;
		this.SERVER_HOME_TEMP = SERVER_HOME_PATH + File.separator + "temp/";

	}

	/**
	 * Runs the steps in order, stops at the first one that fails and logs which step it was;
	 * returns true only when the final copy succeeded.
	 */
	public boolean doUpdate()
	{
		log = new StringBuilder();
		boolean updated = false;

		try
		{
			// Extract patch file to temp directory
			if (extractToTemp())
			{
				// Do patch validations
				if (validatePatch())
				{
					// Check jar updated flags.
					checkJarToUpdate(TEMP_PATCH_EXTRACT_PATH);
					// Backup webapp folder
					if (backupOldFiles())
					{
						// Copy the updates
						updated = copyUpdates();

						if (!updated)
						{
							log.append("[ERROR]   Error while copying update files. Please try again.\n");
						}
					}
					else
					{
						log.append("[ERROR]   Error while getting backup of original files. Please try again.\n");
					}
				}
				else
				{
					log.append("[ERROR]   These Updates are not valid for current Build.\n");
				}
			}
			else
			{
				log.append("[ERROR]   Error while extrating update files. It is not valid update.");
			}
		}
		finally
		{
			// Delete temp files.
			deleteTempFiles();

			log.append("[INFO ]   Update Finish.");

			// The finally block runs even if a step throws, so temp cleanup and the log file
			// happen on every outcome; each run replaces the contents of updateLog.txt.
			log(SERVER_BACKUP_PATH + File.separator + "updateLog.txt");
		}
		return updated;
	}

	/**
	 * Streams each entry of the patch zip into the temp directory, recording entry names in
	 * filesToBeUpdated or dirToBeUpdated; returns false after logging if the archive is missing or
	 * any read or write throws.
	 */
	private boolean extractToTemp()
	{
		log.append("[INFO ]   Extracting Updates...\n");
		boolean ok = true;
		ZipInputStream zis = null;
		FileInputStream fis = null;
		try
		{
			int len;
			String filename;
			final byte[] buffer = new byte[1024];
			fis = new FileInputStream(PATCH_FILE_PATH);
			zis = new ZipInputStream(fis);

			ZipEntry ze = zis.getNextEntry();

			while (ze != null)
			{
				filename = ze.getName();

				log.append("          " + filename + "\n");

				// Every entry must stay inside the temp folder.
				if (!new File(TEMP_PATCH_EXTRACT_PATH + File.separator + filename).getCanonicalPath().startsWith(new File(TEMP_PATCH_EXTRACT_PATH).getCanonicalPath() + File.separator))
				{
					// Comparing canonical paths resolves any ".." segments, so an entry like ../x
					// fails the prefix test; the trailing separator also stops a sibling such as
					// tmpdir2 from matching.
					throw new IOException("Entry is outside of the temp folder: " + filename);
				}

				if (ze.isDirectory())
				{
					dirToBeUpdated.add(filename);
					// mkdir creates only one level, so a nested directory is created only if its
					// parent already exists.
					new File(TEMP_PATCH_EXTRACT_PATH + File.separator + filename).mkdir();
					zis.closeEntry();
					ze = zis.getNextEntry();
					continue;
				}
				// read returns -1 at the end of the current entry, not the whole archive, so the
				// loop below copies exactly one entry.
				final FileOutputStream fos = new FileOutputStream(TEMP_PATCH_EXTRACT_PATH + File.separator + filename);

				while ((len = zis.read(buffer, 0, buffer.length)) > -1)
				{
					fos.write(buffer, 0, len);
				}
				fos.flush();
				fos.close();
				zis.closeEntry();
				ze = zis.getNextEntry();
				// A file name is recorded only after its bytes are written, so an entry that fails
				// partway is not added to the list.
				filesToBeUpdated.add(filename);
			}
		}
		catch (final FileNotFoundException ex)
		{
			ok = false;
			log.append("[ERROR]   " + ex.getMessage() + "\n");
		}
		catch (final IOException ex)
		{
			ok = false;
			log.append("[ERROR]   " + ex.getMessage() + "\n");
		}
		finally
		{
			try
			{
				if (zis != null)
				{
					zis.close();
				}
				if (fis != null)
				{
					fis.close();
				}
			}
			catch (final IOException e)
			{
				// Can be ignored.
			}
		}
		log.append("[INFO ]   Extraction complete!\n");
		return ok;
	}

	/**
	 * Loads build.patchNo from the extracted patch's build properties and logs it beside the
	 * deployed number.
	 */
	private boolean validatePatch()
	{
		log.append("[INFO ]   Validating patch files... \n");
		// The patch number comparison is only logged; the patch is always accepted.
		boolean status = true;

		InputStream inputStream = null;
		try
		{
			final File buildInfoFile = new File(TEMP_PATCH_EXTRACT_PATH + File.separator + BUILD_SIGNATURE_FILE_PATH);
			final Properties prop = new Properties();
			inputStream = new FileInputStream(buildInfoFile);
			prop.load(inputStream);

			final String newPatchNo = prop.getProperty("build.patchNo");
			final Integer existingPatchNo = getExistingPatchNo();

			log.append("[INFO ]   New Patch Number: " + newPatchNo + "\n");
			log.append("[INFO ]   Existing Patch Number: " + existingPatchNo + "\n");

			// Example: a new number of 7 and an existing 6 differ by 1; any other difference
			// leaves status as it was, so the result does not depend on this test.
			if ((Integer.parseInt(newPatchNo) - existingPatchNo) == 1)
			{
				status = true;
			}
		}
		catch (final FileNotFoundException e)
		{
			// A missing properties file inside the patch is only logged, and validation still
			// passes.
			status = true;
			log.append("[ERROR]   " + e.getMessage() + "\n");
			// Do we need to info the user with the message at this point ?
		}
		catch (final IOException e)
		{
			status = true;
			log.append("[ERROR]   " + e.getMessage() + "\n");
			// Do we need to info the user with the message at this point ?
		}
		finally
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
			}
			catch (final IOException e)
			{
				// Do we need to info the user with the message at this point ?
			}
		}
		return status;
	}

	/**
	 * Scans extractPath/SFMany/WEB-INF/lib for apprika jars and sets the two flags from their
	 * names; this is the only place either flag changes, and it only ever sets them to true.
	 */
	private void checkJarToUpdate(final String extractPath)
	{
		final File libDir = new File(extractPath + File.separator + buildName + File.separator + "WEB-INF" + File.separator + "lib");
		if (libDir.exists() && libDir.isDirectory())
		{
			final File[] files = libDir.listFiles(new ApprikaJarFilter());
			if (null != files && files.length > 0)
			{
				for (final File file : files)
				{
					// Example: apprika-sf-core.jar contains apprika-sf and sets the engine flag;
					// apprika-domain.jar fails that test and sets the domain flag.
					if (file.getName().toLowerCase().indexOf("apprika-sf") != -1)
					{

						this.updateEngineJar = true;
					}
					else if (file.getName().toLowerCase().indexOf("apprika-") != -1)
					{
						this.updateDomainAppJar = true;
					}
				}
			}
		}
	}

	/**
	 * Rebuilds backup/SFMany, copies the deployed counterpart of each extracted file into it,
	 * moves the flagged jars in, and zips the result to backup/SFMany.zip for doRevert.
	 */
	private boolean backupOldFiles()
	{
		log.append("[INFO ]   Backing up existing files to be updated...\n");
		boolean backedup = true;
		try
		{
			final File buildBackup = new File(SERVER_BACKUP_PATH + File.separator + buildName);
			if (buildBackup.exists())
			{
				// Clears a backup left by an earlier run; deleteDirectory removes the folder
				// itself along with its contents.
				deleteDirectory(buildBackup);
			}
			else
			{
				buildBackup.mkdir();
			}

			for (final String path : dirToBeUpdated)
			{
				// Entry names are relative to the archive root, so each directory is recreated
				// under the backup path with the same layout it has under webapps.
				new File(SERVER_BACKUP_PATH + File.separator + path).mkdir();
			}

			File file = null;
			for (final String path : filesToBeUpdated)
			{
				file = new File(SERVER_WEBAPP_PATH + File.separator + path);
				// Files that are new in the patch have no deployed version, so they are skipped
				// rather than backed up.
				if (file.exists())
				{
					// Given a plain file, copyDirectory copies just that file, byte for byte, to
					// the mirrored backup path.
					copyDirectory(file, new File(SERVER_BACKUP_PATH + File.separator + path));
					log.append("          " + path + "\n");
				}
			}

			// Moves rather than copies the flagged apprika jars out of the webapp, so the old jars
			// go into the backup zip and the lib folder does not end up holding both old and new
			// jars.
			backupJarFiles();

			// Zipping comes last so the archive holds both the copied files and the moved jars;
			// deleteTempFiles later removes the unzipped folder once this zip exists.
			zipFolder(SERVER_BACKUP_PATH + File.separator + buildName, SERVER_BACKUP_PATH + File.separator + buildZip);
		}
		catch (final IOException ex)
		{
			log.append("[ERROR]   " + ex.getMessage() + "\n");
			backedup = false;
			// The update is not applied: put back the runtime jars moved to the backup folder.
			final File[] jars = new File(SERVER_BACKUP_PATH + File.separator + buildName + "/WEB-INF/lib/").listFiles(new ApprikaJarFilter());
			// listFiles returns null when the backup lib folder does not exist, so in that case
			// nothing is moved back.
			if (null != jars)
			{
				for (final File jar : jars)
				{
					jar.renameTo(new File(SERVER_WEBAPP_PATH + File.separator + buildName + "/WEB-INF/lib/", jar.getName()));
				}
			}
		}
		log.append("[INFO ]   Backup complete!\n");
		return backedup;
	}

	/**
	 * Moves only jars of the kinds the patch brings: engine jars when updateEngineJar is set, and
	 * other apprika- jars when updateDomainAppJar is set.
	 */
	private void backupJarFiles() throws IOException
	{
		final File libDir = new File(SERVER_WEBAPP_PATH + File.separator + buildName + File.separator + "WEB-INF" + File.separator + "lib");
		if (libDir.exists() && libDir.isDirectory())
		{
			final File[] files = libDir.listFiles(new ApprikaJarFilter());
			if (null != files && files.length > 0)
			{
				for (final File file : files)
				{
					if (file.getName().toLowerCase().indexOf("apprika-sf") != -1)
					{

						if (this.updateEngineJar)
						{
							log.append("          " + file.getName() + "\n");

							// renameTo moves the jar out of the webapp lib folder into the backup
							// tree instead of copying it.
							file.renameTo(new File(SERVER_BACKUP_PATH + File.separator + buildName + "/WEB-INF/lib/", file.getName()));
						}
					}
					else if (file.getName().toLowerCase().indexOf("apprika-") != -1)
					{
						if (this.updateDomainAppJar)
						{
							log.append("          " + file.getName() + "\n");

							file.renameTo(new File(SERVER_BACKUP_PATH + File.separator + buildName + "/WEB-INF/lib/", file.getName()));
						}
					}
				}
			}
		}

	}

	/**
	 * Copies the whole extracted SFMany tree over the deployed one, overwriting files with the
	 * same name and leaving files absent from the patch in place.
	 */
	private boolean copyUpdates()
	{
		boolean updated = true;
		try
		{
			log.append("[INFO ]   Copying updates...\n");
			copyDirectory(new File(TEMP_PATCH_EXTRACT_PATH + File.separator + buildName), new File(SERVER_WEBAPP_PATH + File.separator
					+ buildName));
		}
		catch (final IOException ex)
		{
			updated = false;
			log.append("[ERROR]   " + ex.getMessage() + "\n");
		}
		return updated;
	}

	/**
	 * Reads build.patchNo from the deployed build properties; returns 0 when the file is missing
	 * or unreadable, or when the key is absent or empty.
	 */
	private Integer getExistingPatchNo()
	{
		InputStream inputStream = null;
		try
		{
			inputStream = new FileInputStream(new File(SERVER_BUILDINFO_FILE));

			final Properties prop = new Properties();
			prop.load(inputStream);

			final String existingPatchNo = prop.getProperty("build.patchNo");

			if ((null != existingPatchNo) && !(existingPatchNo.equals("")))
			{
				return Integer.parseInt(existingPatchNo);
			}
		}
		catch (final FileNotFoundException ex)
		{
			log.append("[ERROR]   " + ex.getMessage() + "\n");
		}
		catch (final IOException ex)
		{
			log.append("[ERROR]   " + ex.getMessage() + "\n");
		}
		finally
		{
			try
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
			}
			catch (final IOException e)
			{
				// Do we need to info the user with the message at this point ?
			}
		}
		return 0;
	}

	/**
	 * Recursive copy: directories are created if absent and walked entry by entry, while a plain
	 * file is written to dest, truncating any existing file there.
	 */
	private void copyDirectory(final File src, final File dest) throws IOException
	{
		if (src.isDirectory())
		{
			if (!dest.exists())
			{
				dest.mkdir();
			}
			final String[] files = src.list();
			for (int i = 0; i < files.length; i++)
			{
				final File srcFile = new File(src, files[i]);
				final File destFile = new File(dest, files[i]);
				copyDirectory(srcFile, destFile);
			}
		}
		else
		{
			InputStream in = null;
			OutputStream out = null;
			try
			{
				in = new FileInputStream(src);
				out = new FileOutputStream(dest);

				final byte[] buf = new byte[4096];
				int len;
				// A read into a non-empty buffer returns -1 only at end of file and never 0, so
				// testing > 0 stops exactly at the end.
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
			}
			finally
			{
				if (in != null)
				{
					in.close();
				}
				if (out != null)
				{
					out.close();
				}
			}
		}
	}

	/**
	 * Writes the folder at sourceFilePath into a new zip at zipFilePath, with the folder's own
	 * name as the root entry; non-IO exceptions from the helpers are rethrown wrapped in
	 * IOException.
	 */
	private void zipFolder(final String sourceFilePath, final String zipFilePath) throws IOException
	{
		ZipOutputStream zipOut = null;
		FileOutputStream fileOut = null;
		try
		{
			fileOut = new FileOutputStream(zipFilePath);
			zipOut = new ZipOutputStream(fileOut);
			addFolderToZip("", sourceFilePath, zipOut);
			// finish writes the zip's central directory here, so its errors reach the caller
			// instead of being swallowed by the catch in the finally block.
			zipOut.finish();
		}
		catch (final IOException ex)
		{
			throw ex;
		}
		catch (final Exception ex)
		{
			throw new IOException(ex.getMessage(), ex);
		}
		finally
		{
			try
			{
				if (zipOut != null)
				{
					zipOut.flush();
					zipOut.close();
				}
				if (fileOut != null)
				{
					fileOut.close();
				}
			}
			catch (final IOException e)
			{
				// Do we need to info the user with the message at this point ?
			}
		}
	}

	/**
	 * Adds a directory entry for the folder, then passes each child to addFileToZip with the
	 * folder's path as that child's prefix.
	 */
	private static void addFolderToZip(final String parentName, final String folderPath, final ZipOutputStream zipOut) throws Exception
	{
		final File folder = new File(folderPath);
		String folderName = null;
		if (!parentName.equals(""))
		{
			// Example: parent SFMany and folder WEB-INF give the entry SFMany/WEB-INF/ once
			// backslashes are turned into slashes below.
			folderName = parentName + File.separator + folder.getName() + File.separator;
		}
		else
		{
			folderName = folder.getName() + File.separator;
		}
		// A zip entry is a directory when its name ends in a slash; replacing backslashes keeps
		// this true where File.separator is a backslash.
		zipOut.putNextEntry(new ZipEntry(folderName.replace("\\", "/")));
		zipOut.closeEntry();

		for (final String fileName : folder.list())
		{
			if (parentName.equals(""))
			{
				addFileToZip(folder.getName(), folderPath + File.separator + fileName, zipOut);
			}
			else
			{
				addFileToZip(parentName + File.separator + folder.getName(), folderPath + File.separator + fileName, zipOut);
			}
		}
	}

	private static void addFileToZip(final String path, final String srcFile, final ZipOutputStream zipOut) throws Exception
	{
		final File file = new File(srcFile);
		if (file.isDirectory())
		{
			addFolderToZip(path, srcFile, zipOut);
		}
		else
		{
			FileInputStream in = null;
			try
			{
				final byte[] buf = new byte[1024];

				in = new FileInputStream(srcFile);

				// The entry name is the parent path plus the file name; for example, prefix SFMany
				// and file a.txt give SFMany/a.txt when the separator is a slash.
				zipOut.putNextEntry(new ZipEntry(path + File.separator + file.getName()));
				int len;
				while ((len = in.read(buf)) > 0)
				{
					zipOut.write(buf, 0, len);
				}
			}
			finally
			{
				in.close();
			}
		}
	}

	/**
	 * Removes the extracted patch tree from tmpdir, removes the unzipped backup tree once its zip
	 * exists, and deletes apprika jars left in the server temp folder.
	 */
	private void deleteTempFiles()
	{
		log.append("[INFO ]   Deleting temporary files...\n");
		deleteDirectory(new File(TEMP_PATCH_EXTRACT_PATH + File.separator + buildName));
		final File backupZip = new File(SERVER_BACKUP_PATH + File.separator + buildZip);
		if (backupZip.exists())
		{
			final File buildBackup = new File(SERVER_BACKUP_PATH + File.separator + buildName);
			if (buildBackup.exists())
			{
				deleteDirectory(buildBackup);
			}
		}

		// Any jar still parked in the server temp folder is deleted here, whether doUpdate or
		// doRevert is finishing.
		removeTempJars();

		log.append("[INFO ]   Temporary files deleted!\n");
	}

	/**
	 * Writes the whole log buffer to filePath, replacing any earlier content; an IOException is
	 * printed to standard error rather than returned.
	 */
	private void log(final String filePath)
	{
		FileWriter fr = null;
		try
		{

			final File file = new File(filePath);
			if (!file.exists())
			{
				file.createNewFile();
			}

			fr = new FileWriter(file);

			fr.write(log.toString());
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (fr != null)
				{
					fr.close();
				}
			}
			catch (final IOException e)
			{
				// Do we need to info the user with the message at this point ?
			}
		}
	}

	/**
	 * Deletes a directory tree depth first and returns whether the top folder itself was deleted;
	 * returns true for a missing path, false for null or a plain file, and stops at the first
	 * subfolder it cannot remove.
	 */
	public boolean deleteDirectory(final File path)
	{
		if (path == null)
		{
			return false;
		}

		if (!path.exists())
		{
			return true;
		}

		if (!path.isDirectory())
		{
			return false;
		}

		final String[] list = path.list();
		File item = null;
		if (list != null)
		{
			for (int i = 0; i < list.length; i++)
			{
				item = new File(path, list[i]);
				if (item.isDirectory())
				{
					if (!deleteDirectory(item))
					{
						return false;
					}
				}
				else if (item.isFile())
				{
					item.delete();
				}
			}
		}
		// A directory can be deleted only when it is empty, so this returns false if any file
		// delete above did not succeed.
		return path.delete();
	}

	/**
	 * Restores the last backup over the deployed webapp; returns true only when copying the backup
	 * tree back succeeded.
	 */
	public boolean doRevert()
	{
		log = new StringBuilder();
		boolean reverted = false;
		try
		{
			// Extract the backup zip into the backup directory
			if (extractOlderVersionFiles())
			{
				// Check which runtime jars the backup replaces.
				checkJarToUpdate(SERVER_BACKUP_PATH);
				// Move runtime jar files to temp folder. (to be used in case of
				// fail scenario)
				if (backupRuntimeJarFiles())
				{
					// If this copy fails, the parked jars are moved back so the lib folder does
					// not stay without them.
					reverted = revertFiles();
					if (!reverted)
					{
						log.append("[ERROR]   Error while restoring last backup. \n");
						restoreRuntimeJarFiles();
					}

				}
				else
				{
					log.append("[ERROR]   Error while backing up Runtime jars. \n");
					// Jars already moved before a rename failed are put back too, because
					// restoreRuntimeJarFiles moves every apprika jar it finds in the server temp
					// folder.
					restoreRuntimeJarFiles();
				}
			}
			else
			{
				log.append("[ERROR]   Error while extrating backup files.\n");
			}
		}
		finally
		{
			deleteTempFiles();

			log.append("[INFO ]   Restoration Finish.\n");

			// The revert writes its log to restoreLog.txt, separate from the update log.
			log(SERVER_BACKUP_PATH + File.separator + "restoreLog.txt");
		}
		return reverted;
	}

	/**
	 * The exception detail is not logged here; doRevert logs a general error when this returns
	 * false.
	 */
	private boolean revertFiles()
	{
		boolean reverted = true;
		try
		{
			copyDirectory(new File(SERVER_BACKUP_PATH + File.separator + buildName), new File(SERVER_WEBAPP_PATH + File.separator + buildName));
		}
		catch (final IOException ex)
		{
			reverted = false;
		}
		return reverted;
	}

	/**
	 * Deletes apprika-prefixed files in the server temp folder and leaves all other files there
	 * alone.
	 */
	private void removeTempJars()
	{
		final File temp = new File(SERVER_HOME_TEMP);
		if (temp.exists() && temp.isDirectory())
		{
			final File[] files = temp.listFiles(new ApprikaJarFilter());
			if (null != files && files.length > 0)
			{
				for (final File file : files)
				{
					file.delete();
				}
			}
		}

	}

	/**
	 * Unzips backup/SFMany.zip back into the backup folder, recreating backup/SFMany; returns
	 * false after logging if the zip is missing or a read or write fails.
	 */
	private boolean extractOlderVersionFiles()
	{
		log.append("[INFO ]   Extracting Backup files...\n");
		boolean ok = true;
		ZipInputStream zis = null;
		FileInputStream fis = null;
		try
		{
			int len;
			String filename;
			final byte[] buffer = new byte[2048];

			fis = new FileInputStream(SERVER_BACKUP_PATH + File.separator + buildZip);
			zis = new ZipInputStream(fis);

			ZipEntry ze = zis.getNextEntry();

			while (ze != null)
			{
				filename = ze.getName();

				log.append("          " + filename + "\n");

				if (ze.isDirectory())
				{
					new File(SERVER_BACKUP_PATH + File.separator + filename).mkdir();
					zis.closeEntry();
					ze = zis.getNextEntry();
					continue;
				}
				final FileOutputStream fos = new FileOutputStream(SERVER_BACKUP_PATH + File.separator + filename);

				// The read length is capped at 1024 even though the buffer holds 2048, so only the
				// first half of the buffer is ever filled.
				while ((len = zis.read(buffer, 0, 1024)) > -1)
				{
					fos.write(buffer, 0, len);
				}

				fos.flush();
				fos.close();
				zis.closeEntry();
				ze = zis.getNextEntry();
			}
		}
		catch (final FileNotFoundException ex)
		{
			ok = false;
			ex.printStackTrace();
			log.append("[ERROR]   " + ex.getMessage() + "\n");
		}
		catch (final IOException ex)
		{
			ex.printStackTrace();
			ok = false;
			log.append("[ERROR]   " + ex.getMessage() + "\n");
		}
		finally
		{
			try
			{
				if (zis != null)
				{
					zis.close();
				}
				if (fis != null)
				{
					fis.close();
				}
			}
			catch (final IOException e)
			{
				// Can be ignored.
			}
		}
		log.append("[INFO ]   Extraction complete!\n");
		return ok;
	}

	/**
	 * Moves each deployed apprika jar of a flagged kind into the server temp folder; it returns
	 * false at the first failed rename, leaving the remaining jars deployed.
	 */
	private boolean backupRuntimeJarFiles()
	{
		log.append("[INFO ]   Doing Back up of Runtime jar files. (will be used in case of Restoration fails.)\n");
		boolean moved = true;
		final File libDir = new File(SERVER_WEBAPP_PATH + File.separator + buildName + File.separator + "WEB-INF" + File.separator + "lib");

		if (libDir.exists() && libDir.isDirectory())
		{
			final File[] files = libDir.listFiles(new ApprikaJarFilter());
			if (null != files && files.length > 0)
			{
				for (final File file : files)
				{
					if (file.getName().toLowerCase().indexOf("apprika-sf") != -1)
					{
						if (!this.updateEngineJar)
						{
							// Jars of a kind the backup does not hold stay deployed, because the
							// revert copy has nothing to replace them with.
							continue;
						}
						log.append("          " + file.getName() + "\n");
						moved = file.renameTo(new File(SERVER_HOME_TEMP + File.separator, file.getName()));
						if (!moved)
						{
							return moved;
						}
					}
					else if (file.getName().toLowerCase().indexOf("apprika-") != -1)
					{
						if (!this.updateDomainAppJar)
						{
							continue;
						}
						log.append("          " + file.getName() + "\n");
						moved = file.renameTo(new File(SERVER_HOME_TEMP + File.separator, file.getName()));
						if (!moved)
						{
							return moved;
						}
					}
				}
			}
		}
		return moved;
	}

	/**
	 * Moves every apprika jar in the server temp folder back into the webapp lib folder,
	 * regardless of the flags; both callers ignore the returned value.
	 */
	private boolean restoreRuntimeJarFiles()
	{
		log.append("[INFO ]   Restoring Runtime jar file from temp.\n");
		boolean restored = false;
		final File temp = new File(SERVER_HOME_TEMP);

		if (temp.exists() && temp.isDirectory())
		{
			final File[] files = temp.listFiles(new ApprikaJarFilter());
			if (null != files && files.length > 0)
			{
				for (final File file : files)
				{
					if (file.getName().toLowerCase().indexOf("apprika-sf") != -1)
					{
						log.append("          " + file.getName() + "\n");
						file.renameTo(new File(SERVER_WEBAPP_PATH + File.separator + buildName + "/WEB-INF/lib/", file.getName()));
					}
					else if (file.getName().toLowerCase().indexOf("apprika-") != -1)
					{
						log.append("          " + file.getName() + "\n");
						file.renameTo(new File(SERVER_WEBAPP_PATH + File.separator + buildName + "/WEB-INF/lib/", file.getName()));
					}
				}
			}
		}

		return restored;
	}

	/**
	 * Command-line entry point taking the patch path and then the server home; it only runs a
	 * revert, and fewer than two arguments raise ArrayIndexOutOfBoundsException.
	 */
	public static void main(final String[] args)
	{

		final PatchManagement pm = new PatchManagement(args[0], args[1]);
		System.out.println(pm.doRevert());
	}

	private void sleep(final long time)
	{
		try
		{
			Thread.sleep(time);
		}
		catch (final InterruptedException e)
		{
			// Can be ignored.
		}
	}
}
