// Stand-in for the platform: PLACEHOLDER, replaced by issue 4's version on merge.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/** Runs SQL on one in-memory H2 database; the tables of stored entities that the SQL names are copied in first (text columns f + property). */
public class DB {
    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:cas;DB_CLOSE_DELAY=-1")) {
            mirror(c, sql);
            List<Map<String, String>> rows = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    ps.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Map<String, String> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                            row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
                        }
                        rows.add(row);
                    }
                }
            }
            return dataSet(rows.iterator());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void mirror(Connection c, String sql) throws SQLException {
        String text = " " + sql.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", " ") + " ";
        for (String entity : Store.get().entities()) {
            String table = Store.get().type(entity).getAlias().toLowerCase(Locale.ROOT);
            if (!text.contains(" " + table + " ")) {
                continue;
            }
            List<DynamicObject> records = Store.get().load(entity, null, null);
            List<String> columns = new ArrayList<>();
            Store.get().type(entity).getProperties().stream().filter(pr -> !(pr instanceof DynamicCollectionProperty))
                    .forEach(pr -> columns.add(pr.getName().toLowerCase(Locale.ROOT)));
            for (DynamicObject r : records) {
                r.getValues().forEach((k, v) -> {
                    if (!(v instanceof DynamicObjectCollection) && !columns.contains(k.toLowerCase(Locale.ROOT))) {
                        columns.add(k.toLowerCase(Locale.ROOT));
                    }
                });
            }
            try (Statement s = c.createStatement()) {
                s.execute("drop table if exists " + table);
                StringBuilder ddl = new StringBuilder("create table " + table + " (fid varchar(200)");
                columns.stream().filter(k -> !"id".equals(k)).forEach(k -> ddl.append(", f").append(k).append(" varchar(2000)"));
                s.execute(ddl.append(')').toString());
            }
            for (DynamicObject r : records) {
                StringBuilder ins = new StringBuilder("insert into " + table + " values (?");
                columns.stream().filter(k -> !"id".equals(k)).forEach(k -> ins.append(", ?"));
                try (PreparedStatement ps = c.prepareStatement(ins.append(')').toString())) {
                    int i = 1;
                    ps.setString(i++, Values.toText(r.getPkValue()));
                    for (String k : columns) {
                        if (!"id".equals(k)) {
                            ps.setString(i++, r.get(k) == null ? null : Values.toText(r.get(k)));
                        }
                    }
                    ps.execute();
                }
            }
        }
    }

    private static DataSet dataSet(Iterator<Map<String, String>> rows) {
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Row next() {
                Map<String, String> row = rows.next();
                return new Row() {
                    @Override
                    public String getString(String field) {
                        return row.get(field);
                    }

                    @Override
                    public Integer getInteger(String field) {
                        return row.get(field) == null ? null : Values.toDecimal(row.get(field)).intValue();
                    }
                };
            }

            @Override
            public void close() {
            }
        };
    }
}
