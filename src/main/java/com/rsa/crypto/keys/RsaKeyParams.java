package com.rsa.crypto.keys;

import com.rsa.math.bigint.BigNumber;

/**
 * RSA exponent and modulus.
 */
public class RsaKeyParams extends RsaParams
{
    /**
     * Modulus n.
     */
    private BigNumber modulus;

    /**
     * Primary exponent PUBLIC e or PRIVATE d.
     */
    private BigNumber exponent;

    /**
     * Creates an instance of the class.
     *
     * @param isPublic whether the key is public.
     * @param modulus the RSA modulus.
     * @param exponent the RSA exponent.
     */
    public RsaKeyParams(boolean isPublic, BigNumber modulus, BigNumber exponent)
    {
        // No check is made that the exponent matches isPublic or that either value is non-null;
        // RsaCipher reads the modulus bit length on every block.
        super(isPublic);
        this.modulus = modulus;
        this.exponent = exponent;
    }

    /**
     * Gets the RSA exponent.
     *
     * @return Returns the exponent.
     */
    public BigNumber getExponent()
    {
        return this.exponent;
    }

    /**
     * Gets the RSA modulus.
     *
     * @return Returns the modulus.
     */
    public BigNumber getModulus()
    {
        return this.modulus;
    }
}
