/*
 * Parses a SOQL SELECT statement into a SelectQuery tree of select items, nested subqueries,
 * function calls, TYPEOF clauses and FROM paths, then checks that tree against object metadata and
 * turns it into result columns. parse builds the tree without metadata. resolveOutputs fills
 * describeCache with lower-cased object names mapped to describes from ExecutionState, binds FROM
 * names and aliases, checks every field and relationship, and then lists the output columns.
 * bindParameters rewrites the SOQL text and expands * from describeCache, so it relies on
 * resolveOutputs having run first for the same query. The recursive methods share describeCache
 * and exprCounter.
 */
package AlbeRix;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class SoqlSchemaParser {
    /**
     * Words that can never be taken as an alias; isAliasToken checks this list so that, in "FROM
     * Account WHERE ...", WHERE is not read as an alias of Account.
     */
    private static final String[] KEYWORDS = {"AND","ASC","DESC","EXCLUDES","FIRST","FROM","GROUP",
            "HAVING","IN","INCLUDES","LAST","LIKE","LIMIT","NOT","NULL","NULLS","OR","SELECT","WHERE",
            "WITH", "TYPEOF"};
    /**
     * Numbers unaliased expression columns as expr0, expr1 and so on. It is reset only in
     * resolveOutputs and shared by every recursive buildColumns call, so numbering runs on across
     * subqueries.
     */
    private int exprCounter;
    /**
     * Object describes keyed by lower-cased object or relationship target name, filled lazily
     * through describeObject. resolveOutputs replaces it with a new map on each call, so describes
     * are not reused between calls.
     */
    private HashMap<String, SObjectDescribe> describeCache;
    
    /**
     * Parses the top-level query with nested set to false, which allows a _queryAll suffix on its
     * first FROM object. Any failure, including an AuthException from inside, is wrapped with a
     * schema-specific message.
     */
    public SelectQuery parse(String soql) throws AuthException {
        SoqlTokenizer tokenizer = new SoqlTokenizer(soql);
        try {
            return parseSelect(tokenizer, false);
        }
        catch (Exception e) {
            throw new AuthException("Salesforce", "Unable to determine schema from input SOQL. " + 
                    StringUtil.messageOf(e), e);
        }
    }
    
    /*
     * Binds named parameters (@name) and positional ? placeholders to the values in the parameter list,
     * expands an unquoted * into all fields of the queried object and strips _queryAll suffixes.
     * The SOQL is returned unchanged when it contains none of @, ? or * and hasQueryAllFrom is false.
     */
    public String bindParameters(String soql, SelectQuery selectQuery, ParameterList parameterList) throws AuthException {
        // Stops at the first @, ? or * anywhere in the text. One inside a string literal also
        // triggers the tokenizing path below, where ordinary tokens are copied back unchanged.
        boolean hasParam = false;
        for(int i=0;i<soql.length();i++) {
            char ch = soql.charAt(i);
            hasParam = (ch == '@' || ch == '?' || ch == '*');
            if(hasParam) break;
        }
        if(!hasParam && !hasQueryAllFrom(selectQuery)) {
            return soql;
        }
        
        // Positional ? markers are named "1", "2", ... in order of appearance, so "a = ? AND b =
        // ?" looks up bindings named 1 and then 2.
        int argCount = 1;
        // Only used to expand *. It must already be cached under the lower-cased FROM name by
        // resolveOutputs.
        SObjectDescribe describe = describeCache.get(selectQuery.getFromName().toLowerCase());

        // Bindings keyed by lower-cased name. A later binding with the same name replaces an
        // earlier one.
        HashMap namedHash = new HashMap();
        if(parameterList!=null) { 
            for(int i=0;i<parameterList.size();i++) { 
                ParameterBinding binding = parameterList.get(i);                
                namedHash.put(binding.getName().toLowerCase(),binding);
            }
        }
        
        StringBuilder builder = new StringBuilder();
        try {
            SoqlTokenizer tokenizer = new SoqlTokenizer(soql);
            while (!tokenizer.atEnd()) { 
                // Copying soql between the position before next() and the position after it
                // reproduces the input text for every token that is not rewritten.
                int start = tokenizer.getPos();
                SoqlToken token = tokenizer.next();
                int end = tokenizer.getPos();
                boolean isAll = !token.quoted && token.matches("*");
                // For an identifier such as Account_queryAll, end is moved back by the 9
                // characters of the suffix, so the copied slice becomes Account.
                if(token.type == TokenType.Identifier && !StringUtil.isBlank(token.value) && token.value.toLowerCase().endsWith("_queryall")) {
                    //trim off the _queryAll for the resulting SOQL
                	int length = "_queryAll".length();
                	end -= length;
                }
                // Only an unquoted * is expanded. A quoted one falls through and is copied as
                // text.
                if(token.type == TokenType.Parameter || isAll) { 
                    String name = null;
                    if(isAll) { 
                        builder.append(" ");
                        // Emits every field of the FROM object as Object.Field separated by
                        // commas, for example " Account.Id, Account.Name" in place of *.
                        String[] keys = StringUtil.sortedKeys(describe.fields, true);
                        boolean first = true;
                        for(String key : keys) {
                            if(!first) builder.append(", ");
                            first = false;
                            FieldDescribe field = describe.fields.get(key);
                            builder.append(describe.name).append(".").append(field.name);
                        }
                    }else {
                        // The lookup name is the running counter for ?, the text after @ for
                        // @name, and the raw token value for any other parameter token. It is then
                        // lower-cased to match namedHash.
                        if(token.matches("?")) {
                            name = (argCount++)+"";
                        }else if (token.value.startsWith("@")){
                            name = token.value.substring(1);
                        }else {
                        	name = token.value;
                        }
                        
                        name = name.toLowerCase();
                        if(!namedHash.containsKey(name)) { 
                        	// Converts the end position back to a 1-based start. For example, a
                        	// 3-character token "@id" ending at 20 is reported at 18.
                        	int startAt = end - token.value.length() + 1;
                        	throw new AuthException("Salesforce", "Could not bind parameter " + name + 
                        			" at " + startAt);
                        }else {
    						ParameterBinding pb = (ParameterBinding)namedHash.get(name);
                        	// A null value becomes the bare literal null. Timestamps become an ISO
                        	// date-time with zone offset, dates become yyyy-MM-dd, and VARCHAR
                        	// values become quoted, escaped strings.
                        	if(pb.getValue() == null) {
                        		builder.append("null");
                        	} else if(pb.getType() == Types.TIMESTAMP) {
                        		builder.append(((DateParser)pb.getValue()).format("yyyy-MM-dd'T'HH:mm:ssXXX"));
                        	}else if(pb.getType() == Types.DATE) {
                        		builder.append(((DateParser)pb.getValue()).format("yyyy-MM-dd"));
							 }else {
								if(pb.getType() == Types.VARCHAR) {
									appendQuotedString(pb.getStringValue(), builder);
                            }else {
								// Any other type, such as a number or boolean, is inserted
								// unquoted as its string value.
								builder.append(pb.getStringValue());
								}
							}
                       }
                    }
                }else {
                    builder.append(soql.substring(start, end));
                }
            }
        }catch(Exception e) { 
            throw new AuthException("Salesforce", "Unable to build SOQL parameters. " + 
                    StringUtil.messageOf(e), e);
        }
        return builder.toString();
    }
    
    public ArrayList<ResultColumn> resolveOutputs(SelectQuery selectQuery, ExecutionState state) throws AuthException {
        // A fresh cache per call, filled by resolveObjects and read by buildColumns and later by
        // bindParameters.
        describeCache = new HashMap<String,SObjectDescribe>();
        try {
            // Resolution and validation run fully before any column is built, so buildColumns can
            // assume every describe it needs is cached.
            resolveObjects(selectQuery, state);
        }
        catch (Exception e) {
            throw new AuthException("Salesforce", "Unable to determine objects used by input SOQL. " + 
                    StringUtil.messageOf(e), e);
        }
        exprCounter = 0;
        ArrayList<ResultColumn> outputs = new ArrayList<ResultColumn>();
        try {
            buildColumns(selectQuery, null, outputs);
            return outputs;            
        }
        catch (Exception e) {
            throw new AuthException("Salesforce", "Unable to determine outputs from input SOQL. " + 
                    StringUtil.messageOf(e), e);
        }
    }
    
    public boolean hasQueryAllFrom(SelectQuery selectQuery) {
        // Reads the quoted flag of the first FROM item only. An empty FROM list gives false.
        return selectQuery.fromItems.size() > 0 && selectQuery.fromItems.get(0).quoted; 
    }
    
    /**
     * Expects the tokenizer at SELECT. For a subquery, the caller has already consumed the opening
     * parenthesis, and this call consumes through the matching close. Select items are read until
     * the FROM keyword.
     */
    private SelectQuery parseSelect(SoqlTokenizer tokenizer, boolean nested) throws Exception {
        boolean hasFrom = false;
        SelectQuery selectQuery = new SelectQuery();

        tokenizer.expect("SELECT");
        while (!tokenizer.atEnd() && !hasFrom) {
            SoqlToken token = tokenizer.next();
            
            if (token.type == TokenType.Open) {
                // The recursive call stops after the subquery's closing parenthesis, so this loop
                // resumes with the next select item. The subquery goes into selectItems too, which
                // keeps its place in the column order.
                SelectQuery subquery = parseSelect(tokenizer, true);
                subquery.parent = selectQuery;
                selectQuery.subqueries.add(subquery);
                selectQuery.selectItems.add(subquery);
            }
            else if (token.type == TokenType.Keyword && token.matches("FROM")) {
                hasFrom = true;
            }
            else if (token.type == TokenType.Identifier || token.type == TokenType.Keyword) {
                String name = token.value;
            
                if (name.equals("TYPEOF")) {
                    // The token after TYPEOF names the reference the clause applies to.
                    // parseTypeOfClause then reads the WHEN branches after the WHEN keyword is
                    // consumed here.
                    SoqlToken targetType = tokenizer.next();
                    if (!isNameToken(targetType))
                        throw new AuthException("Salesforce", "Expected identifier after TYPEOF");
                    TypeOfClause typeOfClause = new TypeOfClause(targetType.value);
                	tokenizer.expect("WHEN");
                	parseTypeOfClause(tokenizer, typeOfClause);
                    selectQuery.selectItems.add(typeOfClause);
                    selectQuery.typeOfClauses.add(typeOfClause);
                }
                else if (!name.equals("*")) {
                    // A name followed directly by an opening parenthesis is a function call such
                    // as COUNT(Id). The parenthesis is consumed before parseFunctionCall reads the
                    // arguments.
                    if (tokenizer.peek().type == TokenType.Open) {
                        tokenizer.next();
                        FunctionCall funcCall = parseFunctionCall(tokenizer, name, true);
                        selectQuery.functionCalls.add(funcCall);
                        selectQuery.selectItems.add(funcCall);
                    }
                    else {
                        FieldPath path = parseFieldPath(tokenizer, name, true, false);
                        selectQuery.fieldRefs.add(path);
                        selectQuery.selectItems.add(path);                                
                    }
                }
                else {
                    //Wildcards
                    ArrayList<String> path = new ArrayList<String>();
                    // A bare * is stored as a one-part path with no alias. checkSelectField skips
                    // it, and buildColumns expands it.
                    path.add("*");
                    FieldPath fieldPath = new FieldPath(path, null);
                    selectQuery.fieldRefs.add(fieldPath);
                    selectQuery.selectItems.add(fieldPath);
                }
            }
            else throw new AuthException("Salesforce", "Unexpected in SELECT list: " + token.value);
            
            while (!tokenizer.atEnd() && tokenizer.peek().matches(",")) tokenizer.next();
        }
        if (!hasFrom) throw new AuthException("Salesforce", "Could not find a FROM clause");
        // Only the first FROM item of the top-level query may carry _queryAll. Additional
        // comma-separated items and subquery FROM items pass root as false.
        FieldPath fromPath = parseFieldPath(tokenizer, expectName(tokenizer, "after FROM"), true, !nested);
        selectQuery.fromItems.add(fromPath);
        while (!tokenizer.atEnd() && tokenizer.peek().matches(",")) { 
            tokenizer.next();
            fromPath = parseFieldPath(tokenizer, expectName(tokenizer, "after FROM comma"), true, false);
            selectQuery.fromItems.add(fromPath);
        }
        
        if (nested) {
            // Starts at 1 because the opening parenthesis was consumed by the caller. For "...
            // WHERE x IN (1,2))" the level goes 1, 2, 1, 0, and the loop stops after the
            // subquery's own close.
            int level = 1;
            // GROUP, ORDER and LIMIT set their flags here even when they appear inside deeper
            // parentheses of the subquery.
            while (!tokenizer.atEnd() && level > 0) {
                SoqlToken token = tokenizer.next();
                if (token.type == TokenType.Close)
                    level--;
                else if (token.type == TokenType.Open)
                    level++;
                else if (isNameToken(token) && token.matches("GROUP"))
                    selectQuery.aggregate = true;
                else if (isNameToken(token) && token.matches("ORDER"))
                    selectQuery.ordered = true;
                else if (isNameToken(token) && token.matches("LIMIT"))
                    selectQuery.limited = true;
            }
            if (level != 0) throw new AuthException("Salesforce", "Could not find end of subquery, unbalanced parentheses");
        }
        else {
            // The rest of a top-level query is consumed only to set the flags. WHERE and other
            // clauses are not parsed.
            while (!tokenizer.atEnd()) {
                SoqlToken token = tokenizer.next();
                if (isNameToken(token) && token.matches("GROUP"))
                    selectQuery.aggregate = true;
                else if (isNameToken(token) && token.matches("ORDER"))
                    selectQuery.ordered = true;
                else if (isNameToken(token) && token.matches("LIMIT"))
                    selectQuery.limited = true;
            }
        }
        
        return selectQuery;
    }
    
    /**
     * For each FROM item, this picks the starting object, walks the remaining path parts as
     * relationships, and binds both the alias and the resulting name to an ObjectRef. Subqueries
     * are resolved only after this query's bindings exist, so they can find their parent's
     * aliases. The select fields are checked last.
     */
    private void resolveObjects(SelectQuery selectQuery, ExecutionState state) throws Exception {
        for(FieldPath fromPath : selectQuery.fromItems) { 
            String fullName = fromPath.getFieldName();
            // doMap marks that the first relationship walked must be a one-to-many child
            // relationship, which is the subquery case.
            boolean doMap = false;
            // nameIndex counts the path parts used to name the starting object, and the walk below
            // begins after them.
            int nameIndex = 0;
            ObjectRef parentRef = null;
            
            //Case 1:  the name of the relationship is SELECT field FROM Account.someRelationship
            if(fromPath.path.length > 1) {
                 // Only FROM items earlier in this same query have been bound at this point.
                 parentRef = selectQuery.findBinding(fromPath.path[0]);
            }
            
            if (parentRef == null) {
                if (selectQuery.parent != null) {
                    //Case 2: the subselect uses a parent alias: SELECT (SELECT field FROM alias.someRelationship) FROM SomeObject alias
                    parentRef = selectQuery.parent.findBinding(fromPath.path[0]);
                    doMap = true;
                    if (parentRef == null) {
                    	//Case 3: the subselect names a relationship of the parent's object: SELECT (SELECT field FROM someRelationship) FROM SomeObject
                        parentRef = selectQuery.parent.root;
                    } else
                        nameIndex++;
                }
                else {
                	//CASE 4: simple case in which the object being queried is the FROM field and may alias that as in:
                	//SELECT f.RelationshipObj__c FROM someObject f
                    parentRef = new ObjectRef(fromPath.path[0], null);
                    nameIndex++;
                }
            }
            else {
                nameIndex++;
            }
                
            // Collects the lookup relationship names walked from the starting object and becomes
            // the path of the bound ObjectRef.
            ArrayList path = new ArrayList();
            if (parentRef.path != null) path.add(parentRef.path);
            SObjectDescribe describe = null;
            // Each object is described at most once per resolveOutputs call.
            if (!describeCache.containsKey(parentRef.name.toLowerCase())) {
                describe = describeObject(parentRef.name, state);
                describeCache.put(parentRef.name.toLowerCase(), describe);
            }
            else describe = describeCache.get(parentRef.name.toLowerCase());
            
            // Example: under a parent FROM Account, a subquery "FROM Contacts" starts from the
            // parent root with nameIndex 0 and doMap true. contacts must be one-to-many, its
            // target becomes fullName, and the alias becomes the relationship name used as the
            // column prefix.
            for (; nameIndex < fromPath.path.length; nameIndex++) {
                String relationshipName = fromPath.path[nameIndex].toLowerCase();
                if (!describe.relationships.containsKey(relationshipName))
                    throw new AuthException("Salesforce", "Could not find relationship named " + relationshipName + 
                            " in object " + describe.name);
                String relatedName = null;
                if (doMap) {
                    RelationshipDescribe rd = describe.relationships.get(relationshipName);
                    if (!rd.oneToMany) throw new AuthException("Salesforce", "Cannot use relationship " + relationshipName + 
                            " for subquery, is one-to-one");
                    else relatedName = rd.referenceTo;
                    
                    if (nameIndex == fromPath.path.length - 1) { 
                        fullName = relatedName;
                        selectQuery.alias = rd.relationshipName;
                    }
                    // Only the first relationship of a subquery path is a child relationship. Any
                    // later parts must be one-to-one lookups.
                    doMap = false;
                }
                else {
                    RelationshipDescribe rd = describe.relationships.get(relationshipName);
                    if (rd.oneToMany) throw new AuthException("Salesforce", "Cannot use relationship " + relationshipName + 
                            " for nested field, is one-to-many");
                    else relatedName = rd.referenceTo;
                    
                    // Lookup steps are remembered in path, and child steps are not.
                    path.add(rd.relationshipName);
                }
                if (!describeCache.containsKey(relatedName.toLowerCase())) {
                    describe = describeObject(relatedName, state);
                    describeCache.put(relatedName.toLowerCase(), describe);
                }
                else describe = describeCache.get(relatedName.toLowerCase());
            }
            // Binds both the alias and the name so that a field written as alias.Field or
            // Object.Field can find this object.
            if (!StringUtil.isBlank(fromPath.alias)) selectQuery.addBinding(fromPath.alias.toLowerCase(), new ObjectRef(describe.name, path));
            selectQuery.addBinding(fullName.toLowerCase(), new ObjectRef(describe.name, path));
        }
                
        // Recursion happens before the field checks, so each subquery is validated against its own
        // bindings.
        for (SelectQuery subquery : selectQuery.subqueries) {
            resolveObjects(subquery, state);
        }
        for (FieldPath field : selectQuery.fieldRefs) {
            checkSelectField(selectQuery, field, state);         
        }
        for (FunctionCall func : selectQuery.functionCalls) {
            // FIELDS() arguments are mode words such as ALL, not field paths, so they are not
            // checked as fields. parseFieldsArguments validates them instead.
            if (!func.isFieldsFunction()) {
                for (FieldPath field : func.args) {
                    checkSelectField(selectQuery, field, state);
                }
            }
        }
        for (TypeOfClause expr : selectQuery.typeOfClauses) { 
            // Every WHEN branch's fields and then the ELSE fields are checked with the same rules.
            Hashtable when = expr.getWhenMap();
        	String[] types = StringUtil.keysOf(when);
        	for(int i=0, length=types.length;i<length;i++) { 
        		ArrayList<TypeOfField> fields= (ArrayList<TypeOfField>)when.get(types[i]);
        		for(TypeOfField f : fields) {
        			checkTypeOfField(f, state);
        		}
        	}
        	ArrayList<TypeOfField> elses = expr.getElseFields();
        	for(TypeOfField field : elses) { 
        		checkTypeOfField(field, state);
        	}
        }        
    }

    /**
     * A one-part field is looked up directly in the describe of getObjectName. A longer path must
     * start with a relationship and is walked from that object. A path beginning with the object
     * or type name itself is rejected.
     */
    private void checkTypeOfField(TypeOfField typeField, ExecutionState state) throws Exception { 
    	FieldPath path = typeField.getPath();
    	String typeName = typeField.getObjectName();
    	SObjectDescribe describe = null;
    	if(path.path.length == 1) { 
    		//describe should be the object the TYPEOF is applied to
			if(!describeCache.containsKey(typeName.toLowerCase())) {
				describe = describeObject(typeName, state);
				describeCache.put(typeName.toLowerCase(), describe);
			}else { 
				describe = describeCache.get(typeName.toLowerCase()); 
			}
    		if(!describe.fields.containsKey(path.path[0].toLowerCase())) { 
                throw new AuthException("Salesforce", "Could not find field named " + 
                        path.path[0] + " in object " + describe.name);
            }
		}else { 
			//Explicit object references are not allowed, only relationship paths
    		String firstPart = path.path[0];
            // For example, a field written as Account.Name inside "WHEN Account THEN" is rejected
            // because the first part names the type itself.
            boolean matchesTable = StringUtil.matchesObject(firstPart, typeName);
            if (matchesTable || StringUtil.matchesObject(firstPart, typeField.getTypeName())) {
                throw new AuthException("Salesforce", "Explicit object reference in TYPEOF field list is not allowed: " + path.toString());
            }else { 
        		// fromSubquery is false, so every part except the last is treated as a
        		// relationship of typeName.
        		checkFieldPath(path, typeName, state, false);
        	}
        }
    }
    
    /**
     * Example: "SELECT a.Owner.Name FROM Account a". findBinding("a") succeeds, so checkFieldPath
     * skips "a", walks Owner and checks Name. Without a binding, the path is walked from the
     * query's root object with nothing skipped.
     */
    private void checkSelectField(SelectQuery selectQuery, FieldPath path, ExecutionState state) throws Exception {
        if (path.path.length == 1 && path.path[0].equals("*"))
            return; //no checks for wildcard case
        else if (path.path.length > 1) {
            boolean subquery = false;
            ObjectRef ref = selectQuery.findBinding(path.path[0]);
            if (ref == null) {
                ref = selectQuery.root;
            }
            else subquery = true;
    
            
            checkFieldPath(path, ref.name, state, subquery);
        }
        else {
            // A one-part field must exist on the object cached under the FROM name.
            SObjectDescribe describe = describeCache.get(selectQuery.getFromName().toLowerCase());
            if (!describe.fields.containsKey(path.getFieldName().toLowerCase())) {
                throw new AuthException("Salesforce", "Could not find field named " + path.getFieldName() + 
                        " in object " + describe.name);
            }
        }
    }
    
    /**
     * Walks every part but the last as a one-to-one relationship, describing each target once, and
     * then requires the last part to be a field of the final object. For example,
     * Owner.Manager.Name from Contact walks Owner and Manager and checks Name.
     */
    public void checkFieldPath(FieldPath path, String actualName, ExecutionState state, boolean fromSubquery) throws Exception { 
    	//when fromSubquery is set the first path part is a bound name and is skipped
        String name = actualName;
        SObjectDescribe describe = null;
        if (!describeCache.containsKey(name.toLowerCase())) {
            describe = describeObject(name, state);
            describeCache.put(name.toLowerCase(), describe);
        }else describe = describeCache.get(name.toLowerCase());
        
        int skip = fromSubquery ? 1 : 0;
        for (int i = skip; i < path.path.length - 1; i++) {
            String relationshipName = path.path[i].toLowerCase();
            if (!describe.relationships.containsKey(relationshipName))
                throw new AuthException("Salesforce", "Could not find relationship named " + relationshipName + 
                        " in object " + describe.name);
            RelationshipDescribe rd = describe.relationships.get(relationshipName);
            if (rd.oneToMany)
                throw new AuthException("Salesforce", "Cannot use relationship " + relationshipName + 
                        " for nested field, is one-to-many");
            else name = rd.referenceTo.toLowerCase();
            if (!describeCache.containsKey(name.toLowerCase())) {
                describe = describeObject(name, state);
                describeCache.put(name.toLowerCase(), describe);
            }
            else describe = describeCache.get(name.toLowerCase());
        }
        String fieldName = path.getFieldName();
        if (!describe.fields.containsKey(fieldName.toLowerCase()))
            throw new AuthException("Salesforce", "Could not find field named " + path.getFieldName() + 
                    " in object " + describe.name);
    }
    
    private void buildColumns(SelectQuery selectQuery, String prefix, ArrayList<ResultColumn> outputs) throws Exception {
        // A query whose only item is COUNT() yields a single int column named $count$ instead of
        // per-item columns.
        if (selectQuery.selectItems.size() == 1 && selectQuery.functionCalls.size() == 1 && 
                selectQuery.functionCalls.get(0).isCount())
            outputs.add(new ResultColumn("$count$", "int", null));
        else {
            // Columns count as aggregated when the query has GROUP BY or any function is an
            // aggregate. This changes how buildFieldColumn names plain fields.
            boolean aggregate = selectQuery.aggregate;
            if (!aggregate) {
                for (FunctionCall func : selectQuery.functionCalls) {
                    aggregate = func.isAggregate();
                    if (aggregate) break;
                }
            }
            
            SObjectDescribe describe = describeCache.get(selectQuery.getFromName().toLowerCase());
            String pfx = StringUtil.orDefault(prefix, "");
            
            // Columns are produced in select-list order, with subqueries and TYPEOF clauses
            // expanded in place.
            for (Object item : selectQuery.selectItems) {
                if (item instanceof FunctionCall) {
                    FunctionCall func = (FunctionCall) item;
                    if (func.isFieldsFunction()) {
                        expandFieldsFunction(func, describe.name, pfx, outputs);
                        continue;
                    }
                    String fieldName = null;
                    // An alias wins. Otherwise, a non-aggregate function with arguments takes the
                    // column name of its first argument. Anything else gets the next exprN name.
                    if (StringUtil.isBlank(func.alias)) {
                        if (!func.isAggregate() && func.args.length > 0)
                            fieldName = buildFieldColumn(selectQuery, func.args[0], pfx, aggregate).name;
                        else {
                            fieldName = pfx + "expr" + exprCounter;
                            exprCounter++;
                        }
                    }
                    else fieldName = pfx + func.alias;
                    // The type comes from the function itself, not from the argument column used
                    // for the name.
                    String fieldType = func.resolveType(selectQuery, describeCache);
                    outputs.add(new ResultColumn(fieldName, fieldType, null));
                }
                else if (item instanceof FieldPath) {
                    FieldPath path = (FieldPath) item;
                    if (path.path.length == 1 && path.path[0].equals("*")) {
                        // The wildcard is expanded only at the top level. Inside a subquery it
                        // raises an error.
                        if (selectQuery.parent != null)
                            throw new AuthException("Salesforce", "Wildcard within subquery is not supported");
                        String[] keys = StringUtil.sortedKeys(describe.fields, true);
                        for (String key : keys) {
                            FieldDescribe field = describe.fields.get(key);
                            String fieldType = TypeMapper.toSoqlType(field.metadata.getType());
                            outputs.add(new ResultColumn(pfx + field.name, fieldType, field.metadata));
                        }
                    }
                    else {
                        ResultColumn field = buildFieldColumn(selectQuery, path, pfx, aggregate);
                        outputs.add(field);
                    }
                }
                else if (item instanceof SelectQuery) {
                    SelectQuery subquery = (SelectQuery) item;
                    // Subquery columns are prefixed with the alias set in resolveObjects, for
                    // example Contacts_LastName. Deeper subqueries chain their prefixes.
                    buildColumns(subquery, pfx + subquery.alias + '_', outputs);
                }
                else if (item instanceof TypeOfClause) {
                	TypeOfClause expr = (TypeOfClause)item;
                    Hashtable when = expr.getWhenMap();
                	String[] types = StringUtil.keysOf(when);
                	// WHEN fields of every type come first, and the ELSE fields follow.
                	for(String type : types) {
                		ArrayList<TypeOfField> fields = (ArrayList<TypeOfField>)when.get(type);
                		for(TypeOfField f : fields) {
                			ResultColumn resultColumn = buildTypeOfColumn(f, pfx);
                			outputs.add(resultColumn);
                		}
                	}
                	ArrayList<TypeOfField> elses = expr.getElseFields();
                	for(TypeOfField f : elses) {
            			ResultColumn resultColumn = buildTypeOfColumn(f, pfx);
            			outputs.add(resultColumn);
                	}
                }
            }
        }
    }

    /**
     * Adds one column per field of the table's cached describe, filtered by the FIELDS() mode. ALL
     * takes every field, CUSTOM only those BaseCommand.isCustomField accepts, and STANDARD the
     * rest. Fields come in StringUtil.keyEnumeration order, not the sorted order used for *.
     */
    private void expandFieldsFunction(FunctionCall func, String table, String prefix, ArrayList<ResultColumn> outputs) 
        throws AuthException {
        FieldsMode mode = parseFieldsArguments(func.args);
        SObjectDescribe describe = describeCache.get(table.toLowerCase());
        
        HashMap<String, FieldDescribe> hashMap = describe.fields;
        Enumeration enumer = StringUtil.keyEnumeration(hashMap);
        switch (mode) {
        case ALL:
            while (enumer.hasMoreElements()) {
                FieldDescribe field = hashMap.get((String) enumer.nextElement());
                String fieldType = TypeMapper.toSoqlType(field.metadata.getType());
                outputs.add(new ResultColumn(prefix + field.name, fieldType, field.metadata));
            }
            break;
        case CUSTOM:
            while (enumer.hasMoreElements()) {
                FieldDescribe field = hashMap.get((String) enumer.nextElement());
                if (BaseCommand.isCustomField(field.metadata)) {
                    String fieldType = TypeMapper.toSoqlType(field.metadata.getType());
                    outputs.add(new ResultColumn(prefix + field.name, fieldType, field.metadata));
                }
            }
            break;
        case STANDARD:
            while (enumer.hasMoreElements()) {
                FieldDescribe field = hashMap.get((String) enumer.nextElement());
                if (!BaseCommand.isCustomField(field.metadata)) {
                    String fieldType = TypeMapper.toSoqlType(field.metadata.getType());
                    outputs.add(new ResultColumn(prefix + field.name, fieldType, field.metadata));
                }
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Accepts exactly one argument, compared without case, so FIELDS(all) is valid but FIELDS()
     * and FIELDS(ALL, CUSTOM) throw. It runs at parse time for validation and again when columns
     * are built.
     */
    private FieldsMode parseFieldsArguments(FieldPath[] args) throws AuthException {
        if (args.length == 1) {
            String mode = args[0].path[0];
            if (mode.equalsIgnoreCase("all")) return FieldsMode.ALL;
            else if (mode.equalsIgnoreCase("standard")) return FieldsMode.STANDARD;
            else if (mode.equalsIgnoreCase("custom")) return FieldsMode.CUSTOM;
        }
        throw ErrorFactory.create("Salesforce", "Could not understand FIELDS() function arguments. " +
                "Allowed arguments: ALL,STANDARD,CUSTOM", new Object[0]);
    }
    
    enum FieldsMode {
        ALL,
        CUSTOM,
        STANDARD
    }

    
    /**
     * Builds a column name from the prefix, getTypeName, getObjectName and the field. With no
     * prefix, type name Account, object name What and field Name, the result is Account_What_Name,
     * and paramName is Account_What.
     */
    private ResultColumn buildTypeOfColumn(TypeOfField field, String prefix) throws AuthException {
    	FieldPath path = field.getPath();
    	String actualField = path.getFieldName();
        String typeName = field.getTypeName();
    	String objectName = field.getObjectName();
    	StringBuilder fullName = new StringBuilder();
    	if(!StringUtil.isBlank(prefix)) { 
			fullName.append(prefix);
		}
		fullName.append(typeName).append("_").append(objectName).append("_");
    	
		// Multi-part paths are resolved through SelectQuery.resolveRelation, starting from the
		// describe cached under the object name and receiving fullName as well.
		SObjectDescribe describe = describeCache.get(objectName.toLowerCase());
		if(path.path.length > 1) { 
			String firstPart = path.path[0];
            boolean matchesTable = StringUtil.matchesObject(firstPart, objectName);
            if (matchesTable || StringUtil.matchesObject(firstPart, objectName)) {
                throw new AuthException("Salesforce", "Explicit table reference in TYPEOF fields is not allowed: " + path.toString());
            }else { 
            	describe = SelectQuery.resolveRelation(describe, path, describeCache, fullName, false);
        	}
        }
    	
	    if (!describe.fields.containsKey(path.getFieldName().toLowerCase()))
	        throw new AuthException("Salesforce", "Could not find field " + path.getFieldName() + 
	                " in object " + describe.name);
		if(fullName!=null) {
		    // Appends the field name as spelled in the describe, not as written in the query.
		    fullName.append(describe.fields.get(path.getFieldName().toLowerCase()).name);
		}

    	FieldDescribe field2 = describe.fields.get(actualField.toLowerCase());
    	String fieldType = TypeMapper.toSoqlType(field2.metadata.getType());
    	ResultColumn output = new ResultColumn(fullName.toString(), fieldType, field2.metadata);
    	// paramName carries the type and object part of the name without the field.
    	output.paramName = typeName + "_" + objectName;
    	return output;    		
    }
    
    /**
     * Without aggregation, the column is named from the path text that resolveField writes into
     * fullName. With aggregation, an alias names it. Otherwise it keeps the full name but also
     * records aggregateName as the prefix plus the last path part, for example Name for
     * Owner.Name.
     */
    private ResultColumn buildFieldColumn(SelectQuery selectQuery, FieldPath path, String prefix, boolean aggregate) 
        throws Exception {
        StringBuilder fullName = new StringBuilder();
        
        SObjectDescribe describe = selectQuery.resolveField(path, describeCache, fullName);
        String fieldName = path.getFieldName().toLowerCase();
        FieldDescribe field = describe.fields.get(fieldName);
        String fieldType = TypeMapper.toSoqlType(field.metadata.getType());    
        if (!aggregate) return new ResultColumn(prefix + fullName.toString(), fieldType, field.metadata);
        else if (!StringUtil.isBlank(path.alias)) return new ResultColumn(prefix + path.alias, fieldType, field.metadata);
        else {
            ResultColumn resultColumn = new ResultColumn(prefix + fullName, fieldType, field.metadata);
            resultColumn.aggregateName = prefix + path.getFieldName();
            return resultColumn;
        }
    }
    
    /**
     * Reads dotted names such as Owner.Manager.Name. The _queryAll check applies to the first part
     * only. When aliased is set, one following non-keyword identifier is taken as the alias.
     */
    private FieldPath parseFieldPath(SoqlTokenizer tokenizer, String name, boolean aliased, boolean root) throws Exception {
        ArrayList<String> path = new ArrayList<String>();
        path.add(name);
        //the _queryAll suffix is only accepted on the root FROM object
        if(name.toLowerCase().endsWith("_queryall") && !root) { 
        	throw new AuthException("Salesforce", "_QueryAll suffix in SOQL can only be used on the root object");
        }
        while (tokenizer.peek().type == TokenType.Dot) {
            tokenizer.next();
            path.add(expectName(tokenizer, "after dot"));
        }
        
        if (!aliased) return new FieldPath(path, null);
        String alias = parseAlias(tokenizer);
        return new FieldPath(path, alias);
    }
    
    /**
     * Expects the opening parenthesis to be consumed already. An immediate close gives no
     * arguments, as in COUNT(). A nested convertTimezone or convertCurrency call has its arguments
     * moved into this call, so HOUR_IN_DAY(convertTimezone(CreatedDate)) gets the argument
     * CreatedDate.
     */
    private FunctionCall parseFunctionCall(SoqlTokenizer tokenizer, String funcName, boolean aliased) throws Exception {
        ArrayList<FieldPath> args = new ArrayList<FieldPath>();
        boolean end = false;
        SoqlToken token = tokenizer.next();
        if (token.type == TokenType.Close)
            end = true;
        else if (isNameToken(token)) {
            if (token.matches("convertTimezone") || token.matches("convertCurrency")) {
                SoqlToken open = tokenizer.next();
                if (open.type == TokenType.Open) {
                    FunctionCall func = parseFunctionCall(tokenizer, token.value, false);
                    for (FieldPath path : func.args)
                        args.add(path);
                }
                else throw new AuthException("Salesforce", "Expected open parenthesis after call to " + token.value);
            }
            else {
                FieldPath path = parseFieldPath(tokenizer, token.value, false, false);
                args.add(path);
            }
        }
        else throw new AuthException("Salesforce", "Unexpected in function arguments: " + token.value);
        
        // Reads further arguments separated by commas until the closing parenthesis. Running out
        // of tokens first leaves end false.
        while (!tokenizer.atEnd() && !end) {
            SoqlToken subtoken = tokenizer.next();
            
            if (subtoken.type == TokenType.Close) 
                end = true;
            else if (subtoken.matches(",")) {
                FieldPath path = parseFieldPath(tokenizer, 
                        expectName(tokenizer, "after function comma"), false, false);
                args.add(path);
            }
            else throw new AuthException("Salesforce", "Unexpected in function arguments: " + subtoken.value);
        }
        if (!end) throw new AuthException("Salesforce", "Could not find end of subquery, unbalanced parentheses");

        String alias = null;
        if (aliased) {
            alias = parseAlias(tokenizer);
        }
        
        // FIELDS() arguments are validated during parsing, and an alias on it is rejected.
        if (funcName.equalsIgnoreCase("fields")) {
            FieldPath[] arr = new FieldPath[args.size()];
            arr = args.toArray(arr);
            parseFieldsArguments(arr);
            if (!StringUtil.isBlank(alias))
                throw ErrorFactory.create("Salesforce", "Alias is not allowed for the FIELDS() function", new Object[0]);
        }
        
        return new FunctionCall(funcName, args, alias);
    }
    
    /**
     * Called after WHEN is consumed. It reads the type name, THEN, and field names until the next
     * WHEN, ELSE or END. Each later WHEN recurses, and ELSE fields are read up to END. fieldToken
     * holds the token that ended the field list.
     */
    private void parseTypeOfClause(SoqlTokenizer tokenizer, TypeOfClause typeClause) throws Exception {
    	SoqlToken typeName = tokenizer.next();
        if (!isNameToken(typeName))
            throw new AuthException("Salesforce", "Expected identifier after WHEN clause");
    	tokenizer.expect("THEN");
    	
    	String typeTable = typeClause.getObjectName();
		SoqlToken fieldToken = null;
    	// The assignment inside the condition keeps the terminating keyword in fieldToken for the
    	// checks below.
    	while(!tokenizer.atEnd() && !(fieldToken = tokenizer.next()).matches("WHEN") && !fieldToken.matches("ELSE") && !fieldToken.matches("END")) {
	        if (tokenizer.peek().type == TokenType.Open) {
	    		throw new AuthException("Salesforce", "Functions are not allowed in TYPE OF clause");
    		}
	        FieldPath relName = parseFieldPath(tokenizer, fieldToken.value, false, false);
    		TypeOfField typeField = new TypeOfField(relName, typeTable, typeName.value);
	        typeClause.addWhen(typeField);
	        if (tokenizer.peek().value.equals(",")) { 
	        	//skip over comma
	        	tokenizer.next();
	        }
    	}
    	if(fieldToken!=null && fieldToken.value.equals("WHEN")) {
    		parseTypeOfClause(tokenizer, typeClause);
    	}else if(fieldToken!=null && fieldToken.value.equals("ELSE")) {
    		while(!tokenizer.atEnd() && !(fieldToken = tokenizer.next()).value.equals("END")) {
    			if(isNameToken(fieldToken)) {
    				FieldPath relName = parseFieldPath(tokenizer, fieldToken.value, false, false);
    				// ELSE fields are stored with the literal type name "Name".
    				TypeOfField typeField = new TypeOfField(relName, typeTable, "Name");
    				typeClause.addElse(typeField);
    				if (tokenizer.peek().value.equals(",")) tokenizer.next();
    			}
    		}
    	}else if(fieldToken==null || !fieldToken.matches("END")){
    		throw new AuthException("Salesforce", "Expected END after TYPEOF clause");
    	}
    }
    

    /**
     * Consumes one token and returns its text. Running out of tokens and a non-name token both
     * raise the same error naming the location.
     */
    private String expectName(SoqlTokenizer tokenizer, String location) throws Exception {
        if (tokenizer.atEnd()) throw new AuthException("Salesforce", "Expected name " + location);
        SoqlToken token = tokenizer.next();
        if (!isNameToken(token)) throw new AuthException("Salesforce", "Expected name " + location);
        return token.value;
    }
    
    private String parseAlias(SoqlTokenizer tokenizer) throws Exception {
        // Only peeks, and consumes the token only when it qualifies, so a following WHERE or comma
        // is left for the caller.
        SoqlToken token = tokenizer.peek();
        if (isAliasToken(token)) {
            tokenizer.next();
            return token.value;
        }
        else return null;
    }
    
    private boolean isAliasToken(SoqlToken token) {
        if (token.type != TokenType.Identifier) return false;
        else if (token.quoted) return false;
        else if (token.matches(",")) return false;
        else return StringUtil.indexOf(KEYWORDS, token.value) == -1;
    }
    
    private boolean isNameToken(SoqlToken token) {
        // Keyword tokens count as names, so a field or object spelled like a keyword is still
        // accepted in name positions.
        if (token.type != TokenType.Identifier && token.type != TokenType.Keyword) return false;
        return !token.matches(",");
    }
    
    /**
     * Wraps the value in single quotes and backslash-escapes control characters, quotes and
     * backslashes. For example, O'Brien becomes 'O\'Brien', and a newline becomes the two
     * characters \n.
     */
    private void appendQuotedString(String stringValue, StringBuilder sb) {
        sb.append("'");
        for(int i=0;i<stringValue.length();i++) {
            char ch = stringValue.charAt(i);            
            if(ch == '\n') { 
                sb.append("\\n"); //in a java string \\n means slash plus n
            }else if(ch == '\r') {
                sb.append("\\r");
            }else if(ch=='\t') { 
                sb.append("\\t");
            }else if(ch == '\b') {
                sb.append("\\b");
            }else if(ch=='\f') { 
                sb.append("\\f");
            }else if(ch=='\'') {
                sb.append("\\\'");
            }else if(ch=='\"') {
                sb.append("\\\"");
            }else if(ch=='\\') {
                sb.append("\\\\");
            }else {
                sb.append(ch);
            }
        }
        sb.append("'");
    }
    

    private SObjectDescribe describeObject(String name, ExecutionState state) throws Exception {
        // Builds the describe from the column metadata returned for the object. metaArr[0] is read
        // below, so the result must contain at least one column.
        ColumnMeta[] metaArr = state.describe(null, null, name);
        String fullName = null;
        // The canonical object name is the first non-blank objectname attribute. The name as given
        // is used when none is present.
        for (ColumnMeta meta : metaArr) {
            fullName = meta.getAttribute("objectname");
            if (!StringUtil.isBlank(fullName)) break;
        }
        fullName = StringUtil.orDefault(fullName, name);
        SObjectDescribe describe = new SObjectDescribe(fullName);
        
        // Child relationships come from the first column's relationshipnames and childtables
        // lists, paired by position, and are stored as one-to-many.
        String[] relationshipNames = StringUtil.split(metaArr[0].getAttribute("relationshipnames"), false, ",");
        String[] childTables = StringUtil.split(metaArr[0].getAttribute("childtables"), false, ",");
        if (relationshipNames != null && childTables != null) {
            for (int i = 0; i < relationshipNames.length; i++) {
                String relName = relationshipNames[i];
                String childTable = childTables[i];
                if (!StringUtil.isBlank(relName) && !StringUtil.isBlank(childTable)) {
                    describe.relationships.put(relName.toLowerCase(), new RelationshipDescribe(relName, childTable, false, true));
                }
            }
        }

        for (ColumnMeta meta : metaArr) {     
            // Pseudo-columns are left out. Every other column becomes a field under its internal
            // name, keyed in lower case.
            if(!StringUtil.toBoolean(meta.getAttribute("IsPseudoColumn"), false)) { 
                String fieldName = BaseCommand.getInternalName(meta);
                describe.fields.put(fieldName.toLowerCase(), new FieldDescribe(fieldName, meta));

                String referenceTo = meta.getAttribute("referenceto");
                String relationshipName = meta.getAttribute("relationshipname");           
                boolean namePointing = StringUtil.toBoolean(meta.getAttribute("namepointing"), false);
                // A column with both referenceto and relationshipname adds a one-to-one lookup. It
                // replaces any child relationship stored above under the same lower-cased name.
                if (!StringUtil.isBlank(referenceTo) && !StringUtil.isBlank(relationshipName)) {
                    describe.relationships.put(relationshipName.toLowerCase(), new RelationshipDescribe(relationshipName, 
                            referenceTo, namePointing, false));
                }
            }
        }
        return describe;
    }    
}
