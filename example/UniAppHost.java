/*
 * Runs uni-app native plugin modules under Robolectric without the uni-app runtime, driven by a
 * text file of calls. package.json's _dp_nativeplugin.android.plugins array gives a name and a
 * class for each module; each class is built with its no-argument constructor and gets a
 * UniSDKInstance around one shared Activity. Each line of the calls file then becomes a module
 * method call through reflection, a simulated USB event, or a timed wait. After every step the
 * main looper is idled, so callbacks posted by module threads run and print in order. When the
 * file ends, every module gets onActivityDestroy in load order.
 */
import android.app.Activity;
import android.os.Looper;

import com.example.sysplugin.SerialPortManager;
import com.example.sysplugin.shadows.JsCallback;
import com.example.sysplugin.shadows.UsbReader;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host: plays uni-app's runtime (served by no registry) under Robolectric. It loads
 * the modules that package.json names, hands each an SDK instance holding an Activity, and runs
 * the calls file given by -Dcalls (example/calls.txt by default) line by line:
 * "Name.method [json arguments]", "usb attach|grant|send HEX" and "wait MS".
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    /**
     * Keeps package.json order for the destroy loop. A repeated name replaces the earlier module,
     * keeping its original position, so only the later module is destroyed.
     */
    private final Map<String, UniModule> modules = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to stdout, so module logs appear between the "> line"
        // echoes.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fails with a JSONException before any module loads if any key on this path is missing.
        JSONArray plugins = new JSONObject(new String(Files.readAllBytes(Paths.get("package.json"))))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins");
        for (int i = 0; i < plugins.length(); i++) {
            JSONObject plugin = plugins.getJSONObject(i);
            UniModule module = (UniModule) Class.forName(plugin.getString("class"))
                    .getConstructor().newInstance();
            // The field is assigned directly because the modules are built with no arguments.
            module.mUniSDKInstance = new UniSDKInstance(activity);
            modules.put(plugin.getString("name"), module);
        }
        // -Dcalls picks the file; blank lines and lines starting with # are skipped after
        // trimming.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 3 keeps "usb send HEX" intact. A "wait" or "usb" line with no second
            // word throws ArrayIndexOutOfBoundsException and ends the run.
            String[] words = line.split(" ", 3);
            if (words[0].equals("wait")) {
                waitFor(Long.parseLong(words[1]));
            } else if (words[0].equals("usb")) {
                usb(words);
            } else {
                // Arguments are everything after the first space, not words[1], so JSON containing
                // spaces stays whole. For example, "Foo.bar [1, true]" calls Foo.bar with [1,
                // true], and "Foo.bar" alone gets "[]".
                call(words[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "[]");
            }
        }
        for (UniModule module : modules.values()) {
            module.onActivityDestroy();
        }
        idle();
    }

    /**
     * Drives the simulated USB reader. An unknown subcommand throws and stops the whole run.
     */
    private void usb(String[] words) throws Exception {
        switch (words[1]) {
            case "attach":
                System.out.println("usb attached: " + UsbReader.attach().getDeviceId());
                break;
            case "grant":
                UsbReader.grant();
                break;
            case "send":
                UsbReader.send(SerialPortManager.hexStrToByteArray(words[2]));
                break;
            default:
                throw new IllegalArgumentException("usb " + words[1]);
        }
        // Runs whatever the attach, grant or incoming data posted to the main looper, such as
        // permission results or read callbacks.
        idle();
    }

    /** Calls a @UniJSMethod as the JS bridge does, then lets the main looper run. */
    private void call(String target, String arguments) throws Exception {
        // The text is split at the first dot. A target without a dot makes substring(0, -1) throw.
        // An unknown module name leaves module null, so getClass() below throws a
        // NullPointerException.
        String name = target.substring(0, target.indexOf('.'));
        String methodName = target.substring(target.indexOf('.') + 1);
        UniModule module = modules.get(name);
        Method method = null;
        // getMethods() also returns public inherited methods. If several annotated overloads share
        // the name, the last one in getMethods() order is used.
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(UniJSMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no @UniJSMethod " + target);
        }
        JSONArray json = new JSONArray(arguments);
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        // i walks the Java parameters and j walks the JSON array, and a callback parameter uses no
        // JSON element. For example, (String, int, UniJSCallback) with ["a", 3] becomes "a", 3 and
        // a printing callback. Too few elements make json.get throw.
        for (int i = 0, j = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                args[i] = new JsCallback(data -> System.out.println(target + " -> " + data));
            } else {
                args[i] = convert(json.get(j++), types[i]);
            }
        }
        try {
            // Wrong argument types raise IllegalArgumentException here, which is not caught and
            // ends the run.
            Object result = method.invoke(module, args);
            if (method.getReturnType() != void.class) {
                System.out.println(target + " -> " + result);
            }
        } catch (InvocationTargetException e) {
            // An exception thrown inside the module is only printed, so the following lines still
            // run.
            System.out.println(target + " threw " + e.getCause());
        }
        idle();
    }

    /**
     * Turns one JSON element into the parameter type. JSON null becomes null. Numbers are
     * truncated to int, so 2.7 becomes 2, and a string given for an int throws ClassCastException.
     * Booleans pass through unchanged. Every other type receives toString(), so a nested object
     * arrives as its JSON text and 5 arrives as "5".
     */
    private static Object convert(Object value, Class<?> type) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value;
        }
        return value.toString();
    }

    /**
     * Idles the looper every 10 ms until the time is up, so posts from background threads run
     * during the wait. The do-while idles at least once even for "wait 0", and the final idle runs
     * posts that arrived during the last sleep.
     */
    private static void waitFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
