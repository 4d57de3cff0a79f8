/*
 * Packs a list of files into a flat zip archive and extracts an archive into a folder. Extraction
 * rejects any entry whose resolved path would leave that folder. Both methods close the streams
 * they open in finally blocks and pass IOException on to the caller.
 */
package it.fenletec.gea5.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

    private static final int BUFFER_SIZE = 2048;

    public static void zip(String[] filesPaths, String zipFileName) throws IOException {

        ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
        try {

            byte[] buffer = new byte[BUFFER_SIZE];

            //Loop through all file names
            for (String filePath : filesPaths) {
                FileInputStream fis = new FileInputStream(filePath);
                BufferedInputStream bis = new BufferedInputStream(fis, BUFFER_SIZE);
                //Write entry in zip file
                try {
                    // Only the name after the last "/" is kept, so all entries sit at the archive
                    // root. Two inputs with the same file name make putNextEntry throw a
                    // ZipException.
                    zout.putNextEntry(new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1)));
                    int count;
                    //Write file entry
                    while ((count = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        zout.write(buffer, 0, count);
                    }
                } finally {
                    bis.close();
                }
            }
        } finally {
            zout.close();
        }
    }

    public static void unzip(String zipFileName, String unzipFolderName) throws IOException {
        File unzipFolder = new File(unzipFolderName);
        // mkdir creates only the last path level, so the parent of the target folder must already
        // exist.
        if (!unzipFolder.isDirectory()) {
            unzipFolder.mkdir();
        }

        ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFileName));
        try {
            ZipEntry entry;

            while ((entry = zin.getNextEntry()) != null) {
                // Entry names are appended to the folder string as is, so unzipFolderName must end
                // with a separator. With "out/", the entry "a.txt" becomes "out/a.txt". Without
                // the separator it becomes "outa.txt", which the folder check rejects.
                String pathName = unzipFolderName + entry.getName();
                ensureInsideFolder(unzipFolder, pathName);
                if (entry.isDirectory()) {
                    File file = new File(pathName);
                    if (!file.isDirectory()) {
                        file.mkdir();
                    }
                    continue;
                }

                // Existing files are overwritten. The parent folder of a file entry must already
                // exist, for example from an earlier directory entry.
                FileOutputStream out = new FileOutputStream(pathName, false);
                try {
                    int b;
                    while ((b = zin.read()) != -1) {
                        out.write(b);
                    }
                    zin.closeEntry();
                } finally {
                    out.close();
                }
            }
        } finally {
            zin.close();
        }
    }

    private static void ensureInsideFolder(File folder, String pathName) throws IOException {
        String basePath = folder.getCanonicalPath();
        // The trailing separator keeps a sibling such as "out2" from passing the prefix test for
        // "out".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        String targetPath = new File(pathName).getCanonicalPath();
        if (!targetPath.startsWith(basePath)) {
            throw new IOException("Zip entry is outside of the target folder: " + pathName);
        }
    }
}
