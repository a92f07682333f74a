/*
 * A Diffie-Hellman peer over a prime p and a generator g. Each constructor gets a DH KeyAgreement
 * from the named provider, or from the default one when the provider is null, and passes it to the
 * base class with an optional key pair. It then stores p and g and calls initialize. The
 * createKeyPair override makes a key pair with the same provider as the agreement. The static
 * overloads let callers make compatible key pairs without a peer.
 */
package org.bradanex;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;

public class DHPeer extends KeyAgreementPeer {

  private static final String ALGORITHM = "DH";

  public DHPeer(BigInteger p, BigInteger g) throws GeneralSecurityException {
    this(p, g, null);
  }

  public DHPeer(BigInteger p, BigInteger g, KeyPair kp) throws GeneralSecurityException {
    this(p, g, kp, null);
  }

  public DHPeer(BigInteger p, BigInteger g, KeyPair kp, String provider)
      throws GeneralSecurityException
  {
    super((null != provider ? KeyAgreement.getInstance(ALGORITHM, provider)
        : KeyAgreement.getInstance(ALGORITHM)), kp);

    this.p = p;
    this.g = g;

    // createKeyPair reads p and g, so both are assigned before initialize runs.
    initialize();
  }

  public BigInteger getP() {
    return p;
  }

  public BigInteger getG() {
    return g;
  }

  @Override
  protected KeyPair createKeyPair() throws GeneralSecurityException {
    // Uses the agreement's own provider so the generated keys suit that implementation.
    return createKeyPair(p, g, getKeyAgreement().getProvider());
  }

  public static final KeyPair createKeyPair(BigInteger p, BigInteger g)
      throws GeneralSecurityException
  {
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);
    // Each call uses a fresh SecureRandom, so repeated calls with the same p and g give different
    // key pairs.
    keyGen.initialize(new DHParameterSpec(p, g), new SecureRandom());
    return keyGen.generateKeyPair();
  }

  public static final KeyPair createKeyPair(BigInteger p, BigInteger g, Provider provider)
      throws GeneralSecurityException
  {
    KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM, provider);
    keyGen.initialize(new DHParameterSpec(p, g), new SecureRandom());
    return keyGen.generateKeyPair();
  }

  private BigInteger p;
  private BigInteger g;
}
