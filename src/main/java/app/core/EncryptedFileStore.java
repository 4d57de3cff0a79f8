/*
 * Pairs an encrypting and a decrypting AES cipher over one key with helpers that choose
 * directories and files on external or internal storage. appendEncryptedText encrypts one
 * timestamped record per call and passes it, plus a newline, to n4.k_2.a for "<tag>.encrypted" in
 * the documents directory; decryptFile later reads such a file line by line into a ".decrypted"
 * sibling. The useExternalStorage flag, set once from the mount state, steers getDir and getFile,
 * and getDirOrFallback can clear it for the rest of the instance's life. Most failures are logged
 * or printed and become null, "" or nothing rather than exceptions.
 */
package app.core;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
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

public class EncryptedFileStore {

    /**
     * Both ciphers stay null if the constructor's setup throws; encrypt and decrypt use them
     * directly, so they assume setup succeeded.
     */
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    /**
     * Set once at construction; getDirOrFallback may set it to false when the external directory
     * resolves to null, which routes every later getDir and getFile call on this instance to
     * internal storage.
     */
    private boolean useExternalStorage;

    private SecretKeySpec secretKey;

    public EncryptedFileStore()
    {
        useExternalStorage = isExternalStorageMounted();
        secretKey = new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES");

        // Each cipher is initialised once here and reused; doFinal resets a cipher to its
        // initialised state, so encrypt and decrypt can be called repeatedly without
        // re-initialising.
        try {
            encryptCipher = Cipher.getInstance("AES");
            encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            decryptCipher = Cipher.getInstance("AES");
            decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            encryptCipher = null;
            decryptCipher = null;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            encryptCipher = null;
            decryptCipher = null;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            encryptCipher = null;
            decryptCipher = null;
        }
    }

    /**
     * Encrypts "\n<epoch millis>-><yyyy-MM-dd HH-mm-ss>---><text>" as one unit, so the leading
     * newline sits inside the ciphertext and each call adds one ciphertext followed by a newline;
     * decryptFile relies on that one-record-per-line layout. Any exception is printed and
     * swallowed.
     */
    public void appendEncryptedText(Context context,
                                    String textToAppend,
                                    String tag) {
        try {
            String date = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
            long currentTimeMillis = System.currentTimeMillis();
            File externalFilesDir;
            if (isExternalStorageMounted()) {
                // Prefers the second storage volume when more than one is reported, and falls back
                // to the first when that entry is null or unreadable; e.g. with [primary, card]
                // and an unreadable card, the primary directory is used.
                File[] externalFilesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
                if (externalFilesDirs.length == 1) {
                    externalFilesDir = externalFilesDirs[0];
                } else {
                    externalFilesDir = externalFilesDirs[1];
                }
                if (externalFilesDir == null || !externalFilesDir.canRead()) {
                    externalFilesDir = externalFilesDirs[0];
                }
            } else {
                // When storage isn't mounted read-write this can return null, and the File below
                // is then just the bare file name.
                externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            }

            File targetFile = new File(externalFilesDir, tag + ".encrypted");
            if (!targetFile.exists()) {
                targetFile.createNewFile();
            }

            String toWrite = encrypt("\n" + currentTimeMillis + "->" + date + "--->" + textToAppend);
            // encrypt returns null when the cipher rejects the input or encoding fails; that
            // record is only logged, not written.
            if (toWrite != null) {
                n4.k_2.a(toWrite + "\n", targetFile, Charset.defaultCharset());
            } else {
                Log.i("ENCRYPTION", "appendEncryptedTextToFile: TRYING TO WRITE A NULL STRING!!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same timestamped record as appendEncryptedText, but unencrypted, with the newline
     * before the record instead of after it, and in a file named exactly tag with no suffix.
     */
    public void appendText(Context context,
                           String textToAppend,
                           String tag)
    {
        try {
            String date = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date());
            long currentTimeMillis = System.currentTimeMillis();

            File externalFilesDir;
            if(isExternalStorageMounted()) {
                File[] externalFilesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
                if(externalFilesDirs.length == 1) {
                    externalFilesDir = externalFilesDirs[0];
                } else {
                    externalFilesDir = externalFilesDirs[1];
                }
                if(externalFilesDir == null || !externalFilesDir.canRead())
                    externalFilesDir = externalFilesDirs[0];
            } else {
                externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            }

            File targetFile = new File(externalFilesDir, tag);
            if (!targetFile.exists()) {
                targetFile.createNewFile();
            }

            n4.k_2.a("\n"+currentTimeMillis+"->"+date+"--->"+textToAppend, targetFile, Charset.defaultCharset());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When getExternalDir returns null, the exists() call throws inside the try and null is
     * returned.
     */
    private File ensureExternalDir(Context context, String path) {
        File file = getExternalDir(context, path);
        try {
            if(!file.exists())
                file.mkdirs();
        } catch (Exception e) {
            // Fine, nothing to do, can't create folder
        }
        return file;
    }

    private File getAppDataDir(Context context, String path) {
        return getInternalDir(context, path);
    }

    /**
     * Unlike getDirOrFallback, this never switches to internal storage when the external directory
     * is unavailable, and it creates the directory it returns.
     */
    public File getDir(Context context, String path) {
        if(useExternalStorage)
            return ensureExternalDir(context, path);
        else
            return getAppDataDir(context, path);
    }

    /**
     * Resolves path under the app's private data directory and creates any missing levels.
     */
    private File getInternalDir(Context context, String path) {
        final String packageName = context.getApplicationInfo().dataDir;
        File dir = new File(packageName, path);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * A read-only mount counts as unmounted here, so callers take the external branch only when
     * the media can be written.
     */
    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
        }
        return false;
    }

    /**
     * Inverse of encrypt: decodes the text with fc.a_2.f, decrypts it and reads the bytes as
     * UTF-8; returns null, after logging, when padding or block-size checks fail.
     */
    public String decrypt(String stringToDecrypt) {
        String decrypted = null;
        try {
            byte[] toDecrypt = fc.a_2.f(stringToDecrypt);
            byte[] decryptedBuffer = decryptCipher.doFinal(toDecrypt);
            decrypted = new String(decryptedBuffer, "UTF8");
        } catch (BadPaddingException e) {
            Log.e("ENCRYPTION", "decrypt: ", e);
        } catch (IllegalBlockSizeException e) {
            Log.e("ENCRYPTION", "decrypt: ", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("ENCRYPTION", "decrypt: ", e);
        }

        return decrypted;
    }

    /**
     * Files without the ".encrypted" suffix come back unchanged; otherwise a fresh ".decrypted"
     * file beside the input receives each line that decrypts, and lines whose decrypt result is
     * null are left out.
     */
    public File decryptFile(File encryptedFile) throws IOException {
        if(!encryptedFile.getName().endsWith(".encrypted")) {
            return encryptedFile;
        }
        final File decryptedFile = new File(encryptedFile.getParent(),
                                       encryptedFile.getName().replace(".encrypted", ".decrypted"));
        // Any earlier output is removed so the file starts empty before the per-line writes.
        if(decryptedFile.exists())
            decryptedFile.delete();
        decryptedFile.createNewFile();
        n4.k_2.e(encryptedFile, Charset.defaultCharset())
        .b(new n4.m_2<String>() {
            @Override
            public boolean a(String line) {
                String plain = decrypt(line);
                if (plain != null) {
                    n4.k_2.d(decryptedFile, Charset.defaultCharset(), n4.i_2.APPEND)
                       .b(plain);
                }
                return true;
            }

            @Override
            public String getResult() { return null; }
        });
        return  decryptedFile;
    }

    /**
     * Encodes the input as UTF-8, encrypts it with the shared cipher and turns the bytes into text
     * with fc.a_2.i; returns null, after logging, on padding, block-size or encoding errors.
     */
    public String encrypt(String stringToEncrypt) {
        String encrypted = null;
        try {
            byte[] toEncrypt = stringToEncrypt.getBytes("UTF8");
            byte[] encryptedBuffer = encryptCipher.doFinal(toEncrypt);
            encrypted = new String(fc.a_2.i(encryptedBuffer), "UTF8");
        } catch (BadPaddingException e) {
            Log.e("ENCRYPTION", "encrypt: ", e);
        } catch (IllegalBlockSizeException e) {
            Log.e("ENCRYPTION", "encrypt: ", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("ENCRYPTION", "encrypt: ", e);
        }

        return encrypted;
    }

    /**
     * Resolves the directory for the current storage choice without creating an external one; a
     * null external result flips useExternalStorage to false and retries internally.
     */
    public File getDirOrFallback(Context context, String path) {
        File dir;
        if(useExternalStorage)
            dir = getExternalDir(context, path);
        else
            dir = getInternalDir(context, path);

        if(dir == null && useExternalStorage) {
            // In case something goes wrong with the external storage, fallback
            // on the internal storage
            useExternalStorage = false;
            dir = getInternalDir(context, path);
        }

        return dir;
    }

    /**
     * path is the subdirectory type passed to getExternalFilesDirs, with the same volume choice as
     * appendEncryptedText; when storage isn't mounted read-write, the single-directory call may
     * return null.
     */
    public File getExternalDir(Context context, String path) {
        File externalFilesDir;
        if(isExternalStorageMounted()) {
            File[] externalFilesDirs = context.getExternalFilesDirs(path);
            if(externalFilesDirs.length == 1) {
                externalFilesDir = externalFilesDirs[0];
            } else {
                externalFilesDir = externalFilesDirs[1];
            }
            if(externalFilesDir == null || !externalFilesDir.canRead())
                externalFilesDir = externalFilesDirs[0];
        } else {
            externalFilesDir = context.getExternalFilesDir(path);
        }
        return externalFilesDir;
    }

    public File getExternalFile(Context context, String path, String name) {
        File dir = getExternalDir(context, path);
        return new File(dir, name);
    }

    /**
     * Chooses by the flag alone; it builds the path without creating the file.
     */
    public File getFile(Context context, String path, String name){
        if(useExternalStorage) {
            return getExternalFile(context, path, name);
        } else {
            return getInternalFile(context, path, name);
        }
    }

    public File getInternalFile(Context context, String path, String name){
        File file = getInternalDir(context, path);
        return new File(file, name);
    }

    /**
     * Same volume selection as getExternalDir, fixed to the documents directory that appendText
     * and appendEncryptedText write to.
     */
    public File getDocumentsDir(Context context) {
        File externalFilesDir;
        if(isExternalStorageMounted()) {
            File[] externalFilesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
            if(externalFilesDirs.length == 1) {
                externalFilesDir = externalFilesDirs[0];
            } else {
                externalFilesDir = externalFilesDirs[1];
            }
            if(externalFilesDir == null || !externalFilesDir.canRead())
                externalFilesDir = externalFilesDirs[0];
        } else {
            externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        }
        return externalFilesDir;
    }

    /**
     * Same selection again, for the directory named by ReadingClock.DIRECTORY.
     */
    public File getDefaultDir(Context context) {
        File externalFilesDir;
        if(isExternalStorageMounted()) {
            File[] externalFilesDirs = context.getExternalFilesDirs(ReadingClock.DIRECTORY);
            if(externalFilesDirs.length == 1) {
                externalFilesDir = externalFilesDirs[0];
            } else {
                externalFilesDir = externalFilesDirs[1];
            }
            if(externalFilesDir == null || !externalFilesDir.canRead())
                externalFilesDir = externalFilesDirs[0];
        } else {
            externalFilesDir = context.getExternalFilesDir(ReadingClock.DIRECTORY);
        }
        return externalFilesDir;
    }

    /**
     * @param path May be null, which stores the file in the root application folder.
     * @return The absolute path of the saved file, or empty string "" if something wrong happens.
     */
    public String saveExternalFile(Context context, String path, String fileName, byte[] contents) {
        // Opening the stream replaces the contents of any existing file with the same name.
        File externalFilesDir = getExternalDir(context, path);
        File file = new File(externalFilesDir, fileName);
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(contents);
            outputStream.close();
        } catch (Exception e) {
            Log.d("GEA_LOG_DEBUG", "FILE FAILED TO BE SAVED "+path+" "+fileName);
            return "";
        }

        return file.getAbsolutePath();
    }

    /**
     * @return The absolute path of the saved file, or empty string "" if something wrong happens.
     */
    public String saveInternalFile(Context context, String path, String fileName, byte[] contents) {
        // Same as saveExternalFile, but under the app's data directory, which getInternalDir
        // creates if missing.
        File internalDir = getInternalDir(context, path);
        File file = new File(internalDir, fileName);
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(contents);
            outputStream.close();
        } catch (Exception e) {
            Log.d("GEA_LOG_DEBUG", "FILE FAILED TO BE SAVED "+path+" "+fileName);
            return "";
        }

        return file.getAbsolutePath();
    }
}
