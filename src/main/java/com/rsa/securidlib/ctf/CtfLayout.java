package com.rsa.securidlib.ctf;

class CtfLayout implements CtfSource
{
	
    /**
     * Gets the offset value for a given field code.
     * 
     * @param fieldCode the field code that will be looked up.
     * 
     * @return the offset value associated with this field.
     */
    public static int getDataOffset( int fieldCode )
    {
		// Field 19 sits directly after the header plus the 176-byte blob instead of being summed
		// from the length table.
		if( fieldCode == 19 )
		{
			return getHeaderLength() + 176;
		}
		
		int export_offset = 0;
		
		// The offset is the sum of the lengths of all fields before fieldCode.
		for( int x = 0; x < fieldCode; x++ )
		{
			export_offset += FIELD_LENGTHS[x];
		}

		return( export_offset );
    }

	public static int getPayloadOffset( int fieldCode )
	{
		if (fieldCode > 19)
			return -1;

		int offset = 0;
		//ignore the header
		for (int i = 6; i < fieldCode; i++)
		{
			offset += FIELD_LENGTHS[i];
		}
		return( offset );
	}

	public static int getHeaderLength()
	{
		int offset = 0;
		// The header consists of fields 0 through 5.
		for (int i = 0; i <= 5; i++)
		{
			offset += FIELD_LENGTHS[i];
		}		
		return offset;
	}

	
	public static int getFieldOffset( int fieldCode )
	{
		if (fieldCode > 19)
			return -1;

		if (fieldCode == 19 || fieldCode == 6)
		{
			return getHeaderLength() + 176;
		}

        int offset = 0;
		for (int i = 0; i < fieldCode; i++)
		{
			offset += FIELD_LENGTHS[i];
		}		
		return offset;
    }
	
	/*
	 * Will read a string of chars from a field converting each
	 * byte to it's decimal equivalent.
	 */
	static public String readDecimalField( byte[] p_record, int	p_field_code, int p_length )
	{
		byte[] byte_array = new byte[p_length];
		int index = 0;
		
		// Fields 6 and above go through getDataOffset; lower fields go through getFieldOffset,
		// which gives the same sum for them.
		if( p_field_code >= 6 )
		{
			index = getDataOffset( p_field_code );
		} 
		else 
		{
			index = getFieldOffset( p_field_code );
		}
		
		System.arraycopy( p_record, index, byte_array, 0, p_length );
		
		String output = new String( "" );
		
		for( int x = 0; x < p_length; x ++ )
		{ 
			// Each byte is appended as its signed decimal value. Example: byte 1 gives "1" and
			// byte 0x31 gives "49".
			output += byte_array[ x ];
		}
		
		return output;
	}
}
