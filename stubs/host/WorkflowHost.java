package host;

import com.toolsonair.core.lib.Timecode;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.Port;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import oncore.units.FABSubtitler;

/**
 * Stand-in for the workflow host: the host's part as one short example. It creates a unit and its
 * ports, runs execute when an input changes, calls exposed functions and shuts the unit down.
 */
public class WorkflowHost {
    public final UnitPlugin unit;
    public final Map<String, Port<?>> ports = new HashMap<>();
    private final Workflow workflow = new Workflow();

    public WorkflowHost(Class<? extends UnitPlugin> _type) throws ReflectiveOperationException {
        unit = _type.getDeclaredConstructor().newInstance();
        for (Field field : _type.getFields()) {
            StringPortParam text = field.getAnnotation(StringPortParam.class);
            BooleanPortParam flag = field.getAnnotation(BooleanPortParam.class);
            IntegerPortParam number = field.getAnnotation(IntegerPortParam.class);
            Port<?> port = text != null ? new StringPort(text.value())
                    : flag != null ? new BooleanPort() : number != null ? new IntegerPort() : null;
            if (port != null) {
                field.set(unit, port);
                ports.put(text != null ? text.uid() : flag != null ? flag.uid() : number.uid(), port);
            }
        }
    }

    /** Sets an input port from text, without running execute. */
    public void set(String _uid, String _text) {
        Port<?> port = ports.get(_uid);
        if (port instanceof BooleanPort) {
            ((BooleanPort) port).set(Boolean.parseBoolean(_text));
        } else if (port instanceof IntegerPort) {
            ((IntegerPort) port).set(Integer.parseInt(_text));
        } else {
            ((StringPort) port).set(_text);
        }
    }

    /** Runs execute; returns whether the unit fired its default output trigger. */
    public boolean execute() {
        unit.execute(workflow);
        for (Port<?> port : ports.values()) {
            port.executed();
        }
        return unit.takeDefaultOutputTrigger();
    }

    /** Calls the exposed function of that name; null when there is none. */
    public Unit call(String _name, String... _args) throws ReflectiveOperationException {
        for (Method method : unit.getClass().getMethods()) {
            ExposedUnitFunction function = method.getAnnotation(ExposedUnitFunction.class);
            if (function == null || !function.name().equals(_name)) {
                continue;
            }
            Map<String, BooleanPort> outputs = new HashMap<>();
            outputs.put(method.getAnnotation(BooleanPortParam.class).uid(), new BooleanPort());
            Unit call = new Unit(outputs);
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            values[0] = call;
            for (int i = 1; i < types.length; i++) {
                String arg = i <= _args.length ? _args[i - 1] : "";
                values[i] = types[i] == Boolean.class ? Boolean.valueOf(arg)
                        : types[i] == Timecode.class ? new Timecode(arg) : arg;
            }
            method.invoke(unit, values);
            return call;
        }
        return null;
    }

    public boolean shutDown() {
        return unit.shutDown(workflow);
    }

    /** Run as: WorkflowHost IP PORT, then type "uid value" or "FUNCTION [args...]" lines. */
    public static void main(String[] _args) throws Exception {
        WorkflowHost host = new WorkflowHost(FABSubtitler.class);
        UnitPluginImpl impl = FABSubtitler.class.getAnnotation(UnitPluginImpl.class);
        System.out.println(impl.name() + " " + impl.version() + ": " + FABSubtitler.class.getAnnotation(UnitDoc.class).doc()
                + " " + Arrays.toString(host.unit.getCategories()));
        host.set("ipad", _args[0]);
        host.set("port", _args[1]);
        host.set("conn", "true");
        host.execute();
        System.out.println("Connected: " + host.ports.get("coed").get());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] words = line.trim().split("\\s+");
            Object response = host.ports.get("resp").get();
            if (words[0].isEmpty()) {
                continue;
            } else if (host.ports.containsKey(words[0])) {
                host.set(words[0], words.length > 1 ? words[1] : "");
                host.execute();
            } else {
                Unit call = host.call(words[0], Arrays.copyOfRange(words, 1, words.length));
                if (call == null) {
                    System.out.println("unknown function: " + words[0]);
                    continue;
                }
                boolean success = call.getPortWithId("succ").get();
                System.out.println("Success: " + success + ", trigger: " + call.isDefaultTrigger());
                // Replies come on the NIO thread: give the device a second to answer.
                for (int i = 0; success && i < 20 && Objects.equals(response, host.ports.get("resp").get()); i++) {
                    Thread.sleep(50);
                }
            }
            System.out.println("Connected: " + host.ports.get("coed").get());
            System.out.println("Response: " + host.ports.get("resp").get());
        }
        host.shutDown();
        System.exit(0);
    }
}
