package com.wellerix.cmf.crypto;

import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;

/**
 * Reads OpenPGP clear-signed documents (RFC 4880, section 7): a header line, the hash headers,
 * the signed text and an armored signature. The signature is checked against the public keys
 * that the caller trusts.
 */
public final class ClearSignedFileProcessor {
  private static final String BEGIN_MESSAGE = "-----BEGIN PGP SIGNED MESSAGE-----";
  private static final String BEGIN_SIGNATURE = "-----BEGIN PGP SIGNATURE-----";
  private static final CharMatcher TRAILING_SPACE = CharMatcher.anyOf(" \t\r");

  /** A clear-signed document: its signed text and its signature. */
  static final class Document {
    final byte[] text;
    final PGPSignature signature;

    Document(byte[] text, PGPSignature signature) {
      this.text = text;
      this.signature = signature;
    }
  }

  private ClearSignedFileProcessor() {
  }

  /**
   * Reads a clear-signed document, writes its signed text to {@code out} and returns its
   * signature, set up so that {@link PGPSignature#verify()} checks it against that text.
   *
   * @param keyIn the public key rings of the trusted signers, binary or armored
   * @throws IOException if the document is no clear-signed document
   * @throws PGPException if the signer's key is not among the trusted keys
   */
  public static PGPSignature getFileSignature(InputStream in, InputStream keyIn,
      OutputStream out) throws IOException, PGPException {
    PGPPublicKeyRingCollection keys = new PGPPublicKeyRingCollection(
        PGPUtil.getDecoderStream(keyIn), new JcaKeyFingerprintCalculator());
    Document doc = read(ByteStreams.toByteArray(in));
    out.write(doc.text);
    initVerify(doc.signature, keys, doc.text);
    return doc.signature;
  }

  /**
   * Splits a clear-signed document into its signed text (dash escapes removed, without the line
   * break before the signature) and its signature.
   *
   * @throws IOException if the data is no clear-signed document
   */
  static Document read(byte[] data) throws IOException {
    List<String> lines = Splitter.on('\n').splitToList(new String(data, Charsets.UTF_8));
    int i = 0;
    while (i < lines.size() && !isLine(lines.get(i), BEGIN_MESSAGE)) {
      i++;
    }
    // Hash headers up to the first empty line.
    for (i++; i < lines.size() && !TRAILING_SPACE.trimTrailingFrom(lines.get(i)).isEmpty(); i++) {
    }
    List<String> text = Lists.newArrayList();
    for (i++; i < lines.size() && !isLine(lines.get(i), BEGIN_SIGNATURE); i++) {
      String line = TRAILING_SPACE.trimTrailingFrom(lines.get(i));
      text.add(line.startsWith("- ") ? line.substring(2) : line);
    }
    if (i >= lines.size()) {
      throw new IOException("Not a clear-signed document");
    }
    String armor = Joiner.on('\n').join(lines.subList(i, lines.size()));
    Object packet;
    try {
      packet = new JcaPGPObjectFactory(new ArmoredInputStream(
          new ByteArrayInputStream(armor.getBytes(Charsets.US_ASCII)))).nextObject();
    } catch (RuntimeException e) {
      throw new IOException("Unreadable signature", e);
    }
    if (!(packet instanceof PGPSignatureList) || ((PGPSignatureList) packet).isEmpty()) {
      throw new IOException("No signature in the document");
    }
    return new Document(Joiner.on('\n').join(text).getBytes(Charsets.UTF_8),
        ((PGPSignatureList) packet).get(0));
  }

  /**
   * Sets the signature up for {@link PGPSignature#verify()} over the text, in the canonical
   * form of signed text: trailing white space dropped, lines ended with CR LF.
   *
   * @throws PGPException if the signer's key is not among the trusted keys
   */
  static void initVerify(PGPSignature signature, PGPPublicKeyRingCollection trustedKeys,
      byte[] text) throws PGPException {
    PGPPublicKey key = trustedKeys.getPublicKey(signature.getKeyID());
    if (key == null) {
      throw new PGPException("The signer's key is not trusted: "
          + Long.toHexString(signature.getKeyID()).toUpperCase());
    }
    signature.init(new JcaPGPContentVerifierBuilderProvider()
        .setProvider(new BouncyCastleProvider()), key);
    List<String> lines = Lists.newArrayList();
    for (String line : Splitter.on('\n').split(new String(text, Charsets.UTF_8))) {
      lines.add(TRAILING_SPACE.trimTrailingFrom(line));
    }
    signature.update(Joiner.on("\r\n").join(lines).getBytes(Charsets.UTF_8));
  }

  private static boolean isLine(String line, String marker) {
    return TRAILING_SPACE.trimTrailingFrom(line).equals(marker);
  }
}
