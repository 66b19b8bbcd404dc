// Stand-in internals of the host platform's entity helpers: the entity map (db/entities.json) and its SQL.
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Maps entities to tables: property p is column "f" + p, property id is the key column. Used by
 * the stand-ins of QFilter, ORM and the service helpers.
 */
public final class EntityStore {

    private static final DBRoute ROUTE = new DBRoute("orm");
    private static final String ALGO_KEY = "EntityStore";
    private static Map<String, DynamicObjectType> types;

    private EntityStore() {
    }

    public static DynamicObjectType type(String entity) {
        DynamicObjectType t = types().get(entity.toLowerCase(Locale.ROOT));
        if (t == null) {
            throw new IllegalArgumentException("unknown entity " + entity);
        }
        return t;
    }

    /** Full objects (with their entries) that match all filters, in key order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        DynamicObjectType t = type(entity);
        List<Object> params = new ArrayList<>();
        return select(t, where(t, filters, params), params);
    }

    public static DynamicObject loadById(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        DynamicObjectType t = type(entity);
        List<DynamicObject> found = select(t, t.key + " = ?", Collections.singletonList(pk));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Flat rows holding the selected (possibly dotted) fields under the names as written. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType t = type(entity);
        DynamicObjectCollection result = new DynamicObjectCollection(t);
        for (DynamicObject full : load(entity, filters)) {
            DynamicObject flat = new DynamicObject(t);
            for (String field : selectFields.split(",")) {
                String name = field.trim();
                if (!name.isEmpty()) {
                    Object v = full.get(name);
                    flat.values.put(name, v instanceof DynamicObject ? ((DynamicObject) v).get("id") : v);
                }
            }
            result.add(flat);
        }
        return result;
    }

    /** Number of distinct values of a property over the matching rows. */
    public static int count(String entity, String field, QFilter[] filters) {
        DynamicObjectType t = type(entity);
        List<Object> params = new ArrayList<>();
        String where = where(t, filters, params);
        String sql = "select count(distinct " + column(t, field) + ") as cnt from " + t.table
                + (where.isEmpty() ? "" : " where " + where);
        try (DataSet ds = DB.queryDataSet(ALGO_KEY, ROUTE, sql, params.toArray())) {
            return ds.next().getLong("cnt").intValue();
        }
    }

    /** Inserts or updates the object and rewrites its entries; a new object gets an id. Returns the id. */
    public static Long save(DynamicObject obj) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                return store(obj, null);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** Deletes the object with this key and its entry rows; returns the number of objects deleted. */
    public static int delete(DynamicObjectType t, Object pk) {
        if (pk == null) {
            return 0;
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                for (DynamicObjectType entry : t.entries.values()) {
                    DB.execute(ROUTE, "delete from " + entry.table + " where " + entry.parent + " = ?", pk);
                }
                return DB.update(ROUTE, "delete from " + t.table + " where " + t.key + " = ?", pk);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** The first required property of the object's entity that is empty (null, blank or 0), or null. */
    public static String missingRequired(DynamicObject obj) {
        for (String name : obj.type.required) {
            Object v = obj.values.get(name);
            if (v == null || v.toString().trim().isEmpty() || v instanceof Number && ((Number) v).longValue() == 0L) {
                return name;
            }
        }
        return null;
    }

    /** SQL for one condition; a dotted property becomes a subquery on the referenced table. */
    public static String condition(DynamicObjectType t, String property, String op, Object value, List<Object> params) {
        int dot = property.indexOf('.');
        if (dot > 0) {
            String ref = property.substring(0, dot);
            String rest = property.substring(dot + 1);
            String target = t.refs.get(ref.toLowerCase(Locale.ROOT));
            if (target == null) {
                throw new IllegalArgumentException(t.getName() + "." + ref + " is not a reference");
            }
            if ("id".equalsIgnoreCase(rest)) {
                return condition(t, ref, op, value, params);
            }
            DynamicObjectType tt = type(target);
            return column(t, ref) + " in (select " + tt.key + " from " + tt.table + " where "
                    + condition(tt, rest, op, value, params) + ")";
        }
        String col = column(t, property);
        String o = op.trim().toLowerCase(Locale.ROOT);
        if ("=".equals(o)) {
            if (value == null) {
                return col + " is null";
            }
            params.add(dbValue(value));
            return col + " = ?";
        }
        if ("in".equals(o)) {
            Collection<?> list = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            if (list.isEmpty()) {
                return "1 = 0";
            }
            StringBuilder sb = new StringBuilder(col).append(" in (");
            for (Object v : list) {
                sb.append(sb.charAt(sb.length() - 1) == '(' ? "?" : ", ?");
                params.add(dbValue(v));
            }
            return sb.append(')').toString();
        }
        throw new IllegalArgumentException("unsupported filter operator " + op);
    }

    private static Long store(DynamicObject obj, Object parentId) {
        DynamicObjectType t = obj.type;
        Long id = ObjectConverter.convert(obj.get("id"), Long.class, false);
        boolean exists = id != 0L && exists(t, id);
        if (id == 0L) {
            id = ID.genLongId();
        }
        obj.set("id", id);
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        for (Map.Entry<String, Object> e : obj.values.entrySet()) {
            if (!"id".equalsIgnoreCase(e.getKey())) {
                cols.add(column(t, e.getKey()));
                vals.add(dbValue(e.getValue()));
            }
        }
        if (parentId != null) {
            cols.add(t.parent);
            vals.add(parentId);
        }
        if (!exists) {
            cols.add(0, t.key);
            vals.add(0, id);
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < cols.size(); i++) {
                marks.append(i == 0 ? "?" : ", ?");
            }
            DB.execute(ROUTE, "insert into " + t.table + " (" + String.join(", ", cols) + ") values (" + marks + ")",
                    vals.toArray());
        } else if (!cols.isEmpty()) {
            vals.add(id);
            DB.execute(ROUTE, "update " + t.table + " set " + String.join(" = ?, ", cols) + " = ? where " + t.key + " = ?",
                    vals.toArray());
        }
        for (DynamicObjectCollection rows : obj.entries.values()) {
            DynamicObjectType entry = rows.getDynamicObjectType();
            DB.execute(ROUTE, "delete from " + entry.table + " where " + entry.parent + " = ?", id);
            for (DynamicObject row : rows) {
                store(row, id);
            }
        }
        return id;
    }

    private static boolean exists(DynamicObjectType t, long id) {
        try (DataSet ds = DB.queryDataSet(ALGO_KEY, ROUTE, "select count(*) as cnt from " + t.table + " where " + t.key + " = ?", id)) {
            return ds.next().getLong("cnt") > 0L;
        }
    }

    private static List<DynamicObject> select(DynamicObjectType t, String where, List<Object> params) {
        String sql = "select * from " + t.table + (where.isEmpty() ? "" : " where " + where) + " order by " + t.key;
        List<DynamicObject> list = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(ALGO_KEY, ROUTE, sql, params.toArray())) {
            String[] cols = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                DynamicObject obj = new DynamicObject(t);
                for (String col : cols) {
                    if (col.equals(t.key)) {
                        obj.values.put("id", row.get(col));
                    } else if (!col.equals(t.parent)) {
                        obj.values.put(col.startsWith("f") ? col.substring(1) : col, row.get(col));
                    }
                }
                list.add(obj);
            }
        }
        for (DynamicObject obj : list) {
            for (DynamicObjectType entry : t.entries.values()) {
                obj.getDynamicObjectCollection(entry.getName())
                        .addAll(select(entry, entry.parent + " = ?", Collections.singletonList(obj.values.get("id"))));
            }
        }
        return list;
    }

    private static String where(DynamicObjectType t, QFilter[] filters, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? "" : " and ").append(f.toSql(t, params));
                }
            }
        }
        return sb.toString();
    }

    private static String column(DynamicObjectType t, String property) {
        String p = property.toLowerCase(Locale.ROOT);
        if ("id".equals(p)) {
            return t.key;
        }
        if (!p.matches("[a-z0-9_]+")) {
            throw new IllegalArgumentException("bad property name " + property + " of " + t.getName());
        }
        return "f" + p;
    }

    private static Object dbValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get("id");
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v;
    }

    private static synchronized Map<String, DynamicObjectType> types() {
        if (types == null) {
            Map<String, DynamicObjectType> map = new HashMap<>();
            ObjectMapper json = new ObjectMapper().enable(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_COMMENTS);
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try {
                Enumeration<URL> urls = (cl != null ? cl : EntityStore.class.getClassLoader()).getResources("db/entities.json");
                while (urls.hasMoreElements()) {
                    Iterator<Map.Entry<String, JsonNode>> it = json.readTree(urls.nextElement()).fields();
                    while (it.hasNext()) {
                        Map.Entry<String, JsonNode> e = it.next();
                        map.put(e.getKey().toLowerCase(Locale.ROOT), toType(e.getKey(), e.getValue()));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            types = map;
        }
        return types;
    }

    private static DynamicObjectType toType(String name, JsonNode node) {
        DynamicObjectType t = new DynamicObjectType(name, node.path("table").asText(),
                node.path("key").asText("fid").toLowerCase(Locale.ROOT),
                node.has("parent") ? node.path("parent").asText().toLowerCase(Locale.ROOT) : null);
        Iterator<Map.Entry<String, JsonNode>> refs = node.path("refs").fields();
        while (refs.hasNext()) {
            Map.Entry<String, JsonNode> e = refs.next();
            t.refs.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().asText());
        }
        for (JsonNode required : node.path("required")) {
            t.required.add(required.asText());
        }
        Iterator<Map.Entry<String, JsonNode>> entries = node.path("entries").fields();
        while (entries.hasNext()) {
            Map.Entry<String, JsonNode> e = entries.next();
            t.entries.put(e.getKey().toLowerCase(Locale.ROOT), toType(e.getKey(), e.getValue()));
        }
        return t;
    }
}
