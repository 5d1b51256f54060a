package de.veltelin.viadroid;

import android.graphics.Typeface;

import de.veltelin.decrypt.DecryptingInputStream;
import de.veltelin.decrypt.S;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Access to the assets of the GameApplication */
public class AssetLoader
{
	/** Create the loader of the GameApplication's assets */
	public AssetLoader() throws IOException
	{
	}

	/** open asset given by path
	 * 
	 * @param path of asset
	 * @return open input stream */
	public InputStream openAsset(String path)
	{
		// Assets are opened through S rather than the AssetManager directly.
		return S.openAsset(GameApplication.instance, path);
	}

	/** Create a typeface based on a font given by an asset path 
	 * @param path of the font asset 
	 * @return freshly allocated typeface */
	public Typeface loadTypeface(String path)
	{
		// The font is written out to a file first because createFromFile needs a path; without
		// that file the default typeface is used.
		File font = DecryptingInputStream.extractAsset(GameApplication.instance, path);
		return font == null ? Typeface.DEFAULT : Typeface.createFromFile(font);
	}
	
	/** list contents of an asset directory
	 * @param dir the directory to list
	 * @return names of files and directories */
	public String[] listAssets(String dir) throws IOException
	{
		return GameApplication.instance.getAssets().list(dir);
	}
}
