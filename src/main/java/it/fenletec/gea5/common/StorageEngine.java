package it.fenletec.gea5.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.google.common.io.LineProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.net.util.Base64;

import app.core.AttributeNames;

/**
 * Wraps file access that goes either to app-specific external storage or to the app's private data
 * directory. It also holds one AES cipher pair used to encrypt and decrypt single-line log
 * records.
 */
public class StorageEngine {

    /**
     * Evaluated once per instance. Every public dispatcher uses this snapshot, while
     * getExternalDirectory re-reads the storage state on each call.
     */
    private boolean usingExternalStorage = (isExternalStorageWriteable());

    /* GESTIONE CHIAVE CIFRATURA */
    private static final String cipherKey = "PLACEHOLDER_KEY_";
    private static final String cipherTransformation = "AES";
    /**
     * AES accepts only 16, 24 or 32 byte keys. Any other length makes the constructor's init fail
     * and leaves both ciphers null. getBytes() uses the platform default charset.
     */
    private SecretKeySpec key = new SecretKeySpec(cipherKey.getBytes(), cipherTransformation);

    /**
     * Cipher objects keep state between calls, so concurrent encrypt/decrypt calls on one instance
     * must be serialized by the caller.
     */
    private Cipher ecipher;
    private Cipher decipher;

    /**
     * Only a fully mounted volume counts. Read-only and every other state send the instance to
     * internal storage.
     */
    private boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return false;
        } else {
            return false;
        }
    }

    /**
     * Cancella tutto il contenuto e crea una cartella nella directory interna del device o in quella esterna della scheda SD.
     *
     * @param context       Contesto
     * @param directoryName nome della cartella
     * @throws IOException
     */
    public void createAndCleanDirectory(Context context, String directoryName) throws IOException {
        if (usingExternalStorage) {
            createAndCleanExternalDirectory(context, directoryName);
        } else {
            createAndCleanInternalDirectory(context, directoryName);
        }
    }

    /**
     * Cancella tutto il contenuto e crea una cartella nella directory esterna del device utente.
     *
     * @param context       Contesto
     * @param directoryName nome della cartella
     */
    private void createAndCleanExternalDirectory(Context context, String directoryName) {
        File directory = getExternalDirectory(context, directoryName);

        try {
            if (directory.exists()) {
                // The external variant removes the directory itself and then recreates it.
                // Deletion failures are swallowed, and mkdirs still runs.
                deleteRecursively(directory);
            }
        } catch (Exception e) {
        }

        directory.mkdirs();
    }

    /**
     * Depth first, so each directory is already empty when its own delete runs. listFiles is null
     * for plain files and unreadable directories. Delete results are ignored, so a partial
     * deletion goes unreported.
     */
    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Prefers the second volume reported by the system when it is readable, otherwise the primary
     * one. When the state is not mounted, it falls back to the single-volume call.
     */
    public File getExternalDirectory(Context context, String directoryName) {

        File directory;

        if (isExternalStorageWriteable()) {
            // The primary volume comes first. Later entries can be null when a volume is not
            // currently available.
            File paths[] = context.getExternalFilesDirs(directoryName);
            File usb = null;

            if (paths.length == 1) {
                usb = paths[0];
            } else {
                // Only index 1 is considered. A third or later volume is never chosen.
                usb = paths[1];
            }

            if (usb == null || usb.canRead() == false) {
                // paths[0] can itself be null, so callers may receive null. getDirectory handles
                // that case.
                directory = paths[0];
            } else {
                directory = usb;
            }

        } else {
            // Returns null when external storage is unavailable.
            directory = context.getExternalFilesDir(directoryName);
        }

        return directory;
    }

    private File getInternalDirectory(Context context, String directoryName) {
        // Lives under the app's private data directory. It is created on every lookup, so even
        // reads and existence checks on the internal side create the directory.
        File directory = new File(context.getApplicationInfo().dataDir, directoryName);

        if (directory.exists() == false) {
            directory.mkdirs();
        }

        return directory;
    }

    /**
     * Cancella tutto il contenuto e crea una cartella nella directory interna del device.
     *
     * @param context       Contesto
     * @param directoryName nome della cartella
     */
    private void createAndCleanInternalDirectory(Context context, String directoryName) {
        // The internal variant keeps the directory and only removes its contents. Both variants
        // end with an empty directory.
        File directory = getInternalDirectory(context, directoryName);

        try {
            File[] files = directory.listFiles();

            // If listFiles returns null, this loop throws inside the try and the cleanup stops
            // without notice.
            for (File file : files) {
                deleteRecursively(file);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Crea la cartella se non esiste e la ritorna.
     *
     * @param context       Contesto
     * @param directoryName nome della cartella
     */
    public File createDirectoryIfNotExist(Context context, String directoryName) {
        if (usingExternalStorage) {
            return createExternalDirectoryIfNotExist(context, directoryName);
        } else {
            return createInternalDirectoryIfNotExist(context, directoryName);
        }
    }

    /**
     * Crea una cartella nella directory esterna del device utente.
     *
     * @param context       Contesto
     * @param directoryName nome della cartella
     */
    private File createExternalDirectoryIfNotExist(Context context, String directoryName) {
        File directory = getExternalDirectory(context, directoryName);

        // A null external directory throws here inside the try, so null is returned instead of a
        // File.
        try {
            if (directory.exists() == false) {
                directory.mkdirs();
            }
        } catch (Exception e) {
        }

        return directory;
    }

    private File createInternalDirectoryIfNotExist(Context context, String directoryName) {
        return getInternalDirectory(context, directoryName);
    }

    /**
     * Cancella una cartella nella directory interna del device o in quella esterna della scheda SD.
     *
     * @param context       Contesto
     * @param directoryName nome della cartella
     */
    public void deleteDirectory(Context context, String directoryName) {
        if (usingExternalStorage) {
            deleteExternalDirectory(context, directoryName);
        } else {
            deleteInternalDirectory(context, directoryName);
        }
    }

    /**
     * Cancella una cartella nella directory esterna del device utente.
     *
     * @param context       Contesto
     * @param directoryName nome della cartella
     */
    private void deleteExternalDirectory(Context context, String directoryName) {
        File directory = getExternalDirectory(context, directoryName);

        try {
            if (directory.exists()) {
                deleteRecursively(directory);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Cancella una cartella nella directory interna del device.
     *
     * @param context       Contesto
     * @param directoryName nome della cartella
     */
    private void deleteInternalDirectory(Context context, String directoryName) {
        File directory = getInternalDirectory(context, directoryName);

        try {
            if (directory.exists()) {
                deleteRecursively(directory);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Cancella un determinato file.
     *
     * @param context       Contesto
     * @param directoryName Directory
     * @param fileName      Nome del file
     */
    public void deleteFile(Context context, String directoryName, String fileName) {
        if (usingExternalStorage) {
            deleteExternalFile(context, directoryName, fileName);
        } else {
            deleteInternalFile(context, directoryName, fileName);
        }
    }

    /**
     * Cancella un determinato file nella directory esterna.
     *
     * @param directoryName Directory
     * @param fileName      Nome del file
     */
    private void deleteExternalFile(Context context, String directoryName, String fileName) {
        File directory = getExternalDirectory(context, directoryName);
        File file = new File(directory, fileName);

        // A missing file is a no-op. The delete result is ignored.
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Cancella un determinato file nella directory interna.
     *
     * @param directoryName Directory
     * @param fileName      Nome del file
     */
    private void deleteInternalFile(Context context, String directoryName, String fileName) {
        File directory = getInternalDirectory(context, directoryName);
        File file = new File(directory, fileName);

        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Scrive un file dentro la cartella della directory.
     *
     * @param context       Contesto
     * @param directoryName Directory
     * @param fileName      Nome del file
     * @param bytes         Byte da scrivere
     * @return Il percorso assoluto del file, stringa vuota in caso di errore.
     */
    public String writeFile(Context context, String directoryName, String fileName, byte[] bytes) {
        if (usingExternalStorage) {
            return writeExternalFile(context, directoryName, fileName, bytes);
        } else {
            return writeInternalFile(context, directoryName, fileName, bytes);
        }
    }

    /**
     * Scrive un file dentro la cartella della directory esterna.
     *
     * @param context       Contesto
     * @param directoryName Directory
     * @param fileName      Nome del file
     * @param bytes         Byte da scrivere
     * @return Il percorso assoluto del file, stringa vuota in caso di errore.
     */
    public String writeExternalFile(Context context, String directoryName, String fileName, byte[] bytes) {

        File directory = getExternalDirectory(context, directoryName);
        File file = new File(directory, fileName);
        FileOutputStream outputStream;

        try {
            // Opening truncates any existing file. The external directory is not created here, so
            // a missing directory makes the open fail and returns "".
            outputStream = new FileOutputStream(file);
            outputStream.write(bytes);
            outputStream.close();
        } catch (Exception e) {
            Log.d("GEA_LOG_DEBUG", "FILE FAILED TO BE SAVED " + directoryName + " " + fileName);
            return "";
        }

        return file.getAbsolutePath();
    }

    /**
     * Scrive un file dentro la cartella della directory interna.
     *
     * @param context       Contesto
     * @param directoryName Directory
     * @param fileName      Nome del file
     * @param bytes         Byte da scrivere
     * @return Il percorso assoluto del file, stringa vuota in caso di errore.
     */
    public String writeInternalFile(Context context, String directoryName, String fileName, byte[] bytes) {
        // The internal lookup creates the directory, so only the file itself can be missing here.
        File directory = getInternalDirectory(context, directoryName);
        File file = new File(directory, fileName);
        FileOutputStream outputStream;

        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(bytes);
            outputStream.close();
        } catch (Exception e) {
            Log.d("GEA_LOG_DEBUG", "FILE FAILED TO BE SAVED " + directoryName + " " + fileName);
            return "";
        }

        return file.getAbsolutePath();
    }

    /**
     * Cerca e ritorna il primo file il cui nome termina con searchSuffix dalla directory specificata.
     *
     * @param context       Contesto
     * @param directoryName Directory
     * @param searchSuffix  Identificativo del file.
     * @return La struttura File del file, null se non lo trova.
     * @throws IOException
     */
    public File findAndReadFile(Context context, String directoryName, final String searchSuffix) throws IOException {
        if (usingExternalStorage) {
            return findAndReadExternalFile(context, directoryName, searchSuffix);
        } else {
            return findAndReadInternalFile(context, directoryName, searchSuffix);
        }
    }

    /**
     * Cerca e ritorna il primo file il cui nome termina con searchSuffix dalla directory esterna specificata.
     *
     * @param context      Contesto
     * @param searchSuffix Identificativo del file.
     * @return La struttura File del file, null se non lo trova.
     */
    private File findAndReadExternalFile(Context context, String directoryName, final String searchSuffix) {

        File directory = getExternalDirectory(context, directoryName);
        File theFile = null;

        if (directory.exists()) {

            File[] files = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Case-insensitive suffix match. For example, ".XML" matches "data.xml".
                    return name.toLowerCase().endsWith(searchSuffix.toLowerCase());
                }
            });

            // listFiles order is unspecified, so with several matches any one of them may come
            // back. An unreadable directory yields null.
            if (files != null && files.length > 0) {
                theFile = files[0];
            }

        }

        return theFile;
    }

    /**
     * Cerca e ritorna il primo file il cui nome termina con searchSuffix dalla directory interna specificata.
     *
     * @param context      Contesto
     * @param searchSuffix Identificativo del file.
     * @return La struttura File del file, null se non lo trova.
     */
    private File findAndReadInternalFile(Context context, String directoryName, final String searchSuffix) {

        File directory = getInternalDirectory(context, directoryName);
        File theFile = null;

        if (directory.exists()) {

            File[] files = directory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(searchSuffix.toLowerCase());
                }
            });

            if (files != null && files.length > 0) {
                theFile = files[0];
            }

        }

        return theFile;
    }

    /**
     * Legge un determinato file dentro la cartella della directory.
     *
     * @param context       Contesto
     * @param directoryName Directory
     * @param fileName      Nome del file
     * @return I byte del file, null se il file non esiste.
     * @throws IOException
     */
    public byte[] readFile(Context context, String directoryName, String fileName) throws IOException {
        if (usingExternalStorage) {
            return readExternalFile(context, directoryName, fileName);
        } else {
            return readInternalFile(context, directoryName, fileName);
        }
    }

    /**
     * Legge un determinato file dentro la cartella della directory della memoria esterna.
     *
     * @param context       Contesto
     * @param directoryName Directory
     * @param fileName      Nome del file
     * @return I byte del file, null se il file non esiste.
     * @throws IOException
     */
    private byte[] readExternalFile(Context context, String directoryName, String fileName) throws IOException {

        File directory = getExternalDirectory(context, directoryName);
        File file = new File(directory, fileName);

        if (file.exists()) {
            return fileToBytes(file);
        } else {
            return null;
        }
    }

    /**
     * Legge un determinato file dentro la cartella della directory della memoria interna.
     *
     * @param context       Contesto
     * @param directoryName Directory
     * @param fileName      Nome del file
     * @return I byte del file, null se il file non esiste.
     * @throws IOException
     */
    private byte[] readInternalFile(Context context, String directoryName, String fileName) throws IOException {

        File directory = getInternalDirectory(context, directoryName);
        File file = new File(directory, fileName);

        if (file.exists()) {
            return fileToBytes(file);
        } else {
            return null;
        }
    }

    /**
     * Loads the whole file into memory in 1024-byte reads. Each read may return fewer bytes, so
     * only len bytes are copied.
     */
    private byte[] fileToBytes(File file) throws IOException {
        FileInputStream inputStream = new FileInputStream(file);

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len;

        while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        inputStream.close();
        byteBuffer.flush();

        return byteBuffer.toByteArray();
    }

    /**
     * Verifica se esiste un determinato file dentro la cartella della directory.
     *
     * @param context       Contesto
     * @param directoryName Directory
     * @param fileName      Nome del file
     * @return True se esiste il file, altrimenti false.
     * @throws IOException
     */
    public boolean fileExists(Context context, String directoryName, String fileName) throws IOException {
        if (usingExternalStorage) {
            return fileExistsExternalFile(context, directoryName, fileName);
        } else {
            return fileExistsInternalFile(context, directoryName, fileName);
        }
    }

    /**
     * Verifica se esiste un determinato file dentro la cartella della directory della memoria esterna.
     *
     * @param context       Contesto
     * @param directoryName Directory
     * @param fileName      Nome del file
     * @return True se esiste il file, altrimenti false.
     */
    private boolean fileExistsExternalFile(Context context, String directoryName, String fileName) {

        File directory = getExternalDirectory(context, directoryName);
        File file = new File(directory, fileName);

        return file.exists();
    }

    /**
     * Verifica se esiste un determinato file dentro la cartella della directory della memoria interna.
     *
     * @param context       Contesto
     * @param directoryName Directory
     * @param fileName      Nome del file
     * @return True se esiste il file, altrimenti false.
     */
    private boolean fileExistsInternalFile(Context context, String directoryName, String fileName) {

        File directory = getInternalDirectory(context, directoryName);
        File file = new File(directory, fileName);

        return file.exists();
    }

    /**
     * Returns the path whether or not the file exists. No check is made.
     */
    public File getFile(Context context, String directoryName, String fileName) throws IOException {
        if (usingExternalStorage) {
            return getExternalFile(context, directoryName, fileName);
        } else {
            return getInternalFile(context, directoryName, fileName);
        }
    }

    public File getExternalFile(Context context, String directoryName, String fileName) {
        File directory = getExternalDirectory(context, directoryName);
        return new File(directory, fileName);
    }

    public File getInternalFile(Context context, String directoryName, String fileName) {
        File directory = getInternalDirectory(context, directoryName);
        return new File(directory, fileName);
    }

    public File getDirectory(Context context, String directoryName) {

        File dir;

        if (usingExternalStorage) {
            dir = getExternalDirectory(context, directoryName);
        } else {
            dir = getInternalDirectory(context, directoryName);
        }

        // memoria esterna non disponibile: passa a quella interna
        if (dir == null && usingExternalStorage) {
            // This switch is permanent for this instance. Every later dispatcher call uses
            // internal storage.
            usingExternalStorage = false;
            dir = getInternalDirectory(context, directoryName);
        }

        return dir;
    }

    /******************************************************************************************************************************************
     * UTILITY FILE ENCRYPTION
     ******************************************************************************************************************************************/


    public StorageEngine() {
        // Both ciphers are built once and reused for every record.
        try {
            // "AES" alone leaves mode and padding to the provider. Writer and reader must use the
            // same transformation and key to read records back.
            ecipher = Cipher.getInstance(cipherTransformation);
            decipher = Cipher.getInstance(cipherTransformation);

            ecipher.init(Cipher.ENCRYPT_MODE, key);
            decipher.init(Cipher.DECRYPT_MODE, key);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // After any init failure both ciphers are null. encrypt and decrypt then throw
            // NullPointerException, which their catch blocks do not cover.
            ecipher = null;
            decipher = null;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            ecipher = null;
            decipher = null;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            ecipher = null;
            decipher = null;
        }
    }

    /**
     * UTF-8 bytes, then cipher, then Base64 text. Returns null on the caught failures. A null
     * argument throws.
     */
    public String encrypt(String str) {
        try {

            byte[] utf8 = str.getBytes("UTF8");
            // doFinal resets the cipher, so the same instance serves the next call.
            byte[] enc = ecipher.doFinal(utf8);

            // codifica in Base64
            return new String(Base64.encodeBase64(enc), "UTF8");

        } catch (BadPaddingException e) {
            Log.e("ENCRYPTION", "encrypt: ", e);
        } catch (IllegalBlockSizeException e) {
            Log.e("ENCRYPTION", "encrypt: ", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("ENCRYPTION", "encrypt: ", e);
        }
        return null;
    }

    /**
     * Inverse of encrypt. Returns null for input that is not a whole ciphertext under this key,
     * which is reported as a padding or block-size error.
     */
    public String decrypt(String str) {

        try {

            // decodifica da Base64
            byte[] dec = Base64.decodeBase64(str);

            byte[] utf8 = decipher.doFinal(dec);

            // create new string based on the specified charset
            return new String(utf8, "UTF8");

        } catch (BadPaddingException e) {
            Log.e("ENCRYPTION", "decrypt: ", e);
        } catch (IllegalBlockSizeException e) {
            Log.e("ENCRYPTION", "decrypt: ", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("ENCRYPTION", "decrypt: ", e);
        }
        return null;
    }

    /**
     * Each record is "\n<epoch millis>-><yyyy-MM-dd HH-mm-ss>---><content>" in the default
     * charset. The line break comes before the record, so the file never ends with one.
     */
    public void appendTextToFile(Context ctx, String content, String fileName) {
        try {
            File dir;

            // Same volume choice as getLogDirectory.
            if (isExternalStorageWriteable()) {
                File paths[] = ctx.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
                File usb;

                if (paths.length == 1) {
                    usb = paths[0];
                } else {
                    usb = paths[1];
                }

                if (usb == null || usb.canRead() == false) {
                    dir = paths[0];
                } else {
                    dir = usb;
                }

            } else {
                dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            }

            File log = new File(dir, fileName);

            if (!log.exists()) {
                log.createNewFile();
            }

            Files.append("\n" + System.currentTimeMillis() + "->" + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()) + "--->" + content, log,
                    Charset.defaultCharset());
        } catch (Exception e) {
            // Failures are only printed. The caller is never told that the record was lost.
            e.printStackTrace();
        }
    }

    public void appendEncryptedTextToFile(Context ctx, String content, String fileName) {
        try {
            File dir;

            if (isExternalStorageWriteable()) {
                File paths[] = ctx.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
                File usb;

                if (paths.length == 1) {
                    usb = paths[0];
                } else {
                    usb = paths[1];
                }

                if (usb == null || usb.canRead() == false) {
                    dir = paths[0];
                } else {
                    dir = usb;
                }

            } else {
                dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            }

            // decryptFile recognises files by this suffix.
            File log = new File(dir, fileName + ".encrypted");

            if (!log.exists()) {
                log.createNewFile();
            }

            // The leading newline and the timestamp are encrypted together with the content. Each
            // decrypted record therefore carries its own line break.
            String encryptedContent = encrypt("\n" + System.currentTimeMillis() + "->" + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()) + "--->" + content);

            if (encryptedContent != null) {
                // Exactly one encrypted record per line. decryptFile decrypts line by line and
                // depends on this.
                Files.append(encryptedContent + "\n", log, Charset.defaultCharset());
            } else {
                Log.i("ENCRYPTION", "appendEncryptedTextToFile: TRYING TO WRITE A NULL STRING!!!");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Files without the ".encrypted" suffix are returned unchanged. Otherwise the plaintext is
     * written next to the input, and that new file is returned.
     */
    public File decryptFile(final File file) throws IOException {

        // CHECK SE E' CRIPTATO
        if (file.getName().endsWith(".encrypted") == false) {
            return file;
        } else {
            // CHECK SE DECRIPTATO GIA' ESISTE
            final File out = new File(file.getParent(), file.getName().replace(".encrypted", ".decrypted"));

            if (!out.exists()) {
                out.createNewFile();
            } else {
                // Truncates the previous output, so repeated calls do not append onto an earlier
                // result.
                Files.asByteSink(out).write(new byte[0]);
            }

            // DECRYPT LINE BY LINE
            Files.asCharSource(file, Charset.defaultCharset()).readLines(new LineProcessor<String>() {

                @Override
                public boolean processLine(String filePart) throws IOException {
                    String plain = decrypt(filePart);
                    // Lines that fail to decrypt, blank ones included, are skipped without notice.
                    if (plain != null) {
                        // Reopens the output in append mode for every line.
                        Files.asCharSink(out, Charset.defaultCharset(), FileWriteMode.APPEND).write(plain);
                    }
                    // True keeps reading until the last line.
                    return true;
                }

                @Override
                public String getResult() {
                    return null;
                }
            });

            return out;
        }


    }

    /**
     * Same volume choice as getExternalDirectory, for the documents folder. There is no internal
     * fallback, so the result may be null.
     */
    public File getLogDirectory(Context ctx) {
        File dir;

        if (isExternalStorageWriteable()) {
            File paths[] = ctx.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
            File usb;

            if (paths.length == 1) {
                usb = paths[0];
            } else {
                usb = paths[1];
            }

            if (usb == null || usb.canRead() == false) {
                dir = paths[0];
            } else {
                dir = usb;
            }

        } else {
            dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        }

        return dir;
    }

    /**
     * Same volume rule under AttributeNames.folder. It may return null.
     */
    public File getPhotoDirectory(Context ctx) {
        File dir;

        if (isExternalStorageWriteable()) {
            File paths[] = ctx.getExternalFilesDirs(AttributeNames.folder);
            File usb;

            if (paths.length == 1) {
                usb = paths[0];
            } else {
                usb = paths[1];
            }

            if (usb == null || usb.canRead() == false) {
                dir = paths[0];
            } else {
                dir = usb;
            }

        } else {
            dir = ctx.getExternalFilesDir(AttributeNames.folder);
        }

        return dir;
    }

}
