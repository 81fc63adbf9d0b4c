// Stand-in for the platform: the operation engine, and the plug-ins and validators registered for each entity.opKey.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;

public final class Operations {
    /** The registration file each module may ship: entity.opKey=class[,class...]. */
    public static final String REGISTRATION = "operations.properties";
    private static Map<String, List<String>> registry;

    private Operations() {
    }

    /** The classes registered for entity.opKey, in the order of the file. */
    public static synchronized List<String> registered(String entity, String opKey) {
        if (registry == null) {
            registry = read();
        }
        return registry.getOrDefault(entity + "." + opKey, new ArrayList<>());
    }

    private static Map<String, List<String>> read() {
        Map<String, List<String>> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try {
            Enumeration<URL> files = Operations.class.getClassLoader().getResources(REGISTRATION);
            while (files.hasMoreElements()) {
                Properties lines = new Properties();
                try (InputStream in = files.nextElement().openStream(); Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    lines.load(reader);
                }
                for (String key : lines.stringPropertyNames()) {
                    List<String> classes = out.computeIfAbsent(key.trim(), k -> new ArrayList<>());
                    Arrays.stream(lines.getProperty(key).split(",")).map(String::trim).filter(s -> !s.isEmpty()).forEach(classes::add);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + REGISTRATION, e);
        }
        return out;
    }

    /** Runs an operation on the given entities, or on the stored ones with the given ids. */
    public static OperationResult execute(String opKey, String entity, DynamicObject[] given, Object[] ids, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type.getSignedOperations().contains(opKey) && !opt.containsVariable("signResult")) {
            // an operation set to need a signature stops until the caller brings the user's signature
            result.setSuccess(false);
            result.setNeedSign(true);
            result.setMessage(opKey + " needs the user's signature");
            return result;
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        for (String name : registered(entity, opKey)) {
            Object instance = instantiate(name);
            if (instance instanceof AbstractOperationServicePlugIn) {
                plugins.add((AbstractOperationServicePlugIn) instance);
            } else if (instance instanceof AbstractValidator) {
                validators.add((AbstractValidator) instance);
            } else {
                throw new IllegalStateException(name + " is neither an operation plug-in nor a validator");
            }
        }
        try {
            for (AbstractOperationServicePlugIn p : plugins) {
                p.setContext(type, opt, result);
                p.initializeOperationResult(result);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            DynamicObject[] entities = given != null ? given : load(entity, ids);
            result.setBillCount(entities.length);
            AddValidatorsEventArgs add = new AddValidatorsEventArgs(validators, entities);
            plugins.forEach(p -> p.onAddValidators(add));
            List<DynamicObject> passing = validate(entity, opKey, opt, add.getValidators(), entities, result);
            if (!passing.isEmpty()) {
                run(opKey, entity, plugins, passing.toArray(new DynamicObject[0]), result);
            }
        } catch (RuntimeException e) {
            fail(result, e);
        } finally {
            plugins.forEach(p -> p.onReturnOperation(new ReturnOperationArgs()));
        }
        return result;
    }

    /**
     * A class name, or Class(ArgClass;...) for a validator that takes the services it wraps: each
     * argument is a new instance of its class, passed to the constructor that accepts them.
     */
    private static Object instantiate(String name) {
        try {
            int open = name.indexOf('(');
            if (open < 0) {
                return Class.forName(name).getDeclaredConstructor().newInstance();
            }
            String[] argNames = name.substring(open + 1, name.lastIndexOf(')')).split(";");
            Object[] args = new Object[argNames.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = instantiate(argNames[i].trim());
            }
            for (java.lang.reflect.Constructor<?> c : Class.forName(name.substring(0, open).trim()).getConstructors()) {
                Class<?>[] types = c.getParameterTypes();
                if (types.length == args.length && java.util.stream.IntStream.range(0, args.length).allMatch(i -> types[i].isInstance(args[i]))) {
                    return c.newInstance(args);
                }
            }
            throw new IllegalStateException("no constructor of " + name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + name, e);
        }
    }

    private static DynamicObject[] load(String entity, Object[] ids) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object id : ids == null ? new Object[0] : ids) {
            DynamicObject o = Store.get().loadById(entity, id);
            if (o != null) {
                out.add(o);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** Runs each validator on the entities still in the operation; an entity with an error (not a warning) drops out. */
    private static List<DynamicObject> validate(String entity, String opKey, OperateOption opt, List<AbstractValidator> validators,
                                                DynamicObject[] entities, OperationResult result) {
        List<DynamicObject> passing = new ArrayList<>(Arrays.asList(entities));
        for (AbstractValidator v : validators) {
            if (passing.isEmpty()) {
                break;
            }
            v.setContext(entity, opKey, opt, passing.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
            v.initializeConfiguration();
            v.validate();
            ValidateResult vr = v.getValidateResult();
            if (vr.getAllErrorInfo().isEmpty()) {
                continue;
            }
            result.getValidateResult().addValidateError(vr);
            Set<String> failed = new HashSet<>();
            for (OperateErrorInfo info : vr.getAllErrorInfo()) {
                if (info.getLevel() != ErrorLevel.Warning) {
                    failed.add(String.valueOf(info.getPkValue()));
                }
            }
            if (!failed.isEmpty()) {
                result.setSuccess(false);
                passing.removeIf(o -> failed.contains(String.valueOf(o.getPkValue())));
            }
        }
        return passing;
    }

    /** beforeExecute, then begin, the operation's own action and end in one transaction, then after (or rollback). */
    private static void run(String opKey, String entity, List<AbstractOperationServicePlugIn> plugins, DynamicObject[] entities, OperationResult result) {
        DynamicObject[] current = entities;
        BeforeOperationArgs before = new BeforeOperationArgs(opKey, current);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        RuntimeException failure = null;
        TXHandle tx = TX.required();
        try {
            // the operation's own status comes first, so that a plug-in's change in begin stands
            applyStatus(opKey, current);
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, current);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            current = begin.getDataEntities();
            ownAction(opKey, entity, current);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, current);
            plugins.forEach(p -> p.endOperationTransaction(end));
        } catch (RuntimeException e) {
            tx.markRollback();
            failure = e;
        } finally {
            tx.close();
        }
        if (failure != null) {
            RollbackOperationArgs rollback = new RollbackOperationArgs(opKey, current);
            plugins.forEach(p -> p.rollbackOperation(rollback));
            fail(result, failure);
            return;
        }
        for (DynamicObject o : current) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, current);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
    }

    /** submit and unaudit set billstatus B, audit sets C. */
    private static void applyStatus(String opKey, DynamicObject[] entities) {
        // The status change likewise follows the opKey text here rather than a configured
        // operation type, and billstatus is the only field it writes.
        String status = "submit".equals(opKey) || "unaudit".equals(opKey) ? "B" : "audit".equals(opKey) ? "C" : null;
        for (DynamicObject o : status == null ? new DynamicObject[0] : entities) {
            o.set("billstatus", status);
        }
    }

    /** save, submit, audit and unaudit store the entities, delete removes them; any other operation stores nothing itself. */
    private static void ownAction(String opKey, String entity, DynamicObject[] entities) {
        // Unlike the platform, where an operation's own action comes from the operation type set
        // in the entity's metadata and any opKey may carry it, this stub picks the action from the
        // opKey text alone. Only save, submit, unaudit and audit store, and only delete removes,
        // so a save-type operation under another key stores nothing here.
        switch (opKey) {
            case "save":
            case "submit":
            case "unaudit":
            case "audit":
                Store.get().save(entities);
                break;
            case "delete":
                Store.get().delete(entity, Arrays.stream(entities).map(DynamicObject::getPkValue).toArray());
                break;
            default:
                break;
        }
    }

    private static void fail(OperationResult result, RuntimeException e) {
        result.setSuccess(false);
        result.getSuccessPkIds().clear();
        result.addErrorInfo(new OperateErrorInfo(null, e.getMessage() == null ? e.toString() : e.getMessage(), ErrorLevel.FatalError, null));
    }
}
