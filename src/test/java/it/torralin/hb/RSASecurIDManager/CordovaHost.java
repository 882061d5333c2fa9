package it.torralin.hb.RSASecurIDManager;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The host's part in tests: starts a plug-in and calls it as Cordova on Android does. An activity
 * (the AppCompatActivity stand-in) built by Robolectric, Cordova's own CordovaInterfaceImpl over it,
 * {@code plugin.initialize(cordova, null)}, then {@code plugin.execute(action, args, callback)} with
 * a CallbackContext that records the PluginResult. In a {@code @RunWith(RobolectricTestRunner.class)}
 * test:
 * <pre>
 * CordovaHost host = new CordovaHost(new RSASecurIDManager());
 * CordovaHost.Call call = host.execute("deleteToken", "[{\"serialNumber\":\"000123456789\"}]");
 * call.handled;          // what execute returned: false for an unknown action
 * call.ok();             // the result's status is OK
 * call.json();           // the answer: {"result": ...}, or the error {"code": ...}
 * </pre>
 * A new CordovaHost starts the library as a new process would: {@link #newProcess()} first drops
 * what the library keeps in static fields (the database helper, the crypto provider's delegate,
 * the device ids read), which Robolectric keeps from one test to the next.
 */
public class CordovaHost {

	public final AppCompatActivity activity;
	public final CordovaPlugin plugin;

	public CordovaHost(CordovaPlugin plugin) {
		newProcess();
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		this.plugin = plugin;
		plugin.initialize(new CordovaInterfaceImpl(activity), null);
	}

	public Call execute(String action, String args) throws Exception {
		Call call = new Call();
		call.handled = plugin.execute(action, new JSONArray(args), call);
		return call;
	}

	/** A callback context that keeps the result instead of sending it to a web view. */
	public static class Call extends CallbackContext {
		public boolean handled;
		public PluginResult result;

		Call() {
			super("test-callback", null);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			result = pluginResult;
		}

		public boolean ok() {
			return result.getStatus() == PluginResult.Status.OK.ordinal();
		}

		public JSONObject json() throws Exception {
			return new JSONObject(result.getMessage());
		}
	}

	/** Drops the library's process-wide state, as a restart of the app's process does. */
	public static void newProcess() {
		try {
			set("com.rsa.securidlib.android.storage.TokenDatabaseHelper", "instance", null);
			Object provider = Class.forName("com.rsa.securidlib.secret.provider.DefaultCryptoProvider")
					.getMethod("getInstance").invoke(null);
			Field delegate = provider.getClass().getDeclaredField("delegate");
			delegate.setAccessible(true);
			delegate.set(provider, null);
			for (String cached : new String[] { "cachedMac", "cachedImei", "cachedSerial", "cachedDeviceId" })
				set("com.rsa.securidlib.android.device.AndroidDeviceIds", cached, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(String className, String field, Object value) throws ReflectiveOperationException {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}
}
