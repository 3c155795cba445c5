/*
 * Finds the first key entry of a keystore, in alias enumeration order, and reads the validity
 * bounds of its certificate. A store with no key entry, such as one holding only trusted
 * certificates, gives null from both getters.
 */
package oracle.rat.tfa.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

/**
 * Validity dates of the certificate of a keystore's key.
 */
public class Security {

	/**
	 * The end of the validity of the key entry's certificate, or null when the keystore has none.
	 */
	public static Date getCertExpDate(KeyStore ks) throws KeyStoreException {
		X509Certificate cert = getKeyCertificate(ks);
		return cert == null ? null : cert.getNotAfter();
	}

	/**
	 * The start of the validity of the key entry's certificate, or null when the keystore has none.
	 */
	public static Date getCertValidFrom(KeyStore ks) throws KeyStoreException {
		X509Certificate cert = getKeyCertificate(ks);
		return cert == null ? null : cert.getNotBefore();
	}

	private static X509Certificate getKeyCertificate(KeyStore ks) throws KeyStoreException {
		for (String alias : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(alias)) {
				// Only the first key entry counts; a certificate that is not X.509 would throw
				// ClassCastException to the caller.
				return (X509Certificate) ks.getCertificate(alias);
			}
		}
		return null;
	}
}
