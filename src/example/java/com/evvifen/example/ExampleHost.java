/*
 * Drives the plug-in from a JSON script under Robolectric, acting as the host page that a real app
 * would provide. run() sets up the application proxy, a bound download service, a connected Wi-Fi
 * network, an activity with a content frame and a Weex instance, then walks the script step by
 * step. A call step goes through call(), which gets or lazily builds its target through target()
 * and fills the @JSMethod's parameters from the step's args. After each call, and for each wait
 * step, run(long) pumps the main looper. Events, return values and callback data are printed to
 * standard output.
 */
package com.evvifen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvifen.download.manager.DownloadService;
import com.evvifen.video_player.VideoPlayer_AppProxy;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part, for runs here: Robolectric stands in for the device and this class for the
 * uni-app/Weex host. It starts the plug-in, creates the module and the components on demand, hands
 * them the calls of a JSON file and prints every event, return value and callback answer.
 * Run: mvn -q -Pexample test -Dscript=calls.json
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * Keyed by the script's "target" string, so every later call with the same name reaches the
     * same module or component instance and its state.
     */
    private final Map<String, Object> targets = new HashMap<>();
    private Activity activity;
    private FrameLayout content;
    private WXSDKInstance instance;

    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // The application proxy's onCreate runs before anything else so that the plug-in's
        // registrations exist when target() looks up component names.
        new VideoPlayer_AppProxy().onCreate(application);

        // Android's part for the download service: it is created and bindService gets its binder.
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        // Registers the binder that the created service returns, so a bindService for
        // DownloadService inside the plug-in connects to this same service instance.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, DownloadService.class),
                service.get().onBind(new Intent(application, DownloadService.class)));
        ConnectivityManager connectivity =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports an active, connected Wi-Fi network, so network checks in the download code take
        // their connected, Wi-Fi branch.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new FrameLayout(activity);
        activity.setContentView(content);
        instance = new WXSDKInstance(activity);
        // Events that components fire through the instance arrive here and print as "event", the
        // ref, the type and the params as JSON.
        instance.setEventListener((ref, type, params) ->
                System.out.println("event " + ref + " " + type + " " + JSON.toJSONString(params)));

        // The script path comes from the "script" system property, so running without -Dscript
        // fails at this point before any step runs.
        String script = new String(Files.readAllBytes(Paths.get(System.getProperty("script"))),
                StandardCharsets.UTF_8);
        // Each step is either {"wait": millis}, which only pumps the loopers, or {"target",
        // "method", "args"}, which makes one call and then gives posted work one pump.
        for (Object step : JSON.parseArray(script)) {
            JSONObject call = (JSONObject) step;
            if (call.containsKey("wait")) {
                run(call.getLongValue("wait"));
            } else {
                call(call.getString("target"), call.getString("method"), call.getJSONArray("args"));
                // run(0) still pumps one 10 ms slice because its loop is do-while, so callbacks
                // posted by the call can print before the next step.
                run(0);
            }
        }
        // The page closes: the components and the service end as the activity does.
        for (Object target : targets.values()) {
            if (target instanceof WXComponent) {
                ((WXComponent<?>) target).onActivityDestroy();
            }
        }
        // The service is destroyed after the components, so their teardown can still reach it.
        service.destroy();
    }

    /** Creates a target once: the module, a component by its registered name, or one by class. */
    private Object target(String name) throws Exception {
        Object target = targets.get(name);
        if (target == null) {
            // A registered component name is tried first; only when the engine knows no such name
            // is the string loaded as a fully qualified class name.
            Class<?> type = WXSDKEngine.getComponent(name);
            if (type == null) {
                type = Class.forName(name);
            }
            if (WXModule.class.isAssignableFrom(type)) {
                WXModule module = (WXModule) type.getConstructor().newInstance();
                // Modules are built with the no-arg constructor, so the instance has to be
                // assigned directly before any method of the module can use it.
                module.mWXSDKInstance = instance;
                target = module;
            } else {
                // Components get a null parent container and a BasicComponentData whose first two
                // values are both the script name.
                WXComponent<?> component = (WXComponent<?>) type
                        .getConstructor(WXSDKInstance.class, WXVContainer.class, BasicComponentData.class)
                        .newInstance(instance, null, new BasicComponentData(name, name, null));
                // The host view exists only after createView(). It is added to fill the content
                // frame, so the component is laid out inside the activity.
                component.createView();
                content.addView(component.getHostView(), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                target = component;
            }
            targets.put(name, target);
        }
        return target;
    }

    /** Delivers a call to the @JSMethod of that name; a JSCallback parameter prints its answer. */
    private void call(String name, String methodName, JSONArray args) throws Exception {
        Object target = target(name);
        // Only the first public method with this name that also carries @JSMethod is used. If that
        // name is overloaded, the order of getMethods() decides which one is called.
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(methodName) || !method.isAnnotationPresent(JSMethod.class)) {
                continue;
            }
            Type[] types = method.getGenericParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                // JSCallback and Context parameters are supplied by the host and take nothing from
                // args. For (String url, JSCallback cb, int n) with args ["a", 5], the values
                // become "a", a printing callback and 5.
                if (types[i] == JSCallback.class) {
                    values[i] = (JSCallback) data -> System.out.println(
                            "callback " + name + "." + methodName + " " + JSON.toJSONString(data));
                } else if (types[i] == Context.class) {
                    values[i] = activity;
                } else {
                    // A missing or short args array gives null for the remaining parameters, and
                    // each argument is turned into the parameter's generic type by a JSON round
                    // trip.
                    Object arg = args == null || next >= args.size() ? null : args.get(next);
                    next++;
                    values[i] = JSON.parseObject(JSON.toJSONString(arg), types[i]);
                }
            }
            Object result = method.invoke(target, values);
            if (method.getReturnType() != void.class) {
                System.out.println("return " + name + "." + methodName + " " + JSON.toJSONString(result));
            }
            return;
        }
        // Reached only when no public @JSMethod has this name.
        throw new NoSuchMethodException(name + "." + methodName);
    }

    /** Lets the main looper and the worker threads run for about that many milliseconds. */
    private void run(long millis) throws InterruptedException {
        // The loop stops once the real clock passes this end. For millis 25 that is about three
        // slices; for 0 it is one.
        long end = System.currentTimeMillis() + millis;
        do {
            // idleFor advances the shadowed main looper's clock by 10 ms and runs the tasks that
            // are due. The real sleep that follows lets worker threads move forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }
}
