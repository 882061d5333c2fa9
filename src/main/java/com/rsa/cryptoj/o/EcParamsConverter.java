/*
 * Turns a JCA EC parameter spec into a module's ECParams by way of the X9.62 DER encoding that
 * KeyBuilder.newECParams takes.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.math.ec.ECCurve;

public final class EcParamsConverter
{
  private EcParamsConverter() {}
  
  /**
   * Gives the builder the DER encoding of the curve's X9.62 ECParameters.
   */
  public static ECParams toECParams(ECParameterSpec spec, KeyBuilder builder)
    throws CryptoException
  {
    ECCurve curve = EC5Util.convertCurve(spec.getCurve());
    // The generator is encoded uncompressed (false), and the int cofactor is widened to a
    // BigInteger for the X9.62 structure.
    X9ECParameters parameters = new X9ECParameters(curve, new X9ECPoint(EC5Util.convertPoint(curve, spec.getGenerator()), false), spec.getOrder(), BigInteger.valueOf(spec.getCofactor()));
    try
    {
      return builder.newECParams(parameters.getEncoded());
    }
    catch (IOException e)
    {
      // An encoding failure becomes a CryptoException, so callers handle the same checked type
      // that the builder itself throws.
      throw new CryptoException("Cannot encode EC parameters: " + e.getMessage());
    }
  }
}
