// Stand-in for the platform: the start. Runs a scenario file (JSON) through the plug-ins and prints what came of it.
package kd.bos.host;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Params;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class Host {
    private final PrintStream out;
    private final Scenario scenario;
    private Object[] lastArgs = new Object[0];

    public Host(PrintStream out) {
        this.out = out;
        this.scenario = new Scenario();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Host <scenario.json>");
            System.exit(2);
        }
        String json = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        new Host(System.out).run(json);
    }

    /** Runs one scenario: context, entities, data, params, then each step, then the records asked for. */
    public void run(String json) throws Exception {
        JSONObject root = JSON.parseObject(json);
        Store.reset();
        Params.clear();
        JSONObject context = root.getJSONObject("context");
        if (context != null) {
            RequestContext.get().setUserId(context.getLongValue("userId"));
            RequestContext.get().setOrgId(context.getLongValue("orgId"));
        }
        scenario.declare(root.getJSONObject("entities"));
        scenario.seed(root.getJSONObject("data"));
        scenario.params(root.getJSONObject("params"));
        OperationStep.seed(root.getJSONArray("sql"));
        JSONArray steps = root.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            out.println("== step " + (i + 1) + ": " + step.toJSONString());
            try {
                runStep(step);
            } catch (Exception e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                out.println("error: " + cause);
            }
        }
        JSONArray print = root.getJSONArray("print");
        for (int i = 0; print != null && i < print.size(); i++) {
            String entity = print.getString(i);
            out.println("== records of " + entity);
            for (DynamicObject record : Store.get().records(entity).values()) {
                out.println(Values.describe(record));
            }
        }
    }

    private void runStep(JSONObject step) throws Exception {
        if (step.containsKey("call")) {
            out.println("result: " + show(call(step)));
            if (step.getBooleanValue("showArgs")) {
                // the records passed in, as the call left them
                for (Object arg : lastArgs) {
                    if (arg instanceof DynamicObject) {
                        out.println("arg: " + show(arg));
                    }
                }
            }
        } else if (step.containsKey("form")) {
            new FormStep(out, scenario).run(step);
        } else if (step.containsKey("sql")) {
            OperationStep.seed(step.getJSONArray("sql"));
        } else if (step.containsKey("operation")) {
            OperationStep.run(step, out);
        } else {
            throw new IllegalArgumentException("unknown step kind");
        }
    }

    /** A call step: a static method, or an instance method on a new object; "then" calls a method on the result. */
    private Object call(JSONObject step) throws Exception {
        String[] target = step.getString("call").split("#");
        Class<?> type = Class.forName(target[0]);
        JSONArray args = step.getJSONArray("args");
        JSONObject with = step.getJSONObject("with");
        Object result;
        if (with == null) {
            result = invoke(type, null, target[1], args == null ? new JSONArray() : args);
        } else {
            // an instance method on a new object whose setters get these values first
            Object self = type.getDeclaredConstructor().newInstance();
            for (String key : with.keySet()) {
                JSONArray value = new JSONArray();
                value.add(with.get(key));
                invoke(type, self, "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1), value);
            }
            result = invoke(type, self, target[1], args == null ? new JSONArray() : args);
        }
        String then = step.getString("then");
        if (then != null) {
            JSONArray thenArgs = step.getJSONArray("thenArgs");
            result = invoke(result.getClass(), result, then, thenArgs == null ? new JSONArray() : thenArgs);
        }
        return result;
    }

    private Object invoke(Class<?> type, Object self, String name, JSONArray args) throws Exception {
        Method m = null;
        for (Method candidate : type.getMethods()) {
            // the overload whose parameters the arguments fit, else the first of that name and count
            if (candidate.getName().equals(name) && candidate.getParameterCount() == args.size()
                    && (m == null || !fits(m, args) && fits(candidate, args))) {
                m = candidate;
            }
        }
        if (m != null) {
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = scenario.convert(args.get(i), m.getParameterTypes()[i], m.getGenericParameterTypes()[i]);
            }
            if (self == null) {
                lastArgs = values;
            }
            Object target = self;
            if (target == null && !Modifier.isStatic(m.getModifiers())) {
                target = type.getDeclaredConstructor().newInstance();
            }
            m.setAccessible(true);
            return m.invoke(target, values);
        }
        throw new NoSuchMethodException(type.getName() + "#" + name + " with " + args.size() + " arguments");
    }

    /** An array goes to a list, collection or array parameter, an object to any other. */
    private static boolean fits(Method m, JSONArray args) {
        for (int i = 0; i < args.size(); i++) {
            Class<?> type = m.getParameterTypes()[i];
            boolean many = java.util.Collection.class.isAssignableFrom(type) || type.isArray();
            if (args.get(i) instanceof JSONArray && !many || args.get(i) instanceof JSONObject && many) {
                return false;
            }
        }
        return true;
    }

    static String show(Object value) {
        if (value instanceof kd.bos.algo.DataSet) {
            return value.toString();
        }
        if (value instanceof DynamicObject) {
            return Values.describe(value);
        }
        if (value instanceof java.util.List && !((java.util.List<?>) value).isEmpty() && ((java.util.List<?>) value).get(0) instanceof DynamicObject) {
            return show(((java.util.List<?>) value).toArray(new DynamicObject[0]));
        }
        if (value instanceof DynamicObject[]) {
            StringBuilder s = new StringBuilder("[");
            for (DynamicObject o : (DynamicObject[]) value) {
                s.append(s.length() > 1 ? ", " : "").append(Values.describe(o));
            }
            return s.append(']').toString();
        }
        if (value instanceof Map || value instanceof Iterable || (value != null && value.getClass().isArray())) {
            // a record inside (a bean's field, say) prints as its id
            return JSON.toJSONString(value, (com.alibaba.fastjson.serializer.ValueFilter) (o, name, v) ->
                    v instanceof DynamicObject ? "#" + Values.toText(v) : v);
        }
        return String.valueOf(value);
    }
}
