import java.io.File;

/**
 * File chooser filter for the program's data files: folders and *.xml, in any case.
 */
class DataFileFilter extends AllFilesFilter
{
	public boolean accept(File file)
	{
		return file.isDirectory() || file.getName().toLowerCase().endsWith(".xml");
	}
}
