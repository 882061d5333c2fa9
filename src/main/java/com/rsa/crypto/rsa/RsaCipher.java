package com.rsa.crypto.rsa;

import com.rsa.crypto.engine.CipherException;
import com.rsa.crypto.engine.CipherParams;
import com.rsa.crypto.engine.AsymmetricBlockCipher;
import com.rsa.crypto.keys.RsaKeyParams;
import com.rsa.math.bigint.BigNumber;

public class RsaCipher implements AsymmetricBlockCipher 
{
    private RsaKeyParams key;
    private boolean forEncryption;
    /**
     * Unused high bits in the top byte of the modulus, 0 to 7.
     */
    private int padBits;
	
    /**
     * Returns the output block size in bytes.
     * 
     * @return The output block size in bytes.
     */
    @Override
    public int getOutputBlockSize()
	{
    	int size = key.getModulus().bitLength();
		// Public mode outputs the full modulus length; for a 1024-bit modulus that is 128 bytes
		// out and 127 in, and the reverse in private mode.
		return forEncryption ? (size + 7) / 8 : (size + 7) / 8 - 1;
	}

    /**
     * Returns the input block size in bytes.
     * 
     * @return The input block size in bytes.
     */
    @Override
    public int getInputBlockSize()
	{
	    int size = key.getModulus().bitLength();
		return forEncryption ? (size + 7) / 8 - 1 : (size + 7) / 8;
	}

	/**
	 * Initializes the cipher.
	 * 
	 * @param forEncryption
	 *            True when operating in public mode, false in private mode.
	 * @param params
	 *            Key parameters.
	 */
	@Override
	public void init(boolean forEncryption, CipherParams params)
	{
		key = (RsaKeyParams) params;
	    this.forEncryption = forEncryption;
	    
	    int moduloRemainder = key.getModulus().bitLength() % 8;
	    // For a 1020-bit modulus, 1020 % 8 = 4 gives 4 pad bits.
	    this.padBits = (moduloRemainder == 0) ? 0 : 8 - moduloRemainder;
	}
    
	/**
	 * Processes the input block as an unsigned big endian number. The block
	 * size does not have to be the same size as the key.
	 * 
	 * @param inData
	 *            The input data.
	 * @param offset
	 *            The offset of the block in inData.
	 * @param length
	 *            The length of the block.
	 * @return The result of the modular exponentiation.
	 */
	@Override
	public byte[] processBlock(byte[] inData, int offset, int length)
	{
	    // Reject input that does not fit into the modulus.
	    if (length > getInputBlockSize() + 1)
	    {
	        throw new CipherException("input too large for RSA cipher.\n");
	    } 
	    else if (length == getInputBlockSize() + 1)
	    {
	    	// At one byte over the input block size, the block is rejected if its first byte has
	    	// the bit at the modulus's top bit position set; with 4 pad bits the mask is 0x08.
	    	if ((inData[offset] & (0x80 >> this.padBits)) != 0)
	        {
	            throw new CipherException("input too large for RSA cipher.\n");
	        }
	    }
	        
		// Copies the block so the number is built from exactly length bytes.
		if (offset != 0 || length != inData.length) 
		{
			byte[] tmp = new byte[length];
			System.arraycopy(inData, offset, tmp, 0, length);
			inData = tmp;
		}
	
		BigNumber val = new BigNumber(1, inData);

		val = val.modPow(key.getExponent(), key.getModulus());

		byte[] res = val.toByteArray();
	
		if (forEncryption) 
		{
			if (res[0] == 0 && res.length > getOutputBlockSize()) {
				// Drop the sign byte.
				byte[] tmp = new byte[res.length - 1];
				System.arraycopy(res, 1, tmp, 0, tmp.length);
				
				return tmp;
			} 
			else if (res.length < getOutputBlockSize())
			{
				byte[] tmp = new byte[getOutputBlockSize()];
				// Left-pads with zeros so a short result reaches the output block size.
				System.arraycopy(res, 0, tmp, tmp.length - res.length, res.length);
				
				return tmp;
			}
		} 
		else if (res[0] == 0) 
		{
			// Drop the sign byte.
			byte[] tmp = new byte[res.length - 1];
			System.arraycopy(res, 1, tmp, 0, tmp.length);
			
			return tmp;
		}
			
		return res;
	}
}
