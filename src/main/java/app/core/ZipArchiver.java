/*
 * Writes the given files into one new ZIP archive, copying each in 2048-byte chunks and closing
 * every input and the archive even when a copy fails.
 */
package app.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiver 
{
    public static void zipFiles(String[] files, String zipFile) throws IOException
    {
    	BufferedInputStream origin = null;
    	ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
    
    	try 
    	{
	    	byte data[] = new byte[BUFFER];
	
	    	for(String file : files) 
	    	{
	    		FileInputStream fi = new FileInputStream(file);
	    		origin = new BufferedInputStream(fi, BUFFER);
	
	    		try 
	    		{
		    		// Each entry is named by the part after the last '/', so "logs/a.txt" becomes
		    		// "a.txt"; two inputs with the same base name give a duplicate entry, which
		    		// ZipOutputStream rejects with a ZipException.
		    		ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
		    		out.putNextEntry(entry);
		    		int count;
		
		    		while ((count = origin.read(data, 0, BUFFER)) != -1) 
		    		{
		    			out.write(data, 0, count);
		    		}
	    		}
	    		finally
	    		{
	    			origin.close();
	    		}
	    	}
    	}
    	finally
    	{
    		out.close();
    	}
    }


    private static final int BUFFER = 2048;

}
