package com.garvovia.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip, unzip, signing and signature verification helpers used by iwsigner and by the Mikogo
 * download. A signature file holds the raw signature bytes, a public key file holds the X.509
 * (SubjectPublicKeyInfo) encoding of an RSA public key, and the Java constant (see IWCertPubKey)
 * holds the same encoding in base64, in lines of 76 characters each ending in a newline.
 */
public class IWCertUtils {

	/* Signature algorithm used both for signing and for verification */
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	/* Algorithm of the public keys read back from a file or from IWCertPubKey */
	private static final String KEY_ALGORITHM = "RSA";
	/* Length of one base64 line in the public key Java constant */
	private static final int PUB_KEY_LINE_LENGTH = 76;

	/**
	 * Extracts every entry of a zip archive into a folder; folders named in the archive are
	 * created, existing files are overwritten.
	 *
	 * @param zipFileName name of the zip archive.
	 * @param unzipPath folder to extract into; an empty string means the current directory.
	 * @throws IOException if the archive cannot be read or a file cannot be written.
	 */
	public static void unzipFile(String zipFileName, String unzipPath) throws IOException {
		File targetDir = new File(unzipPath.length() == 0 ? "." : unzipPath);

		ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFileName));
		try {
			ZipEntry entry;
			while ((entry = zipIn.getNextEntry()) != null) {
				File target = new File(targetDir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					File parent = target.getParentFile();
					if (parent != null) {
						parent.mkdirs();
					}
					Files.copy(zipIn, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				zipIn.closeEntry();
			}
		} finally {
			zipIn.close();
		}
	}

	/**
	 * Packs files into a new zip archive. Each file is stored under its bare name, so the
	 * archive has no folders and unzips back into a single folder.
	 *
	 * @param fileNames names of the files to pack.
	 * @param zipFileName name of the zip archive to create (replaced if it exists).
	 * @throws IOException if a file cannot be read or the archive cannot be written.
	 */
	public static void zipFiles(List<String> fileNames, String zipFileName) throws IOException {
		ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFileName));
		try {
			for (String fileName : fileNames) {
				File file = new File(fileName);
				zipOut.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zipOut);
				zipOut.closeEntry();
			}
		} finally {
			zipOut.close();
		}
	}

	/**
	 * Loads the first key entry of a PKCS12 (pfx/p12) file: its private key and the public key
	 * of its certificate.
	 *
	 * @param pfxFileName name of the PKCS12 file.
	 * @param password password of the file, also used for the key entry.
	 * @return key pair of the first key entry.
	 * @throws IOException if the file cannot be read or the password is wrong.
	 * @throws GeneralSecurityException if the file holds no key entry or the key cannot be read.
	 */
	public static KeyPair getKeyPairFromPFX(String pfxFileName, String password)
			throws IOException, GeneralSecurityException {
		char[] passwordChars = password.toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(pfxFileName);
		try {
			keyStore.load(in, passwordChars);
		} finally {
			in.close();
		}

		Enumeration<String> aliases = keyStore.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, passwordChars);
				PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
				return new KeyPair(publicKey, privateKey);
			}
		}
		throw new GeneralSecurityException("No key entry found in: " + pfxFileName);
	}

	/**
	 * Signs a file with the private key and stores the signature and the encoded public key.
	 *
	 * @param fileName name of the file to sign.
	 * @param keyPair RSA key pair; the private key signs, the public key is stored.
	 * @param signatureFileName file receiving the raw signature bytes.
	 * @param pubKeyFileName file receiving the X.509 encoding of the public key.
	 * @throws IOException if a file cannot be read or written.
	 * @throws GeneralSecurityException if signing fails (e.g. the key is not an RSA key).
	 */
	public static void signFile(String fileName, KeyPair keyPair, String signatureFileName,
			String pubKeyFileName) throws IOException, GeneralSecurityException {
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initSign(keyPair.getPrivate());
		signature.update(Files.readAllBytes(new File(fileName).toPath()));

		Files.write(new File(signatureFileName).toPath(), signature.sign());
		Files.write(new File(pubKeyFileName).toPath(), keyPair.getPublic().getEncoded());
	}

	/**
	 * Writes a Java source file holding the public key as a String constant PubKey, in the form
	 * of IWCertPubKey; the class is named after the file.
	 *
	 * @param publicKey public key to write.
	 * @param javaFileName name of the Java source file to write.
	 * @throws IOException if the file cannot be written.
	 */
	public static void preparePubKeyStringConst(PublicKey publicKey, String javaFileName)
			throws IOException {
		String className = new File(javaFileName).getName();
		if (className.endsWith(".java")) {
			className = className.substring(0, className.length() - ".java".length());
		}
		String encodedKey = Base64.getEncoder().encodeToString(publicKey.getEncoded());

		PrintWriter out = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(javaFileName), StandardCharsets.US_ASCII));
		try {
			out.print("package com.garvovia.security;\n");
			out.print("\n");
			out.print("/**\n");
			out.print(" * Public key text kept as one constant; each chunk ends in a newline and the chunks must stay in\n");
			out.print(" * this order.\n");
			out.print(" */\n");
			out.print("public class " + className + " {\n");
			out.print("\tpublic static final String PubKey = ");
			for (int i = 0; i < encodedKey.length(); i += PUB_KEY_LINE_LENGTH) {
				if (i > 0) {
					out.print(" +\n\t\t");
				}
				int end = Math.min(i + PUB_KEY_LINE_LENGTH, encodedKey.length());
				out.print("\"" + encodedKey.substring(i, end) + "\\n\"");
			}
			out.print(";\n");
			out.print("}\n");
		} finally {
			out.close();
		}
		if (out.checkError()) {
			throw new IOException("Cannot write: " + javaFileName);
		}
	}

	/**
	 * Verifies the signature of a file with the built-in public key IWCertPubKey.PubKey.
	 *
	 * @param fileName name of the signed file.
	 * @param signatureFileName name of the file with the raw signature bytes.
	 * @return true if the signature is valid for the file and the built-in key, false otherwise.
	 * @throws IOException if a file cannot be read.
	 * @throws GeneralSecurityException if the built-in key cannot be used.
	 */
	public static boolean checkSignature(String fileName, String signatureFileName)
			throws IOException, GeneralSecurityException {
		byte[] encodedPubKey = Base64.getMimeDecoder().decode(IWCertPubKey.PubKey);
		return checkSignature(fileName, signatureFileName, encodedPubKey);
	}

	/**
	 * Verifies the signature of a file with a public key stored by signFile.
	 *
	 * @param fileName name of the signed file.
	 * @param signatureFileName name of the file with the raw signature bytes.
	 * @param pubKeyFileName name of the file with the X.509 encoding of the public key.
	 * @return true if the signature is valid for the file and the key, false otherwise.
	 * @throws IOException if a file cannot be read.
	 * @throws GeneralSecurityException if the key file does not hold an RSA public key.
	 */
	public static boolean checkSignature(String fileName, String signatureFileName,
			String pubKeyFileName) throws IOException, GeneralSecurityException {
		byte[] encodedPubKey = Files.readAllBytes(new File(pubKeyFileName).toPath());
		return checkSignature(fileName, signatureFileName, encodedPubKey);
	}

	/**
	 * Verifies the signature of a file with an X.509 encoded RSA public key. A signature that
	 * cannot even be parsed (e.g. of the wrong length) counts as not valid.
	 */
	private static boolean checkSignature(String fileName, String signatureFileName,
			byte[] encodedPubKey) throws IOException, GeneralSecurityException {
		PublicKey publicKey = KeyFactory.getInstance(KEY_ALGORITHM)
				.generatePublic(new X509EncodedKeySpec(encodedPubKey));
		byte[] signatureBytes = Files.readAllBytes(new File(signatureFileName).toPath());

		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initVerify(publicKey);
		signature.update(Files.readAllBytes(new File(fileName).toPath()));
		try {
			return signature.verify(signatureBytes);
		} catch (SignatureException e) {
			return false;
		}
	}
}
