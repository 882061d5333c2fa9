package com.rsa.ctkip.protocol;

public class SchemaConstants {

	/* The CT-KIP version */
	public static String VERSION = "1.0";
	
	/* The default PRF algorithm URI */
	public static String PRF_ALGORITHM_URI = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/12/ct-kip#ct-kip-prf-aes";
	
	/* XML element names and the CT-KIP namespace */
	public static String CLIENT_CONTEXT_INFO = "ClientContextInfo";
	public static String NAMESPACE_PREFIX = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/12/ct-kip#";
	public static String CT_KIP_TRIGGER = "CT-KIPTrigger";
	public static String INITIALIZATION_TRIGGER = "InitializationTrigger";
	public static String SERVER_CONTEXT_INFO = "ServerContextInfo";
	public static String TOKEN_PLATFORM_INFO = "TokenPlatformInfo";
	
}
