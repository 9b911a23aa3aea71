/*
 * Command-line entry point that picks one of four actions from the first argument and hands the
 * work to IWCertUtils: unzip an archive, zip listed files, sign a file with a key pair loaded from
 * a password-protected certificate file, or verify a file against a signature. Arguments are read
 * by position, and the action together with the argument count chooses the branch. Anything else
 * prints usage. Any exception from the chosen action is reported on standard error and ends the
 * process with status 1.
 */
package com.garvovia.security;

import java.io.IOException;
import java.security.KeyPair;
import java.util.ArrayList;

public class iwsigner {

	public static void main(String args[]) throws IOException {
		try {
			int paramNumber = args.length;
			// Every action needs at least three arguments, so shorter input only prints usage;
			// later branches can rely on args[1] and args[2] existing.
			if (paramNumber < 3) {
				ShowHelp();
			} else {
				String action = args[0];
				if (action.equalsIgnoreCase("-unzip")) {
					// unzipping file
					String fileToUnzip = args[1];
					String unzipPath = "";
					if (paramNumber >= 3) {
						unzipPath = args[2];
					}
					IWCertUtils.unzipFile(fileToUnzip, unzipPath);

				} else if (action.equalsIgnoreCase("-zip")) {
					// process zip action
					String zipFileName = args[1];
					// All arguments after the archive name are files to add, so '-zip out.zip
					// a.txt b.txt' collects a.txt and b.txt; the length check above guarantees at
					// least one.
					ArrayList<String> fileNames = new ArrayList<String>();
					for (int i = 2; i < args.length; i++) {
						fileNames.add(args[i]);
					}
					// zip files
					IWCertUtils.zipFiles(fileNames, zipFileName);
				} else if (action.equalsIgnoreCase("-s")
						&& (paramNumber == 7 || paramNumber == 6)) {
					// Signing takes five fixed arguments after the action, so only six or seven
					// arguments reach here; '-s' with any other count falls through to usage.
					String fileToSign = args[1];
					String certifFileName = args[2];
					String certifPassword = args[3];
					String signatureFileName = args[4];
					String pubKeyFileName = args[5];

					// Loading certificate
					System.out.print("Loading key pair from: " + certifFileName + " ... ");
					// The whole pair is passed to signFile, and its public half is reused below
					// when the Java source file is requested.
					KeyPair keyPair = IWCertUtils.getKeyPairFromPFX(certifFileName, certifPassword);
					System.out.println("DONE");
					System.out.println();
					
					// Perform signing
					System.out.print("Signing the file: " + fileToSign + " ... ");
					IWCertUtils.signFile(fileToSign, keyPair, signatureFileName, pubKeyFileName);
					System.out.println("DONE");
					System.out.println("Signature has been stored to: " + signatureFileName);
					System.out.println("Encoded public key has been store to: " + pubKeyFileName);
					System.out.println();
					
					// The seventh argument is optional: with six arguments, signing stops after
					// writing the signature and key files, and no Java source is generated.
					if( paramNumber == 7 ) {
						String pubKeyJavaCodeFileName = args[6];
						System.out.print("Preparing the public key String constant souce code file: " + pubKeyJavaCodeFileName +"...");
						IWCertUtils.preparePubKeyStringConst(keyPair.getPublic(), pubKeyJavaCodeFileName);
						System.out.println("DONE");
						System.out.println("Public key string constant java source code has been stored to: " + pubKeyJavaCodeFileName );
					}
				} else if (action.equalsIgnoreCase("-v")
						&& ( paramNumber == 4 || paramNumber==3 )) {
					// Only three or four arguments reach here, since three is the minimum checked
					// at the top.
					String fileToSign = args[1];
					String signatureFileName = args[2];
					// With four arguments the public key file is named explicitly; with three, the
					// two-argument checkSignature is called and no key file is passed.
					if( paramNumber == 4) {
						String pubKeyFileName = args[3];
						System.out.println("Verifying file: " + fileToSign + "\nagains signature: " + signatureFileName + ", with public key: " + pubKeyFileName + "\nis verified? --->"
							+ IWCertUtils.checkSignature(fileToSign, signatureFileName,	pubKeyFileName));
					} else if( paramNumber ==3 ) {
						System.out.println("Verifying File: " + fileToSign + "\nagainst signature: " + signatureFileName + "\nis verified? ---> "
								+ IWCertUtils.checkSignature(fileToSign, signatureFileName));
					}

				} else {
					// An unknown action, or '-s' or '-v' with the wrong argument count, ends up
					// here; for example, '-v a b c d' is five arguments and prints usage.
					ShowHelp();
				}
			}
			// Runs after every branch, including usage, so output always ends with a blank line.
			System.out.println();
		} catch (Exception e) {
			// A failure in argument handling or in IWCertUtils lands here, and the process exits
			// with status 1 instead of returning normally.
			System.err.println("Caught exception: " + e.toString());
			System.exit(1);
		}

	}

	/**
	 * Prints usage for all four actions when there are too few arguments, or when the action and
	 * argument count match no branch.
	 */
	private static void ShowHelp() {
		System.out.println("Usage:");
		System.out.println("----------------------------------------------------------------------------------------------------");
		System.out.println("Signing process:");
		System.out.println();
		System.out.println("\tjava iwsigner -s fileToSign certifFileName certifPassword signatureFileName pubKeyFileName pubKeyJavaCodeFileName");
		System.out.println();
		System.out.println("\tfileToSign\t\tName of the file which is to be signed");
		System.out.println("\tcertifFileName\t\tName of the file with exported certificate in p12 format to be used for signing (must include both public and private keys).");
		System.out.println("\tcertifPassword\t\tPassword to access the certificate export.");
		System.out.println("\tsignatureFileName\tName of the file in which the digital signature will be stored.");
		System.out.println("\tpubKeyFileName\t\tName of the file where the encoded public key from the certificate is stored.");
		System.out.println("\tpubKeyJavaCodeFileName\tName of the file where the java code for hard-wired Public Key definition will be stored.");
		System.out.println("\t\t\t\tIf not supplied then the java source code file is not produced.");
		System.out.println("----------------------------------------------------------------------------------------------------");
		System.out.println("Signature verification process:");
		System.out.println();
		System.out.println("\tjava iwsigner -v originalfileName signatureFileName [pubKeyFileName]");
		System.out.println();
		System.out.println("\toriginalFileName\tName of the original file.");
		System.out.println("\tsignatureFileName\tName of the file including digital signature of the original file");
		System.out.println("\tpubKeyFileName\t\tOptional. Name of the file with the encoded public key.");
		System.out.println("\t\t\t\tIf not supplied the hard-wired public key in java code is used.");
		System.out.println("----------------------------------------------------------------------------------------------------");
		System.out.println("Zippping files:");
		System.out.println();
		System.out.println("\tjava iwsigner -zip zipFileName fileName1 fileName2 ... fileNameN");
		System.out.println();
		System.out.println("\tzipFileName\tName of the zip file archive.");
		System.out.println("\tfileName1...N\tNames of files to be zipped.");
		System.out.println("----------------------------------------------------------------------------------------------------");
		System.out.println("----------------------------------------------------------------------------------------------------");
		System.out.println("Unzipping file:");
		System.out.println();
		System.out.println("\tjava iwsigner -unzip zipFileName unzipPath");
		System.out.println();
		System.out.println("\tzipFileName\tName of the zip file archive to be unzipped into the current directory.");
		System.out.println("\tunzipPath\tFolder where the zip should be extracted.");
		System.out.println("----------------------------------------------------------------------------------------------------");
	}
}
