/*
 * Checks that two peers built in different ways derive equal shared secrets, for finite-field
 * Diffie-Hellman and for elliptic curves. It also checks that building a named-curve peer fails
 * with NoSuchProviderException when BouncyCastle is not registered. Peers that name "BC" need that
 * provider, so the class registers it once before any test.
 */
package org.bradanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

public class KeyAgreementPeerTest {

  @BeforeClass
  public static void registerBouncyCastle() {
    Security.addProvider(new BouncyCastleProvider());
  }

  @Test
  public void diffieHellmanPeersAgree() throws Exception {
    // The JDK's fixed 2048-bit group, so no parameters are generated here.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
    generator.initialize(2048);
    // Only p and g are kept from the generated pair, so every peer below works in one group.
    DHParameterSpec group = ((DHPublicKey) generator.generateKeyPair().getPublic()).getParams();
    BigInteger p = group.getP();
    BigInteger g = group.getG();

    // Three ways to build a peer: alice makes her own pair, bob is given one, and carol passes a
    // null pair with the provider named, which KeyAgreementPeer's initialize fills through
    // createKeyPair.
    DHPeer alice = new DHPeer(p, g);
    KeyPair given = DHPeer.createKeyPair(p, g);
    DHPeer bob = new DHPeer(p, g, given);
    DHPeer carol = new DHPeer(p, g, null, "BC");

    assertSame(given.getPublic(), bob.getPublicKey());
    assertArrayEquals(alice.computeSharedSecret(bob.getPublicKey()),
        bob.computeSharedSecret(alice.getPublicKey()));
    // alice's KeyAgreement is used a second time here; that works because generateSecret resets it
    // to its initialized state.
    assertArrayEquals(alice.computeSharedSecret(carol.getPublicKey()),
        carol.computeSharedSecret(alice.getPublicKey()));
  }

  @Test
  public void ellipticCurvePeersAgree() throws Exception {
    ECDHPeer alice = new ECDHPeer("secp256r1");
    ECDHPeer bob = new ECDHPeer("secp256r1");
    assertArrayEquals(alice.computeSharedSecret(bob.getPublicKey()),
        bob.computeSharedSecret(alice.getPublicKey()));

    AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
    parameters.init(new ECGenParameterSpec("secp256r1"));
    // The curve's explicit parameters, so carol can be built from raw numbers and dave from the
    // spec, both on secp256r1.
    ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
    ECDHPeer carol = new ECDHPeer(((ECFieldFp) spec.getCurve().getField()).getP(),
        spec.getCurve().getA(), spec.getCurve().getB(), spec.getGenerator().getAffineX(),
        spec.getGenerator().getAffineY(), spec.getOrder(), spec.getCofactor(), null, "BC");
    ECDHPeer dave = new ECDHPeer(spec, null, "BC");
    assertArrayEquals(carol.computeSharedSecret(dave.getPublicKey()),
        dave.computeSharedSecret(carol.getPublicKey()));
  }

  @Test
  public void namedCurveNeedsBouncyCastleRegistered() throws Exception {
    // The finally block registers the provider again, so the other tests still find it in whatever
    // order they run.
    Security.removeProvider("BC");
    try {
      new ECDHPeer("secp256r1");
      fail("expected NoSuchProviderException");
    } catch (NoSuchProviderException expected) {
    } finally {
      Security.addProvider(new BouncyCastleProvider());
    }
  }
}
