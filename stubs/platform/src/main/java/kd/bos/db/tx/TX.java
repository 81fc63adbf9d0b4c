// Stand-in for the platform: transactions over the stand-in's store.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/**
 * A handle keeps a copy of the store from its start. Rolled back, it puts that copy back and then
 * the changes that transactions of their own (requiresNew) committed meanwhile. A required handle
 * inside another is part of it: committing hands its commit listeners to the outer one. A
 * requiresNew handle (or an outermost one) commits on its own and then runs its listeners.
 */
public class TX {
    private static final ThreadLocal<Deque<Frame>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        return begin(STACK.get().isEmpty());
    }

    public static TXHandle requiresNew() {
        return begin(true);
    }

    public static void addCommitListener(CommitListener listener) {
        Deque<Frame> stack = STACK.get();
        if (stack.isEmpty()) {
            listener.onCommitted();
        } else {
            stack.peek().listeners.add(listener);
        }
    }

    private static TXHandle begin(boolean own) {
        Frame frame = new Frame(own, Store.get().snapshot());
        STACK.get().push(frame);
        return new TXHandle(frame);
    }

    static void end(Frame frame) {
        Deque<Frame> stack = STACK.get();
        if (!stack.remove(frame)) {
            return;
        }
        // Rolling back puts back only the store, so rows that statements wrote to the schema.sql
        // tables stay, unlike the platform, where rolling back undoes every statement run in the
        // transaction.
        if (frame.rollbackOnly) {
            Store.get().restore(frame.snapshot);
            frame.kept.forEach(TX::apply);
            return;
        }
        if (!frame.own) {
            stack.peek().listeners.addAll(frame.listeners);
            return;
        }
        Map<String, Map<Long, DynamicObject>> changes = changes(frame.snapshot, Store.get().snapshot());
        for (Frame outer : stack) {
            outer.kept.add(changes);
        }
        frame.listeners.forEach(CommitListener::onCommitted);
    }

    private static Map<String, Map<Long, DynamicObject>> changes(Map<String, Map<Long, DynamicObject>> before,
                                                                 Map<String, Map<Long, DynamicObject>> after) {
        Map<String, Map<Long, DynamicObject>> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, Map<Long, DynamicObject>> table : after.entrySet()) {
            Map<Long, DynamicObject> old = before.getOrDefault(table.getKey(), new TreeMap<>());
            table.getValue().forEach((id, record) -> {
                if (!old.containsKey(id) || !Objects.equals(Values.describe(old.get(id)), Values.describe(record))) {
                    out.computeIfAbsent(table.getKey(), k -> new TreeMap<>()).put(id, record);
                }
            });
        }
        for (Map.Entry<String, Map<Long, DynamicObject>> table : before.entrySet()) {
            Map<Long, DynamicObject> now = after.getOrDefault(table.getKey(), new TreeMap<>());
            table.getValue().keySet().stream().filter(id -> !now.containsKey(id))
                    .forEach(id -> out.computeIfAbsent(table.getKey(), k -> new TreeMap<>()).put(id, null));
        }
        return out;
    }

    private static void apply(Map<String, Map<Long, DynamicObject>> changes) {
        changes.forEach((entity, rows) -> rows.forEach((id, record) -> {
            if (record == null) {
                Store.get().records(entity).remove(id);
            } else {
                Store.get().records(entity).put(id, Store.get().copyStored(record));
            }
        }));
    }

    static final class Frame {
        final boolean own;
        final Map<String, Map<Long, DynamicObject>> snapshot;
        final List<Map<String, Map<Long, DynamicObject>>> kept = new ArrayList<>();
        final List<CommitListener> listeners = new ArrayList<>();
        boolean rollbackOnly;

        Frame(boolean own, Map<String, Map<Long, DynamicObject>> snapshot) {
            this.own = own;
            this.snapshot = snapshot;
        }
    }
}
