package mycrypto;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Elliptic-curve key agreement (ECDH) and an AES-GCM cipher over the agreed secret.
 * The receiver's public key travels as its X.509 encoding, the curve point as the curve's name in
 * ASCII (e.g. "secp256r1"). A sender makes an ephemeral key pair on that curve: the secret is
 * ECDH(ephemeral private, receiver public), the message is the ephemeral public key (X.509), from
 * which the receiver derives the same secret with its private key.
 * The cipher key is SHA-256 of the secret; encrypt's output is the 12-byte IV then the ciphertext.
 */
public class MyCrypto {

  public static final String CURVE = "secp256r1";

  private static final SecureRandom random = new SecureRandom();
  private SecretKeySpec key;

  /** A secret and the message that lets the key's owner derive it. */
  public static class MyCryptoSecret {
    private byte[] secret, message;

    MyCryptoSecret(byte[] secret, byte[] message) {
      this.secret = secret;
      this.message = message;
    }

    public byte[] getSecret() { return secret; }
    public byte[] getMessage() { return message; }
  }

  /**
   * Make a fresh secret for the owner of publicKey (X.509) on the curve named by curvePoint.
   * On failure both parts are null, so encrypt with that secret returns null.
   */
  public static MyCryptoSecret makeSecret(byte[] publicKey, byte[] curvePoint) {
    try {
      // curvePoint is read as the curve's name in ASCII, so it must be a name such as "secp256r1".
      KeyPair eph = makeKeyPair(new String(curvePoint, "US-ASCII"));
      PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
      // Only the ephemeral public key leaves here. The private half is dropped, so this side
      // cannot derive the secret again later.
      return new MyCryptoSecret(agree(eph.getPrivate(), pub), eph.getPublic().getEncoded());
    } catch (Exception e) {
      // Any failure, such as an unknown curve or bad key encoding, gives both parts null.
      return new MyCryptoSecret(null, null);
    }
  }

  /** The receiver's side: the secret from a sender's message, or null when it is not a key. */
  public static byte[] deriveSecret(PrivateKey privateKey, byte[] message) {
    try {
      // The message must be an X.509 EC key on privateKey's curve, or the result is null.
      return agree(privateKey, KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(message)));
    } catch (Exception e) {
      return null;
    }
  }

  /** A key pair on the named curve (the receiver's, or a sender's ephemeral one). */
  public static KeyPair makeKeyPair(String curve) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
    g.initialize(new ECGenParameterSpec(curve), random);
    return g.generateKeyPair();
  }

  private static byte[] agree(PrivateKey priv, PublicKey pub) throws Exception {
    KeyAgreement ka = KeyAgreement.getInstance("ECDH");
    ka.init(priv);
    ka.doPhase(pub, true);
    return ka.generateSecret();
  }

  public MyCrypto(byte[] secret) {
    try {
      // A null secret leaves key null. cipher then fails on init, so encrypt and decrypt return
      // null.
      if (secret != null)
        key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES");
    } catch (Exception e) {
      key = null;
    }
  }

  /** IV then ciphertext, or null on failure. */
  public byte[] encrypt(byte[] data) {
    try {
      // Each call uses a fresh random IV. GCM must not reuse an IV with the same key.
      byte[] iv = new byte[12];
      random.nextBytes(iv);
      // GCM appends a 16-byte tag, so the output is 12 + length + 16 bytes: 100 bytes of data give
      // 128.
      byte[] c = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
      byte[] out = new byte[12 + c.length];
      System.arraycopy(iv, 0, out, 0, 12);
      System.arraycopy(c, 0, out, 12, c.length);
      return out;
    } catch (Exception e) {
      return null;
    }
  }

  /** The plain data of encrypt's output, or null when it does not decrypt with this secret. */
  public byte[] decrypt(byte[] data) {
    try {
      byte[] iv = new byte[12];
      // Input under 12 bytes throws here and gives null. Any changed byte fails the tag check and
      // also gives null.
      System.arraycopy(data, 0, iv, 0, 12);
      return cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, 12, data.length - 12);
    } catch (Exception e) {
      return null;
    }
  }

  private Cipher cipher(int mode, byte[] iv) throws Exception {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    // The tag length is given in bits, 128.
    c.init(mode, key, new GCMParameterSpec(128, iv));
    return c;
  }
}
