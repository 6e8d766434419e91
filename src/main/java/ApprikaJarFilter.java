/*
 * Accepts files whose lowercased name begins with any listed prefix; PatchManagement uses it to
 * pick the jars it moves.
 */
import java.io.File;
import java.io.FileFilter;

public class ApprikaJarFilter implements FileFilter
{
	private final String[] okFilePrefixes = new String[] { "apprika" };

	public boolean accept(File file)
	{
		for (String prefix : okFilePrefixes)
		{
			if (file.getName().toLowerCase().startsWith(prefix))
			{
				return true;
			}
		}
		return false;
	}
}
