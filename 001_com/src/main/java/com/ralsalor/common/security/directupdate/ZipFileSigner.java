package com.ralsalor.common.security.directupdate;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Signs a direct update zip: the signature covers the archive up to the length of its comment, and
 * replaces the comment, in base64; a client verifies the same bytes with the server's public key.
 */
public class ZipFileSigner {

	/**
	 * The length of a 2048-bit RSA signature in base64, which the comment that Zipper writes
	 * reserves.
	 */
	private static final int PADDING_LENGTH = 344;

	private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
	private static final int COMMENT_LENGTH_OFFSET = 20;

	private final Signature signature;
	private final KeyStore keyStore;
	private final String privateKeyAlias;
	private final String privateKeyPassword;

	public ZipFileSigner(Signature signature, KeyStore keyStore, String privateKeyAlias, String privateKeyPassword) {
		this.signature = signature;
		this.keyStore = keyStore;
		this.privateKeyAlias = privateKeyAlias;
		this.privateKeyPassword = privateKeyPassword;
	}

	public static String getPaddingString() {
		return StringUtils.repeat(' ', PADDING_LENGTH);
	}

	public void sign(File zipFile) throws IOException, GeneralSecurityException {
		byte[] zip = FileUtils.readFileToByteArray(zipFile);
		int signedLength = findEndOfCentralDirectory(zip) + COMMENT_LENGTH_OFFSET;
		PrivateKey key = (PrivateKey) keyStore.getKey(privateKeyAlias, privateKeyPassword.toCharArray());
		signature.initSign(key);
		signature.update(zip, 0, signedLength);
		byte[] encodedSignature = Base64.encodeBase64(signature.sign());
		byte[] signed = new byte[signedLength + 2 + encodedSignature.length];
		System.arraycopy(zip, 0, signed, 0, signedLength);
		signed[signedLength] = (byte) encodedSignature.length;
		signed[signedLength + 1] = (byte) (encodedSignature.length >> 8);
		System.arraycopy(encodedSignature, 0, signed, signedLength + 2, encodedSignature.length);
		FileUtils.writeByteArrayToFile(zipFile, signed);
	}

	private static int findEndOfCentralDirectory(byte[] zip) throws IOException {
		for (int i = zip.length - 22; i >= 0; i--) {
			if ((zip[i] & 0xff | (zip[i + 1] & 0xff) << 8 | (zip[i + 2] & 0xff) << 16 | (zip[i + 3] & 0xff) << 24) == END_OF_CENTRAL_DIRECTORY) {
				return i;
			}
		}
		throw new IOException("Not a zip archive");
	}
}
