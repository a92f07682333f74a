package org.bradanex;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PublicKey;

import javax.crypto.KeyAgreement;

/**
 * One side of a key agreement: holds the KeyAgreement and this peer's key pair, and computes the
 * secret shared with another peer from that peer's public key.
 */
public abstract class KeyAgreementPeer {

  /**
   * A null key pair means initialize() makes one through createKeyPair().
   */
  public KeyAgreementPeer(KeyAgreement keyAgreement, KeyPair kp) {
    this.keyAgreement = keyAgreement;
    this.keyPair = kp;
  }

  /**
   * Subclasses call this once their own fields are set, because createKeyPair() may read them.
   */
  protected void initialize() throws GeneralSecurityException {
    if (null == keyPair) {
      keyPair = createKeyPair();
    }
    // computeSharedSecret needs the agreement initialised with the private key. getPublicKey
    // throws NullPointerException before this when no key pair was given.
    keyAgreement.init(keyPair.getPrivate());
  }

  protected abstract KeyPair createKeyPair() throws GeneralSecurityException;

  public KeyAgreement getKeyAgreement() {
    return keyAgreement;
  }

  public PublicKey getPublicKey() {
    return keyPair.getPublic();
  }

  /**
   * Two-party only: the other key is passed as the last phase. generateSecret returns the
   * agreement to its initialised state, so one peer can agree again with another key, as the tests
   * do.
   */
  public byte[] computeSharedSecret(PublicKey otherPublicKey) throws GeneralSecurityException {
    keyAgreement.doPhase(otherPublicKey, true);
    return keyAgreement.generateSecret();
  }

  private final KeyAgreement keyAgreement;
  private KeyPair keyPair;
}
