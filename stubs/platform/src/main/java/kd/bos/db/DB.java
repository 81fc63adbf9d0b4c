// Stand-in for the platform: runs SQL on one in-memory H2 database.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/**
 * Tables named by the project's SQL come from the schema.sql files on the classpath, run when the
 * database starts. An entity's own table (its alias) is filled from the store before a statement
 * names it: column fid is the id, column f&lt;property&gt; each stored or declared property (a
 * reference as its id, a boolean as '1'/'0'). What a statement changes in such a table goes back
 * into the store.
 */
public class DB {
    public static final String SCHEMA = "schema.sql";
    private static Connection connection;
    private static Store owner;

    private DB() {
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.get().nextId();
        }
        return ids;
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        Object[] values = params == null ? new Object[0] : Arrays.stream(params).map(SqlParameter::getValue).toArray();
        return run(sql, statement -> {
            bind(statement, values);
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(sql, statement -> {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                Field[] fields = new Field[meta.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    // Each field carries only its column label and no data type, unlike the
                    // platform's row meta, which gives every field a type.
                    fields[i] = new Field(meta.getColumnLabel(i + 1), null);
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[fields.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new DataSet(new RowMeta(fields), rows);
            }
        });
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        run(sql, statement -> {
            bind(statement, params);
            return statement.execute();
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(sql, statement -> {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        });
    }

    private interface Work<T> {
        T on(PreparedStatement statement) throws Exception;
    }

    /**
     * Every route leads to the one in-memory H2 connection, and this method's lock lets only one
     * statement run at a time across all threads, whereas on the platform the route picks the
     * database and different threads run their statements side by side. The JDBC connection stays
     * in auto-commit, so each statement takes effect at once rather than waiting for a TX handle
     * to commit or roll back.
     */
    private static synchronized <T> T run(String sql, Work<T> work) {
        try {
            List<EntityTable> tables = entityTables(sql);
            for (EntityTable t : tables) {
                t.fill();
            }
            T result;
            try (PreparedStatement statement = connection().prepareStatement(sql)) {
                result = work.on(statement);
            }
            for (EntityTable t : tables) {
                t.writeBack();
            }
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " in SQL: " + sql, e);
        }
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            statement.setObject(i + 1, v instanceof Date && !(v instanceof Timestamp) ? new Timestamp(((Date) v).getTime()) : v);
        }
    }

    /** The database of the current store: a new (reset) store starts from empty schema tables too. */
    private static Connection connection() throws SQLException, IOException {
        if (connection == null || owner != Store.get()) {
            if (connection == null) {
                connection = DriverManager.getConnection("jdbc:h2:mem:cas;DB_CLOSE_DELAY=-1");
            } else {
                try (Statement drop = connection.createStatement()) {
                    drop.execute("drop all objects");
                }
            }
            owner = Store.get();
            Enumeration<URL> files = DB.class.getClassLoader().getResources(SCHEMA);
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream(); Scanner text = new Scanner(in, StandardCharsets.UTF_8.name());
                     Statement statement = connection.createStatement()) {
                    text.useDelimiter(";");
                    while (text.hasNext()) {
                        String one = text.next().replaceAll("(?m)^\\s*--.*$", "").trim();
                        if (!one.isEmpty()) {
                            statement.execute(one);
                        }
                    }
                }
            }
        }
        return connection;
    }

    private static List<EntityTable> entityTables(String sql) {
        List<EntityTable> out = new ArrayList<>();
        for (MainEntityType type : Store.get().types()) {
            for (boolean entry : new boolean[]{false, true}) {
                if (Pattern.compile("(?i)\\b" + Pattern.quote(type.getAlias() + (entry ? "entry" : "")) + "\\b").matcher(sql).find()) {
                    out.add(new EntityTable(type, entry));
                }
            }
        }
        return out;
    }

    /**
     * An entity's table, filled from the store; the rows as filled are kept to find what a statement changed. Its
     * entry table (the alias and "entry") holds the rows of its entries, fid the bill's id and fentryid the row's,
     * and is filled for reading only.
     */
    private static final class EntityTable {
        private final MainEntityType type;
        private final boolean entry;
        private final Map<String, DynamicProperty> columns = new LinkedHashMap<>();
        private Map<Long, Map<String, Object>> filled;

        EntityTable(MainEntityType type, boolean entry) {
            this.type = type;
            this.entry = entry;
            for (DynamicProperty p : type.getProperties()) {
                if (!entry) {
                    addColumn(p);
                } else if (p instanceof DynamicCollectionProperty) {
                    ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperties().forEach(this::addColumn);
                }
            }
        }

        private void addColumn(DynamicProperty p) {
            if (!(p instanceof DynamicCollectionProperty) && !"id".equalsIgnoreCase(p.getName())) {
                columns.put("F" + p.getName().toUpperCase(), p);
            }
        }

        void fill() throws Exception {
            String table = type.getAlias() + (entry ? "entry" : "");
            try (Statement s = connection().createStatement()) {
                s.execute("create table if not exists " + table + (entry ? " (fid bigint, fentryid bigint primary key)" : " (fid bigint primary key)"));
                for (Map.Entry<String, DynamicProperty> c : columns.entrySet()) {
                    s.execute("alter table " + table + " add column if not exists " + c.getKey() + " " + sqlType(c.getValue()));
                }
                s.execute("delete from " + table);
            }
            String names = String.join(",", columns.keySet());
            String marks = String.join(",", java.util.Collections.nCopies(columns.size() + (entry ? 2 : 1), "?"));
            try (PreparedStatement insert = connection().prepareStatement("insert into " + table + " (fid" + (entry ? ",fentryid" : "")
                    + (columns.isEmpty() ? "" : "," + names) + ") values (" + marks + ")")) {
                for (DynamicObject record : Store.get().records(type.getName()).values()) {
                    for (DynamicObject row : entry ? entryRows(record) : java.util.Collections.singletonList(record)) {
                        List<Object> values = new ArrayList<>();
                        values.add(Store.toId(record.getPkValue()));
                        if (entry) {
                            values.add(Store.toId(row.getPkValue()));
                        }
                        columns.values().forEach(p -> values.add(toColumn(p, row.get(p.getName()))));
                        bind(insert, values.toArray());
                        insert.executeUpdate();
                    }
                }
            }
            filled = entry ? null : read();
        }

        /** The rows of the record's entries (the collections its type declares, not its multi-select fields). */
        private List<DynamicObject> entryRows(DynamicObject record) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicProperty p : type.getProperties()) {
                Object v = p instanceof DynamicCollectionProperty ? record.get(p.getName()) : null;
                if (v instanceof DynamicObjectCollection) {
                    rows.addAll((DynamicObjectCollection) v);
                }
            }
            return rows;
        }

        private Map<Long, Map<String, Object>> read() throws Exception {
            Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
            try (Statement s = connection().createStatement(); ResultSet rs = s.executeQuery("select * from " + type.getAlias())) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String c : columns.keySet()) {
                        row.put(c, rs.getObject(c));
                    }
                    rows.put(rs.getLong("FID"), row);
                }
            }
            return rows;
        }

        void writeBack() throws Exception {
            // An update, insert or delete on an entry table is dropped at the next fill, unlike
            // the platform, where entry rows are real table rows that such a statement changes for
            // good.
            if (entry) {
                return;
            }
            Map<Long, Map<String, Object>> now = read();
            for (Map.Entry<Long, Map<String, Object>> row : now.entrySet()) {
                Map<String, Object> before = filled.get(row.getKey());
                DynamicObject changed = new DynamicObject(type);
                changed.set("id", row.getKey());
                boolean any = before == null;
                for (Map.Entry<String, Object> c : row.getValue().entrySet()) {
                    if (before == null ? c.getValue() != null : !Objects.equals(before.get(c.getKey()), c.getValue())) {
                        DynamicProperty p = columns.get(c.getKey());
                        changed.set(p.getName(), fromColumn(p, c.getValue()));
                        any = true;
                    }
                }
                if (any) {
                    Store.get().save(new DynamicObject[]{changed});
                }
            }
            Object[] deleted = filled.keySet().stream().filter(id -> !now.containsKey(id)).toArray();
            Store.get().delete(type.getName(), deleted);
        }

        private static String sqlType(DynamicProperty p) {
            if (p instanceof AmountProp) {
                return "decimal(38,10)";
            }
            if (p instanceof BigIntProp || p instanceof BasedataProp) {
                return "bigint";
            }
            if (p instanceof BooleanProp) {
                return "char(1)";
            }
            return p instanceof DateProp ? "timestamp" : "varchar(2000)";
        }

        private static Object toColumn(DynamicProperty p, Object v) {
            if (v == null) {
                return null;
            }
            if (p instanceof BasedataProp || p instanceof BigIntProp) {
                return Store.toId(v);
            }
            if (p instanceof BooleanProp) {
                return Values.toBoolean(v) ? "1" : "0";
            }
            if (p instanceof AmountProp) {
                return Values.toDecimal(v);
            }
            return p instanceof DateProp ? Values.toDate(v) : Values.toText(v);
        }

        private static Object fromColumn(DynamicProperty p, Object v) {
            if (v == null) {
                return null;
            }
            if (p instanceof BooleanProp) {
                return "1".equals(v);
            }
            if (p instanceof DateProp) {
                return new Date(((Date) v).getTime());
            }
            return v instanceof BigDecimal || v instanceof Long || v instanceof String ? v : Values.toText(v);
        }
    }
}
