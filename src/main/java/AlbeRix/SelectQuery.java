/*
 * Models a parsed SELECT against Salesforce objects: FROM items, field paths, function calls,
 * nested subqueries and query flags, plus case-insensitive name bindings to object references,
 * where the first binding becomes root. resolveField walks a dotted field path through cached
 * describe metadata with resolveRelation and can build a flattened column name in a StringBuilder
 * along the way. needsSubquery decides from the FROM items, subqueries and field paths whether the
 * query reaches beyond one object.
 */
package AlbeRix;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectQuery {
    SelectQuery parent = null;
    ArrayList<FieldPath> fromItems = new ArrayList<FieldPath>();
    ArrayList<FieldPath> fieldRefs = new ArrayList<FieldPath>();
    ArrayList<FunctionCall> functionCalls = new ArrayList<FunctionCall>();
    ArrayList<SelectQuery> subqueries = new ArrayList<SelectQuery>();
    ArrayList<TypeOfClause> typeOfClauses = new ArrayList<TypeOfClause>();
    boolean distinct = false;
    boolean aggregate = false;
    boolean hasRelation = false;
    boolean ordered = false;
    boolean limited = false;

    ArrayList<Object> selectItems = new ArrayList<Object>();
    /**
     * Keys are stored lower-cased, so "Account" and "account" count as the same binding.
     */
    HashMap<String, ObjectRef> bindings = new HashMap<String, ObjectRef>();
    ObjectRef root;
    String alias;

    public SelectQuery() {
    }

    public String getFromTableName() {
        // With one FROM item its last part is the name; otherwise the root object's name is used,
        // which is null while nothing is bound.
        if (fromItems.size() == 1) {
            return fromItems.get(0).lastPart();
        } else {
            return getFromName();
        }
    }

    public String getFromName() {
        return root == null ? null : root.objectName;
    }

    public boolean needsSubquery() {
        if (fromItems.size() > 1 || subqueries.size() > 0) {
            return true;
        }
        for (FieldPath fp : fieldRefs) {
            // A one-part path names a field on root, and a path of three or more parts always
            // needs a subquery.
            if (fp.parts.length == 1) {
                continue;
            }
            if (fp.parts.length > 2) {
                return true;
            }

            // With root Account bound as "a", "a.Name" and "Account.Name" stay simple, but
            // "Owner.Name" is neither a root binding nor the root name and so needs a subquery.
            if (findBinding(fp.parts[0]) != root && !StringUtil.namesMatch(fp.parts[0], root.objectName)) {
                return true;
            }
        }
        return false;
    }

    public void addBinding(String name, ObjectRef or) throws AuthException {
        if (root == null) {
            root = or;
        }
        String key = name.toLowerCase();
        // A duplicate name throws and leaves the existing binding in place.
        if (bindings.containsKey(key)) {
            throw new AuthException("Salesforce", "Name " + name + " conflicts with existing binding");
        }
        bindings.put(name.toLowerCase(), or);
    }

    public ObjectRef findBinding(String name) {
        return bindings.containsKey(name.toLowerCase()) ? bindings.get(name.toLowerCase()) : null;
    }

    public static SObjectDescribe resolveRelation(SObjectDescribe or,
                                                  FieldPath fp, HashMap<String, SObjectDescribe> describeCache,
                                                  StringBuilder sb, boolean first) throws AuthException {
        // Every part except the last is followed as a relationship; when first is true, part 0 is
        // a binding name and is skipped. For parts [a, Owner, Name] only Owner is followed, and if
        // its referenceTo names User the User describe is returned and "Owner_" is appended to sb.
        for (int i = (first ? 1 : 0); i < fp.parts.length - 1; i++) {
            String fieldId = fp.parts[i].toLowerCase();
            if (!or.relationships.containsKey(fieldId)) {
                throw new AuthException(
                        "Salesforce",
                        (new StringBuilder()).append("Could not find relationship named ").append(fieldId).append(" in object ").append(or.name).toString());
            }
            RelationshipDescribe rd = or.relationships.get(fieldId);
            // One-to-many relationships are rejected because following one would not lead to a
            // single object.
            if (rd.oneToMany) {
                throw new AuthException("Salesforce", (new StringBuilder()).append("Cannot use relationship ").append(fieldId).append(" for nested field, is one-to-many").toString());
            }
            String referenceTo = rd.referenceTo.toLowerCase();
            if (!describeCache.containsKey(referenceTo)) {
                throw new AuthException("Salesforce", (new StringBuilder()).append("Could not find metadata for object ").append(rd.name).toString());
            }
            if (sb != null) {
                sb.append(rd.name).append("_");
            }
            or = describeCache.get(referenceTo);
        }

        return or;
    }

    public SObjectDescribe resolveField(FieldPath fp, HashMap<String, SObjectDescribe> describeCache,
                                        StringBuilder sb) throws Exception {
        SObjectDescribe sod;
        // A one-part path is looked up directly on root's describe.
        if (fp.parts.length == 1) {
            sod = describeCache.get(root.objectName.toLowerCase());
        } else {
            boolean first = false;
            ObjectRef or = findBinding(fp.parts[0]);
            // An unbound first part is treated as a relationship from root, so first stays false
            // and resolveRelation starts at index 0.
            if (or == null) {
                or = root;
            } else {
                first = true;
            }
            // For "a.Owner.Name", with alias "a" and metadata names Owner and Name, sb ends up as
            // "a_Owner_Name".
            if (or.alias != null && sb != null) {
                sb.append(or.alias).append("_");
            }
            sod = resolveRelation(describeCache.get(or.objectName.toLowerCase()), fp, describeCache, sb, first);
        }
        // The last part must be a field of the object reached; sb gets the field name as spelled
        // in the metadata, not as typed.
        if (!sod.fields.containsKey(fp.lastPart().toLowerCase())) {
            throw new AuthException(
                    "Salesforce",
                    (new StringBuilder()).append("Could not find field ").append(fp.lastPart()).append(" in object ").append(sod.name).toString());
        }
        if (sb != null) {
            sb.append(sod.fields.get(fp.lastPart().toLowerCase()).name);
        }
        return sod;
    }

    /**
     * True when the query selects child relationships through subqueries.
     */
    public boolean isParentQuery() {
        return subqueries.size() > 0;
    }

    public boolean isAggregate() {
        return aggregate;
    }

    public boolean isDistinct() {
        return distinct;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        sb.append("SELECT ");
        // Select items that are subqueries are wrapped in parentheses; only the select list and
        // FROM clause are rendered.
        for (Object obj : selectItems) {
            if (first == false) {
                sb.append(", ");
            }
            first = false;
            if (obj instanceof SelectQuery) {
                sb.append("(").append(obj.toString()).append(")");
            } else {
                sb.append(obj.toString());
            }
        }
        first = true;
        sb.append(" FROM ");
        for (FieldPath fp : fromItems) {
            if (first == false)
                sb.append(", ");
            first = false;
            sb.append(fp.toString());
        }
        return sb.toString();
    }
}
