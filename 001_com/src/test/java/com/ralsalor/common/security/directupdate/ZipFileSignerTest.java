package com.ralsalor.common.security.directupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralsalor.common.security.TestCertificates;
import com.ralsalor.common.util.zip.UnZipper;
import com.ralsalor.common.util.zip.Zipper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A direct update zip is signed over its content, and still unpacks. */
public class ZipFileSignerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void signatureReplacesTheCommentAndVerifies() throws Exception {
		File skin = folder.newFolder("skin");
		FileUtils.writeStringToFile(new File(skin, "js/main.js"), "var a = 1;", "UTF-8");
		File zip = folder.newFile("skin.zip");
		Zipper zipper = new Zipper(new FileOutputStream(zip), ZipFileSigner.getPaddingString());
		zipper.addFolder(skin, true);
		zipper.close();

		KeyPair keys = TestCertificates.keyPair();
		KeyStore keyStore = KeyStore.getInstance("JKS");
		keyStore.load(null, null);
		keyStore.setKeyEntry("ca", keys.getPrivate(), "pw".toCharArray(),
				new Certificate[] { TestCertificates.selfSigned(keys) });
		new ZipFileSigner(Signature.getInstance("SHA256withRSA"), keyStore, "ca", "pw").sign(zip);

		ZipFile signed = new ZipFile(zip);
		String comment = signed.getComment();
		signed.close();
		byte[] bytes = FileUtils.readFileToByteArray(zip);
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(keys.getPublic());
		verifier.update(bytes, 0, bytes.length - comment.length() - 2);
		assertTrue(verifier.verify(Base64.decodeBase64(comment)));

		assertEquals("var a = 1;", new String(UnZipper.unpack(new ByteArrayInputStream(bytes), "js/main.js"), "UTF-8"));
	}
}
