// Stand-in for the platform: the entity metadata and push rules that the modules ship (metadata.json on the class path).
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;

/**
 * Each module may ship a metadata.json: {"entities": {number: declaration}, "pushRules": {"source->target": field map}}.
 * A declaration is {"alias": table, "name": caption, "signed": [opKeys], "properties": {name: kind}}, a kind being
 * text, amount, long, int, combo, date, boolean, entry, basedata:<entity>, or {"kind": ..., "name": caption,
 * "properties": {...the entry's fields}}. Every file's declaration of an entity is applied when its type is made.
 */
public final class Metadata {
    public static final String RESOURCE = "metadata.json";
    private static List<JSONObject> files;

    private Metadata() {
    }

    private static synchronized List<JSONObject> files() {
        if (files == null) {
            List<JSONObject> read = new ArrayList<>();
            try {
                Enumeration<URL> urls = Metadata.class.getClassLoader().getResources(RESOURCE);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        read.add(JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + RESOURCE, e);
            }
            files = read;
        }
        return files;
    }

    /** Applies the shipped declarations of the type's entity. */
    public static void apply(MainEntityType type) {
        for (JSONObject file : files()) {
            JSONObject entities = file.getJSONObject("entities");
            if (entities != null && entities.containsKey(type.getName())) {
                declare(type, entities.getJSONObject(type.getName()));
            }
        }
    }

    /** The shipped push rule from source to target, or null. */
    public static Map<String, Object> pushRule(String source, String target) {
        for (JSONObject file : files()) {
            JSONObject rules = file.getJSONObject("pushRules");
            if (rules != null && rules.containsKey(source + "->" + target)) {
                return rules.getJSONObject(source + "->" + target);
            }
        }
        return null;
    }

    /** Adds a declaration to the type: what it names is set or added, the rest stays. */
    public static void declare(MainEntityType type, JSONObject decl) {
        if (decl.containsKey("alias")) {
            type.setAlias(decl.getString("alias"));
        }
        if (decl.containsKey("name")) {
            type.setDisplayName(decl.getString("name"));
        }
        JSONObject props = decl.getJSONObject("properties");
        if (props != null) {
            props.forEach((name, kind) -> addProperty(type, name, kind));
        }
        JSONArray signed = decl.getJSONArray("signed");
        for (int i = 0; signed != null && i < signed.size(); i++) {
            type.getSignedOperations().add(signed.getString(i));
        }
    }

    private static void addProperty(DynamicObjectType type, String name, Object decl) {
        JSONObject d = decl instanceof JSONObject ? (JSONObject) decl : new JSONObject();
        String caption = type.getProperty(name) == null ? null : type.getProperty(name).getDisplayName();
        addProperty(type, name, decl instanceof JSONObject ? d.getString("kind") : String.valueOf(decl));
        // a caption declared before stays unless this declaration names one
        type.getProperty(name).setDisplayName(d.containsKey("name") ? d.getString("name") : caption);
        JSONObject rowProps = d.getJSONObject("properties");
        DynamicObjectType rowType = Store.itemType(type, name);
        if (rowProps != null && rowType != null) {
            rowProps.forEach((rowName, rowKind) -> addProperty(rowType, rowName, rowKind));
        }
    }

    private static void addProperty(DynamicObjectType type, String name, String kind) {
        if (kind.startsWith("basedata:")) {
            type.addProperty(new BasedataProp(name, kind.substring("basedata:".length())));
            return;
        }
        switch (kind) {
            case "amount":
                type.addProperty(new AmountProp(name));
                break;
            case "long":
                type.addProperty(new BigIntProp(name));
                break;
            case "int":
                type.addProperty(new IntegerProp(name));
                break;
            case "combo":
                type.addProperty(new ComboProp(name));
                break;
            case "date":
                type.addProperty(new DateProp(name));
                break;
            case "boolean":
                type.addProperty(new BooleanProp(name));
                break;
            case "entry":
                if (!(type.getProperty(name) instanceof EntryProp)) {
                    // an entry declared again keeps its rows' fields
                    type.addProperty(new EntryProp(name, new DynamicObjectType(name)));
                }
                break;
            default:
                type.addProperty(new TextProp(name));
        }
    }
}
