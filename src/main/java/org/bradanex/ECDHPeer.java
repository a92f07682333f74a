/*
 * An elliptic-curve Diffie-Hellman peer. The curve can be given by a Bouncy Castle curve name, by
 * prime-field parameters (prime p, coefficients a and b, generator point (gx, gy), order n,
 * cofactor h), or by any AlgorithmParameterSpec. All of these routes end in the three-argument
 * spec constructor. That constructor gets an ECDH KeyAgreement, passes it to the base class with
 * an optional key pair, stores the spec and calls initialize. The createKeyPair override makes key
 * pairs on the stored curve with the agreement's provider. The static overloads do the same for a
 * default provider, a provider name or a Provider object.
 */
package org.bradanex;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import javax.crypto.KeyAgreement;

import org.bouncycastle.jce.ECNamedCurveTable;

public class ECDHPeer extends KeyAgreementPeer {

  private static final String ALGORITHM = "ECDH";

  public ECDHPeer(String name) throws GeneralSecurityException {
    this(name, null);
  }

  public ECDHPeer(String name, KeyPair kp) throws GeneralSecurityException {
    // Named curves always use the provider registered as "BC", so it must be installed before this
    // is called.
    this(ECNamedCurveTable.getParameterSpec(name), kp, "BC");
  }

  public ECDHPeer(BigInteger p, BigInteger a, BigInteger b, BigInteger gx, BigInteger gy,
      BigInteger n, int h) throws GeneralSecurityException
  {
    // Describes the curve y^2 = x^3 + a*x + b over the integers modulo p. With no key pair and no
    // provider given, the default provider is used.
    this(new ECParameterSpec(new EllipticCurve(new ECFieldFp(p), a, b), new ECPoint(gx, gy),
        n, h), null);
  }

  public ECDHPeer(BigInteger p, BigInteger a, BigInteger b, BigInteger gx, BigInteger gy,
      BigInteger n, int h, KeyPair kp) throws GeneralSecurityException
  {
    // A null provider makes the final constructor use the default provider.
    this(p, a, b, gx, gy, n, h, kp, null);
  }

  public ECDHPeer(BigInteger p, BigInteger a, BigInteger b, BigInteger gx, BigInteger gy,
      BigInteger n, int h, KeyPair kp, String provider) throws GeneralSecurityException
  {
    this(new ECParameterSpec(new EllipticCurve(new ECFieldFp(p), a, b), new ECPoint(gx, gy),
        n, h), kp, provider);
  }

  public ECDHPeer(AlgorithmParameterSpec aps) throws GeneralSecurityException {
    this(aps, null);
  }

  public ECDHPeer(AlgorithmParameterSpec aps, KeyPair kp) throws GeneralSecurityException {
    this(aps, kp, null);
  }

  public ECDHPeer(AlgorithmParameterSpec aps, KeyPair kp, String provider)
      throws GeneralSecurityException
  {
    super((null != provider ? KeyAgreement.getInstance(ALGORITHM, provider)
        : KeyAgreement.getInstance(ALGORITHM)), kp);

    // createKeyPair reads spec, so it is stored before initialize runs.
    this.spec = aps;

    initialize();
  }

  public AlgorithmParameterSpec getAlgorithmParameterSpec() {
    return spec;
  }

  @Override
  protected KeyPair createKeyPair() throws GeneralSecurityException {
    // Passes the agreement's Provider object, so key generation and agreement use the same
    // implementation.
    return createKeyPair(spec, getKeyAgreement().getProvider());
  }

  public static final KeyPair createKeyPair(AlgorithmParameterSpec spec)
      throws GeneralSecurityException
  {
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);
    keyGen.initialize(spec, new SecureRandom());
    return keyGen.generateKeyPair();
  }

  public static final KeyPair createKeyPair(AlgorithmParameterSpec spec, String provider)
      throws GeneralSecurityException
  {
    // Looks the provider up by name and throws if no provider with that name is registered.
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM, provider);
    keyGen.initialize(spec, new SecureRandom());
    return keyGen.generateKeyPair();
  }

  public static final KeyPair createKeyPair(AlgorithmParameterSpec spec, Provider provider)
      throws GeneralSecurityException
  {
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM, provider);
    keyGen.initialize(spec, new SecureRandom());
    return keyGen.generateKeyPair();
  }

  private AlgorithmParameterSpec spec;
}
