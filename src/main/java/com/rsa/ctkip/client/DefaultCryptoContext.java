/*
 * A process-wide singleton CryptoProvider that forwards initialize and encrypt to a delegate. The
 * delegate can be set or replaced only while none is available. Calls made before a delegate
 * exists throw CryptoInitializationException. isAvailable is true only when a delegate is set and
 * itself reports available.
 */
package com.rsa.ctkip.client;

import com.rsa.math.bigint.BigNumber;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public class DefaultCryptoContext implements CryptoProvider 
{

    private static DefaultCryptoContext instance = null;
    private CryptoProvider delegate = null;

    private DefaultCryptoContext() { }

    /**
     * Synchronized so that concurrent first calls all receive the same instance.
     */
    public synchronized static DefaultCryptoContext getInstance() 
    {
        if (instance == null) instance = new DefaultCryptoContext();
        return instance;
    }

    @Override
    public boolean isAvailable()
    {
    	return (delegate != null && true == delegate.isAvailable());
    }

    /**
     * A delegate that is set but reports unavailable can still be replaced, and passing null
     * clears it in that case. Passing this instance leaves the delegate unchanged, which prevents
     * forwarding to itself.
     */
    public void setDelegate(CryptoProvider crypto)
    				throws CryptoInitializationException
    {
        if (isAvailable()) 
        {
        	throw new CryptoInitializationException();
  	    }
        else if(this != crypto) 
        {
        	// A delegate pointing to this instance itself is ignored.
        	delegate = crypto;
        }
    }
    
    @Override
    public void initialize(byte[] key_bytes) throws EncryptFailException,
    											CryptoInitializationException
    {
        if (null == delegate) 
        {
    		throw new CryptoInitializationException();
        }
        
        delegate.initialize(key_bytes);
    }
    
    @Override
    public byte[] encrypt ( byte[] input, BigNumber mod, BigNumber exp)
    						throws InvalidParameterException, 
    				   			   CryptoInitializationException   
    {
    	// Checked before the delegate, so a null modulus or exponent reports
    	// InvalidParameterException even when no delegate is set.
    	if ( mod == null || exp == null)
    	{
    		throw new InvalidParameterException();
    	}
    	
        if (null == delegate) 
        {
    		throw new CryptoInitializationException();
        }
        
        return delegate.encrypt(input, mod, exp);
    }


}
