/*
 * Stands in for a CT-KIP provisioning server, which cannot be had here: the server side of the
 * exchange that com.rsa.ctkip.client.TokenImporter runs (SOAP over HTTP or HTTPS, on 127.0.0.1).
 * It accepts only the activation codes it was given, each once; answers a ClientHello with a
 * ServerHello carrying its RSA public key and a fresh nonce; decrypts the client nonce of the
 * ClientNonce with its private key, derives the token key with the CT-KIP PRF and answers with a
 * ServerFinished (token and key ids, expiry, OTP length and mode, MAC) and the token's
 * provisioning data. HTTPS uses a self-signed certificate (BouncyCastle) made at start.
 */
package ctkipservice;

import com.rsa.ctkip.client.CtKipPrf;
import com.rsa.ctkip.protocol.SchemaConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps one-use activation codes, open sessions under random hex ids, and derived token keys under
 * their serials. A ServerHello stores a session that the following ClientNonce removes, so each
 * session id serves one ClientNonce.
 */
public class CtKipServer {

	private static final String NS = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/12/ct-kip#";
	private static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	private static final String PRF = SchemaConstants.PRF_ALGORITHM_URI;

	/** What the server keeps between the ServerHello and the ClientNonce of one exchange. */
	private static class Session {
		byte[] serverNonce;
		String deviceId;
	}

	private final Set<String> activationCodes = new HashSet<String>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final Map<String, byte[]> tokenKeys = new ConcurrentHashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	private final KeyPair keyPair;
	private final byte[] modulus;
	private HttpServer server;

	public CtKipServer(String... codes) throws Exception {
		for (String code : codes) {
			activationCodes.add(code);
		}
		keyPair = newRsaKey();
		BigInteger n = ((RSAPublicKey) keyPair.getPublic()).getModulus();
		modulus = unsigned(n.toByteArray());
	}

	private static KeyPair newRsaKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * Strips the sign byte BigInteger adds when the top bit is set. For example, a 2048-bit
	 * modulus arrives as 257 bytes with a leading 0 and leaves as 256, and that stripped form also
	 * feeds the PRF.
	 */
	private static byte[] unsigned(byte[] value) {
		if (value[0] != 0) {
			return value;
		}
		byte[] out = new byte[value.length - 1];
		System.arraycopy(value, 1, out, 0, out.length);
		return out;
	}

	/**
	 * Serves on 127.0.0.1 at port (0: any free one), over HTTPS when tls is set.
	 *
	 * @return the URL to provision from
	 */
	public String start(int port, boolean tls) throws Exception {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (tls) {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		server.createContext("/ctkip", this::handle);
		server.start();
		return (tls ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + "/ctkip";
	}

	public void stop() {
		server.stop(0);
	}

	/** The key of a token that this server provisioned, by its serial number; null if none. */
	public byte[] getTokenKey(String serial) {
		return tokenKeys.get(serial);
	}

	private static SSLContext selfSignedContext() throws Exception {
		KeyPair tlsKey = newRsaKey();
		X500Name name = new X500Name("CN=127.0.0.1");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 60000L), new Date(now + 86400000L * 365), name, tlsKey.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost") }));
		Certificate cert = new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(tlsKey.getPrivate())));
		char[] password = "ctkip".toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("server", tlsKey.getPrivate(), password, new Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			Element request = parse(exchange.getRequestBody().readAllBytes());
			String message = new String(b64(text(request, "Request")), StandardCharsets.UTF_8);
			Element kip = parse(message.getBytes(StandardCharsets.UTF_8));
			if ("ClientHello".equals(kip.getLocalName())) {
				body = serverHello(text(request, "AuthData"), kip);
			} else {
				body = serverFinished(kip);
			}
		} catch (Exception ex) {
			status = 500;
			body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + ex
					+ "</faultstring></soapenv:Fault>";
		}
		byte[] out = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private String serverHello(String activationCode, Element hello) {
		synchronized (activationCodes) {
			// Removing the code both checks it and uses it up, so a second ClientHello with the
			// same code gets AccessDenied.
			if (!activationCodes.remove(activationCode)) {
				return response(null, "<ServerFinished xmlns=\"" + NS + "\" Status=\"AccessDenied\" Version=\"1.0\"/>");
			}
		}
		Session session = new Session();
		session.serverNonce = new byte[16];
		random.nextBytes(session.serverNonce);
		session.deviceId = text(hello, "DeviceBindingId");
		String sessionId = Long.toHexString(random.nextLong());
		sessions.put(sessionId, session);
		byte[] exponent = unsigned(((RSAPublicKey) keyPair.getPublic()).getPublicExponent().toByteArray());
		return response(null, "<ServerHello xmlns=\"" + NS + "\" xmlns:ds=\"" + DS + "\" Status=\"Continue\" Version=\"1.0\""
				+ " SessionID=\"" + sessionId + "\">"
				+ "<KeyType>http://www.rsasecurity.com/rsalabs/otps/schemas/2005/09/otps-wst#SecurID-AES</KeyType>"
				+ "<EncryptionAlgorithm>http://www.w3.org/2001/04/xmlenc#rsa-1_5</EncryptionAlgorithm>"
				+ "<EncryptionKey><ds:KeyValue><ds:RSAKeyValue><ds:Modulus>" + b64(modulus) + "</ds:Modulus>"
				+ "<ds:Exponent>" + b64(exponent) + "</ds:Exponent></ds:RSAKeyValue></ds:KeyValue></EncryptionKey>"
				+ "<Payload><Nonce>" + b64(session.serverNonce) + "</Nonce></Payload>"
				+ "<Extensions></Extensions>"
				+ "<MacAlgorithm>" + PRF + "</MacAlgorithm></ServerHello>");
	}

	private String serverFinished(Element clientNonce) throws Exception {
		// A missing or reused SessionID gives a null session, which fails when its nonce is read
		// and is answered as a SOAP fault with status 500.
		Session session = sessions.remove(clientNonce.getAttribute("SessionID"));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		byte[] nonce = rsa.doFinal(b64(text(clientNonce, "EncryptedNonce")));
		byte[] key = CtKipPrf.deriveKey(nonce, session.serverNonce, modulus, 16, PRF);
		// Serials are random twelve-digit numbers, zero-padded, and are not checked for repeats;
		// the OTP format, length and interval below are fixed.
		String serial = String.format("%012d", Math.floorMod(random.nextLong(), 1000000000000L));
		String id = b64(serial.getBytes(StandardCharsets.UTF_8));
		String expiry = LocalDate.now(ZoneOffset.UTC).plusYears(1) + "T00:00:00Z";
		String finished = "<ServerFinished xmlns=\"" + NS + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " Status=\"Success\" Version=\"1.0\" SessionID=\"" + clientNonce.getAttribute("SessionID") + "\">"
				+ "<TokenID>" + id + "</TokenID><KeyID>" + id + "</KeyID>"
				+ "<KeyExpiryDate>" + expiry + "</KeyExpiryDate>"
				+ "<Extensions><Extension xsi:type=\"OTPKeyConfigurationDataType\">"
				+ "<OTPFormat>Decimal</OTPFormat><OTPLength>8</OTPLength>"
				+ "<OTPMode><Time TimeInterval=\"60\"/></OTPMode></Extension></Extensions>"
				+ "<Mac MacAlgorithm=\"" + PRF + "\">" + b64(finishedMac(key, nonce)) + "</Mac></ServerFinished>";
		String token = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TokenData><Nickname>CT-KIP " + serial
				+ "</Nickname><PinType>1</PinType><AddPIN>1</AddPIN><DeviceSerialNumber>" + session.deviceId
				+ "</DeviceSerialNumber></TokenData>";
		tokenKeys.put(serial, key);
		return response(b64(token.getBytes(StandardCharsets.UTF_8)), finished);
	}

	/** The MAC of a ServerFinished that carries this token key. */
	protected byte[] finishedMac(byte[] key, byte[] clientNonce) throws Exception {
		return CtKipPrf.computeFinishedMac(clientNonce, key, 16, PRF);
	}

	private static String response(String provisioningData, String kipMessage) {
		return "<ServerResponse xmlns=\"http://ctkipservice.example\">"
				+ (provisioningData == null ? "" : "<ProvisioningData>" + provisioningData + "</ProvisioningData>")
				+ "<Response>" + b64(kipMessage.getBytes(StandardCharsets.UTF_8)) + "</Response></ServerResponse>";
	}

	private static Element parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		return document.getDocumentElement();
	}

	private static String text(Element parent, String localName) {
		NodeList list = parent.getElementsByTagNameNS("*", localName);
		return list.getLength() == 0 ? "" : list.item(0).getTextContent().trim();
	}

	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private static byte[] b64(String text) {
		return Base64.getMimeDecoder().decode(text);
	}

	/** Usage: CtKipServer http|https PORT ACTIVATION_CODE... */
	public static void main(String[] args) throws Exception {
		String[] codes = new String[args.length - 2];
		System.arraycopy(args, 2, codes, 0, codes.length);
		CtKipServer server = new CtKipServer(codes);
		System.out.println(server.start(Integer.parseInt(args[1]), "https".equals(args[0])));
	}
}
