/*
 * Accepts every file and shows whatever label setDescription gives it, which stays empty until one
 * is set.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts every file.
 */
class AllFilesFilter extends FileFilter
{
	private String description = "";

	public boolean accept(File file)
	{
		return true;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
