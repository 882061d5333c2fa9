/*
 * Bridges a Cordova JavaScript layer to the RSA SecurID Android library. initialize builds one
 * AndroidSecurIDLib from the application context and stores it in a field that every action
 * handler reads, so initialize must run before execute. execute matches the action string against
 * the constants at the end of the class and calls one private handler, which reads its parameters
 * from the first element of args. The handler's JSON object goes back as the success payload.
 * Handlers turn library and JSON failures into a TorralinError carrying a string code, which
 * execute sends back as an error result.
 */
package it.torralin.hb.RSASecurIDManager;

import android.content.Context;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.android.AndroidSecurIDLib;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSASecurIDManager extends CordovaPlugin {
	
	/**
	 * Holds the application context taken in initialize; it is the only context passed to the
	 * library.
	 */
	Context context;
	/**
	 * Shared by every handler and assigned only in initialize.
	 */
	AndroidSecurIDLib securIDLib;

	public RSASecurIDManager() {}
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// super.initialize runs first so the base plugin's cordova reference is set before the
		// activity is read from it.
		super.initialize(cordova, webView);
		context = cordova.getActivity().getApplicationContext();
		try{
			// A SecurIDLibException from the constructor is caught here, leaving securIDLib
			// unassigned.
			securIDLib= new AndroidSecurIDLib(context);
		}
		catch (SecurIDLibException e){}
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {

		JSONObject result = new JSONObject();

		try {
			
			// Actions are compared by exact, case-sensitive string equality with the constants at
			// the bottom of the class.
			if (action.equals(PRINT_SDK_VERSION)){
				result = printSDKVersion();
			} else if (action.equals(DELETE_TOKEN)){
				result = deleteToken(args);
			} else if (action.equals(GET_TOKEN_LIST)){
				result = getTokenList();
			} else if (action.equals(HAS_INSTALLED_TOKEN)){
				result = hasInstalledToken();
			} else if (action.equals(IMPORT_TOKEN_FROM_CTKIP)){
				result = importTokenFromCtkip(args);
			} else if (action.equals(GENERATE_PASSCODE)){
				result = generatePasscode(args);
			} else if (action.equals(GENERATE_NEXT_PASSCODE)){
				result = generateNextPasscode(args);
			} else if (action.equals(SUPPORTS_TRANSACTION_SIGNING)){
				result = supportsTransactionSigning(args);
			} else if (action.equals(IMPORT_TOKEN_FROM_DATA)){
				result = importTokenFromData(args);
			} else if (action.equals(IMPORT_TOKEN_FROM_FILE)){
				result = importTokenFromFile(args);
			} else if (action.equals(GET_TDP_DATA_SIGNATURE)){
				result = getTDPDataSignature(args);
			} else if (action.equals(GET_TDP_RAW_DATA)){
				result = getTDPRawData(args);
			} else if (action.equals(GET_TIKETS_LEFT)){
				result = getTicketsLeft(args);
			} else if (action.equals(GET_DEVICE_ID)) {
				result = getDeviceID();
			} else {
				// Returning false tells Cordova the action is unknown; no callback is sent for it.
				return false;
			}

			// Every handler returns an object of the form {result: ...}, which is sent as the
			// success payload.
			callbackContext.success(result);

		} catch (TorralinError e) {
			// TorralinError is caught before Exception so its code reaches JavaScript through
			// toJson; any other exception ends as a bare JSON_EXCEPTION status with no payload.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.toJson()));
		} catch (Exception e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
		}

		// true is returned for every recognized action, whether it succeeded or failed, because
		// the outcome has already been sent through callbackContext.
		return true;

	}
	
	/**
	 * Reads args[0].tokenSerialNumber and returns the library's answer under result. As in every
	 * handler with three catch clauses, library failures map to SECUR_ID_LIB_ERROR, JSON lookups
	 * to PARSING_ERROR and anything else to UNKNOWN_ERROR. An empty args array also yields
	 * PARSING_ERROR, because getJSONObject(0) throws JSONException.
	 */
	private JSONObject supportsTransactionSigning(JSONArray args) throws TorralinError {
    	try {
        	JSONObject result = new JSONObject();
        	String tokenSerialNumber = args.getJSONObject(0).getString("tokenSerialNumber");
        	result.put("result", securIDLib.supportsTransactionSigning(tokenSerialNumber));
        	return result;
    	} catch (SecurIDLibException e) {
    		throw new TorralinError("SECUR_ID_LIB_ERROR");
        } catch (JSONException e) {
        	throw new TorralinError("PARSING_ERROR");
        } catch (Exception e) {
        	throw new TorralinError("UNKNOWN_ERROR");
        }
    }
	private JSONObject importTokenFromData(JSONArray args) throws TorralinError {
    	try {
        	JSONObject result = new JSONObject();
        	// The token data is read from the filePath key. Both it and the password are converted
        	// with String.getBytes, which uses the platform default charset.
        	String tokenData = args.getJSONObject(0).getString("filePath");
        	String password = args.getJSONObject(0).getString("password");
        	result.put("result", securIDLib.importTokenFromData(tokenData.getBytes(), password.getBytes()));
        	return result;
    	} catch (SecurIDLibException e) {
    		throw new TorralinError("SECUR_ID_LIB_ERROR");
        } catch (JSONException e) {
        	throw new TorralinError("PARSING_ERROR");
        } catch (Exception e) {
        	throw new TorralinError("UNKNOWN_ERROR");
        }
    }
	/**
	 * Unlike importTokenFromData, this passes the path string itself to the library; only the
	 * password is turned into bytes.
	 */
	private JSONObject importTokenFromFile(JSONArray args) throws TorralinError {
    	try {
        	JSONObject result = new JSONObject();
        	String filePath = args.getJSONObject(0).getString("filePath");
        	String password = args.getJSONObject(0).getString("password");
        	result.put("result", securIDLib.importTokenFromFile(filePath, password.getBytes()));
        	return result;
    	} catch (SecurIDLibException e) {
    		throw new TorralinError("SECUR_ID_LIB_ERROR");
        } catch (JSONException e) {
        	throw new TorralinError("PARSING_ERROR");
        } catch (Exception e) {
        	throw new TorralinError("UNKNOWN_ERROR");
        }
    }
	private JSONObject getTDPDataSignature(JSONArray args) throws TorralinError {
    	try {
        	JSONObject result = new JSONObject();
        	String pin = args.getJSONObject(0).getString("tdpPINText");
        	String tdpData = args.getJSONObject(0).getString("tdpDataText");
        	// PIN and data are encoded as UTF-8, and only the short form of the signature is
        	// returned. getBytes("UTF-8") declares UnsupportedEncodingException, which falls into
        	// the generic catch as UNKNOWN_ERROR.
        	result.put("result", securIDLib.generateSignatureForTdp(pin.getBytes("UTF-8"),tdpData.getBytes("UTF-8")).getShortSignature());
        	return result;
    	} catch (SecurIDLibException e) {
    		throw new TorralinError("SECUR_ID_LIB_ERROR");
        } catch (JSONException e) {
        	throw new TorralinError("PARSING_ERROR");
        } catch (Exception e) {
        	throw new TorralinError("UNKNOWN_ERROR");
        }
    }
	
	private JSONObject getTDPRawData(JSONArray args) throws TorralinError {
    	try {
        	JSONObject result = new JSONObject();
        	String tdpData = args.getJSONObject(0).getString("tdpDataText");
        	
        	HashMap<String, byte[]> rawData = securIDLib.getDataFromTdp(tdpData.getBytes("UTF-8"));
        	// Flattens the map into one text block, writing each entry as key, colon, newline,
        	// value, blank line. For a single entry "A" mapped to the bytes of "xy", the result is
        	// "A:\nxy\n\n". Entry order follows HashMap iteration, which is not defined, and a
        	// null map yields an empty string.
        	String strData = "";
        	if (rawData!=null){
	        	for (Map.Entry<String, byte[]> entry : rawData.entrySet())
	        	{
	        	    // Values are decoded with the platform default charset, not with UTF-8 as the
	        	    // input was encoded.
	        	    strData += (entry.getKey() + ":\n" + new String(entry.getValue()) + "\n\n");
	        	}
        	}
        	result.put("result", strData);
        	return result;
    	} catch (SecurIDLibException e) {
    		throw new TorralinError("SECUR_ID_LIB_ERROR");
        } catch (JSONException e) {
        	throw new TorralinError("PARSING_ERROR");
        } catch (Exception e) {
        	throw new TorralinError("UNKNOWN_ERROR");
        }
    }
	private JSONObject getTicketsLeft(JSONArray args) throws TorralinError {
    	try {
        	JSONObject result = new JSONObject();
        	String tokenSerialNumber = args.getJSONObject(0).getString("tokenSerialNumber");
        	// Remaining signatures are the token's maximum transaction count minus the signatures
        	// already made; with a maximum of 10 and 3 used, result is 7.
        	result.put("result", securIDLib.getTokenMaxTxCount(tokenSerialNumber)-securIDLib.getTokenSignatureCount(tokenSerialNumber));
        	return result;
    	} catch (SecurIDLibException e) {
    		throw new TorralinError("SECUR_ID_LIB_ERROR");
        } catch (JSONException e) {
        	throw new TorralinError("PARSING_ERROR");
        } catch (Exception e) {
        	throw new TorralinError("UNKNOWN_ERROR");
        }
    }

	/**
	 * There is no catch for other exceptions, here or in deleteToken, getTokenList and
	 * hasInstalledToken. Those exceptions propagate to execute, which answers with JSON_EXCEPTION
	 * rather than a TorralinError code.
	 */
	private JSONObject getDeviceID() throws TorralinError {
		try {
			JSONObject result = new JSONObject();
			result.put("result", securIDLib.getDeviceId());
			return result;
		} catch (SecurIDLibException e) {
			throw new TorralinError("SECUR_ID_LIB_ERROR");
		} catch (JSONException e) {
			throw new TorralinError("PARSING_ERROR");
		}
	}

	/**
	 * Puts the library's info value under result.
	 */
	private JSONObject printSDKVersion() throws TorralinError {
		JSONObject result = new JSONObject();
		try {
			result.put("result", securIDLib.getLibraryInfo());
		} catch (JSONException e) {
			// non è possibile arrivare qui
			throw new TorralinError("PARSING_ERROR");
		}
		return result;
	}


	private JSONObject deleteToken(JSONArray args)
			throws TorralinError {
		JSONObject result = new JSONObject();
		try {
			// This handler reads the key serialNumber, whereas the signing and ticket handlers
			// read tokenSerialNumber.
			String serialNumber = args.getJSONObject(0).getString("serialNumber");
			securIDLib.deleteToken(serialNumber);
			// true is written only after deleteToken returns; a library failure throws before this
			// line.
			result.put("result", true);
		} catch (SecurIDLibException e) {
			throw new TorralinError("SECUR_ID_LIB_ERROR");
		} catch (JSONException e) {
			throw new TorralinError("PARSING_ERROR");
		}
		
		return result;
	}

	private JSONObject getTokenList()
			throws TorralinError {
		JSONObject result = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			// A null enumeration is treated as no tokens and gives an empty array.
			Enumeration<TokenMetadata> tokens = securIDLib.getTokenList();
			if (tokens != null) {
				while (tokens.hasMoreElements()) {
					TokenMetadata token = tokens.nextElement();
					JSONObject obj = new JSONObject();
					// id and serialNumber both carry the serial number, and produttore is always
					// the fixed string RSA.
					obj.put("id", token.getSerialNumber());
					obj.put("produttore", "RSA");
					obj.put("serialNumber", token.getSerialNumber());
					array.put(obj);
				}
			}
			result.put("result", array);
		} catch (SecurIDLibException e) {
			throw new TorralinError("SECUR_ID_LIB_ERROR");
		} catch (JSONException e) {
			throw new TorralinError("PARSING_ERROR");
		}
		
		return result;
	}

	private JSONObject hasInstalledToken()
			throws TorralinError {
		JSONObject result = new JSONObject();
		try {
			Enumeration<TokenMetadata> tokens = securIDLib.getTokenList();
			// An enumeration with at least one element gives true, and an empty one gives false.
			if (tokens.hasMoreElements()) {
				result.put("result", true);
			} else {
				result.put("result", false);
			}

		} catch (SecurIDLibException e) {
			throw new TorralinError("SECUR_ID_LIB_ERROR");
		} catch (JSONException e) {
			throw new TorralinError("PARSING_ERROR");
		}
		
		return result;
	}

	/**
	 * Expects args[0] with url, authCode and allowUntrustedCert. getBoolean throws JSONException
	 * when the flag is missing or not boolean-like, which gives PARSING_ERROR.
	 */
	private JSONObject importTokenFromCtkip(JSONArray args)
			throws TorralinError {
		try {
			JSONObject result = new JSONObject();
			JSONObject params = args.getJSONObject(0);
			String importUrl = params.getString("url");
			String activationCode = params.getString("authCode");
			boolean allowUntrustedCertificate = params.getBoolean("allowUntrustedCert");
			JSONObject res = new JSONObject();
			
			securIDLib.importTokenFromCtkip(importUrl, activationCode, allowUntrustedCertificate);
			// Success is reported as true once the library call returns; the imported token itself
			// is not described in the reply.
			res.put("result", true);
			return res;

		} catch (SecurIDLibException e) {
			throw new TorralinError("SECUR_ID_LIB_ERROR");
		} catch (JSONException e) {
			throw new TorralinError("PARSING_ERROR");
		} catch(Exception e){
			throw new TorralinError("UNKNOWN_ERROR");
		}
	}

	/**
	 * Expects args[0] as {InfoOtpToken: {serialNumber}, pin} and replies with {result: {passcode,
	 * remainingTime}}. The PIN is encoded with the platform default charset.
	 */
	private JSONObject generatePasscode(JSONArray args)
			throws TorralinError {
		try {
			JSONObject result = new JSONObject();
			JSONObject params = args.getJSONObject(0);
			String serialNumber = params.getJSONObject("InfoOtpToken").getString("serialNumber");
			String pin = params.getString("pin");
			JSONObject res = new JSONObject();
			Otp otp = securIDLib.getOtp(serialNumber, pin.getBytes());
			JSONObject MyResult = new JSONObject();
			MyResult.put("passcode",otp.getOtp());
			MyResult.put("remainingTime",otp.getTimeRemaining());
			res.put("result",MyResult);
			return res;

		} catch (SecurIDLibException e) {
			throw new TorralinError("SECUR_ID_LIB_ERROR");
		} catch (JSONException e) {
			throw new TorralinError("PARSING_ERROR");
		} catch (Exception e){
			throw new TorralinError("UNKNOWN_ERROR");
		}
	}

	/**
	 * Takes the same input and gives the same reply shape as generatePasscode, but asks the
	 * library for the next OTP through getNextOtp.
	 */
	private JSONObject generateNextPasscode(JSONArray args)
			throws TorralinError {
		try {
			JSONObject result = new JSONObject();
			JSONObject params = args.getJSONObject(0);
			String serialNumber = params.getJSONObject("InfoOtpToken").getString("serialNumber");
			String pin = params.getString("pin");
			JSONObject res = new JSONObject();
			Otp nextOtp = securIDLib.getNextOtp(serialNumber, pin.getBytes());
			JSONObject MyResult = new JSONObject();
			MyResult.put("passcode",nextOtp.getOtp());
			MyResult.put("remainingTime",nextOtp.getTimeRemaining());
			
			res.put("result", MyResult);
			return res;

		} catch (SecurIDLibException e) {
			throw new TorralinError("SECUR_ID_LIB_ERROR");
		} catch (JSONException e) {
			throw new TorralinError("PARSING_ERROR");
		} catch(Exception e){
			throw new TorralinError("UNKNOWN_ERROR");
		}
	}

	/**
	 * Action names that JavaScript passes to execute; each must match exactly.
	 */
	public static final String PRINT_SDK_VERSION = "printSDKVersion";
	public static final String DELETE_TOKEN = "deleteToken";
	public static final String GET_TOKEN_LIST = "getTokenList";
	public static final String HAS_INSTALLED_TOKEN = "hasInstalledToken";
	public static final String IMPORT_TOKEN_FROM_CTKIP = "importTokenFromCtkip";
	public static final String GENERATE_PASSCODE = "generatePasscode";
	public static final String GENERATE_NEXT_PASSCODE = "generateNextPasscode";

	public static final String SUPPORTS_TRANSACTION_SIGNING = "supportsTransactionSigning";
	public static final String IMPORT_TOKEN_FROM_FILE = "importTokenFromFile";
	public static final String IMPORT_TOKEN_FROM_DATA = "importTokenFromData";
	public static final String GET_TDP_DATA_SIGNATURE = "getTDPDataSignature";
	public static final String GET_TDP_RAW_DATA = "getTDPRawData";
	public static final String GET_TIKETS_LEFT = "getTicketsLeft";

	public static final String GET_DEVICE_ID = "getDeviceID";

}
