package security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Integrity checks the main menu runs before anything else: a rooted or test-signed system, and
 * (A2A builds) an installed package whose files no longer match the certificate it is signed with.
 */
public class AppIntegrity {

    /**
     * Checked by existence only; any one of these present counts as compromised.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/sd/xbin/su", "/system/app/Superuser.apk"};

    /**
     * True when the system is built with test keys or an su binary / Superuser app is present.
     */
    public static boolean isCompromised() {
        // Build.TAGS can be null, hence the check.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
            return true;
        for (String path : SU_PATHS) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }

    /**
     * True when every file of the installed APK is signed, and only with the certificates the
     * package manager holds for this package. Reading the APK fully makes JarFile check each
     * file's digest; a tampered file throws (SecurityException) or fails the check.
     */
    public static boolean verifyInstall(Context context) throws IOException {
        Signature[] signatures;
        try {
            signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // With no signature on record the install cannot be matched and counts as failed.
        if (signatures == null || signatures.length == 0)
            return false;
        byte[] buffer = new byte[8192];
        // Opened with verification on, so JarFile checks signatures and digests as entries are
        // read; an unreadable APK throws IOException to the caller.
        try (JarFile apk = new JarFile(context.getApplicationInfo().sourceDir, true)) {
            Enumeration<JarEntry> entries = apk.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Directories carry no signers, and META-INF holds the signature files themselves,
                // which are not signed.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/"))
                    continue;
                // The signers of an entry are known only after it has been read to the end; before
                // that getCodeSigners returns null.
                try (InputStream in = apk.getInputStream(entry)) {
                    while (in.read(buffer) != -1) ;
                }
                CodeSigner[] signers = entry.getCodeSigners();
                // A file without signers, such as one added after signing, fails the check.
                if (signers == null)
                    return false;
                for (CodeSigner signer : signers) {
                    // Only the first certificate of each chain, the signer's own, is compared.
                    if (!isPackageCertificate(signer.getSignerCertPath().getCertificates().get(0), signatures))
                        return false;
                }
            }
        } catch (SecurityException | java.security.cert.CertificateEncodingException e) {
            // A digest mismatch shows up as a SecurityException while an entry is read.
            return false;
        }
        return true;
    }

    private static boolean isPackageCertificate(Certificate certificate, Signature[] signatures)
            throws java.security.cert.CertificateEncodingException {
        // Compared by encoded bytes; matching any one of the package's signatures is enough.
        for (Signature signature : signatures) {
            if (Arrays.equals(signature.toByteArray(), certificate.getEncoded()))
                return true;
        }
        return false;
    }
}
