/*
 * A named tree node holding text, whose children form a doubly linked list from firstChild to
 * lastChild, counted in childCount. Paths are built upward through parent links, either as slash
 * paths or as bracketed JSON-style paths. Two resolvers walk downward: selectPath takes
 * StringTokenizer tokens with one-based positions, selectByQuery takes PathQuery tokens with
 * zero-based positions. Both accept a bracketed number or last() expression after a name and
 * record the chosen position in arrayIndex, which the path builders print for unnamed nodes.
 */
package AlbeRix;

import java.util.StringTokenizer;
import java.util.Vector;

public class PathNode extends CloneableBase {

    StringBuffer value = new StringBuffer();
    
    /**
     * index and initialIndex both start as the constructor's index argument; copyChildren carries
     * index over to its copies.
     */
    int index, extra, initialIndex;

	boolean flag = false;

    private PathNode parent;

    private PathNode prevSibling;

    private PathNode nextSibling;
	
    private PathNode firstChild;

    private PathNode lastChild;
	
    private int childCount = 0;
	
	private String name = "";
	
	/**
	 * Position printed for unnamed nodes; it stays 0 until a selection with a bracketed index
	 * picks this node.
	 */
	private int arrayIndex = 0;

    private int lastIndex = 0;

    
    public PathNode() {
    }
	
	public PathNode(PathNode parent, int index) {
		this(parent, "", index);
	}
	
	public PathNode(PathNode parent, String name, int index) {
		this.name = name;
		this.parent = parent;
		this.index = index;
		this.initialIndex = index;
	}

    public int getPosition() {
        return getLastIndex();
    }
	
	public int getLastIndex() {
		return lastIndex;
	}
	
	public void setLastIndex(int lastIndex) {
		this.lastIndex = lastIndex;
	}
		
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Unnamed nodes print as their bracketed arrayIndex, e.g. "[2]".
	 */
	private String nameOrIndex() {
		return (name.length() > 0) ? name : "[" + arrayIndex + "]";
	}

    public String toPath(boolean escape) {
        return escape ? getFullPath() : getPath();
    }

	/**
	 * Recurses up to the root, so a root "json" with child "a" and an unnamed child selected at
	 * index 0 gives "/json/a/[0]".
	 */
	public String getPath() {
		String parentPath = (parent != null) ? parent.getPath() : "";
		return parentPath + "/" + nameOrIndex();
	}

	private String jsonSegment() {
		if(name.length() > 0) {
			// The root, named "json", becomes "$", so paths read like "$['a'][0]".
			if(name.equals("json") && parent == null) { // json-root
				return "$";
			}

			return "['" + name + "']";
		} else { 
			return "[" + arrayIndex + "]";
		}
	}

	public String getFullPath() {
		String parentPath = (parent != null) ? parent.getFullPath() : "";
		return parentPath + jsonSegment();
	}

    public PathNode getParent() {
        return parent;
    }
	
	public PathNode getNextSibling() {
		return nextSibling;
	}

    public PathNode getFirstChild() {
        return firstChild;
    }

    public int getChildCount() {
        return childCount;
    }

    /**
     * Copies are detached, with no parent, siblings or children and arrayIndex back at 0; only
     * name, index, text and lastIndex are carried over, in child order.
     */
    public Vector copyChildren() {
        Vector results = new Vector(childCount);
        for (PathNode p = firstChild; p != null; p = p.nextSibling) {
            PathNode copy = new PathNode(null, p.name, p.index);
            copy.setText(p.getText());
            copy.setLastIndex(p.getPosition());
            results.add(copy);
        }
        return results;
    }
	
	/**
	 * Consumes one token per level and recurses into the chosen node while tokens remain; null
	 * means no match. Recursive calls always pass false for mightBeRoot, so only the first token
	 * can name this node itself.
	 */
	public PathNode selectPath(StringTokenizer st, boolean mightBeRoot, boolean zeroBased) {
		String elemName = st.nextToken();
		PathNode elem = null;
		int childi = 0;		
        if(elemName.equals(".")) {
			elem = this;
        } else if(elemName.equals("..")) {
            elem = this.parent;
        } else {
			// A one-element array lets splitIndex hand back the bracket content alongside the
			// name.
			String[] idxhlp = {""};
			elemName = splitIndex(elemName, idxhlp);
			
			String idx = idxhlp[0];
			if(idx.length() > 0 && firstChild != null) {
				if(isNumeric(idx)) {
					// Positions are one-based; zeroBased shifts the input, so "item[0]" with
					// zeroBased and "item[1]" without both yield childi 1.
					childi = parseIndex(idx);
					if (zeroBased) {
						childi++;
					}
					// The bound is checked against all children, not only those named elemName. If
					// fewer children match, the loop below ends with elem null: no match.
					if (childi < 1 || childi > childCount) {
						return null;
					}
                    if (!mightBeRoot) {
                        // Counts down once per child whose name matches and stops at the childi-th
                        // match; "item[2]" picks the second item child.
                        for(elem = firstChild; elem != null; elem = elem.nextSibling) {
                            if(elem.matchesName(elemName)) {
                                childi--;
                            }
                            if(childi == 0) {
                                break;
                            }
                        }
                        // The recorded index is the raw bracket number, not the shifted one.
                        if (elem != null) elem.arrayIndex = parseIndex(idx);
                    } else if (childi != 1) {
                        return null;
                    }
				} else if (idx.startsWith("last()")) {
	                int pos = 0;
					int idxx = idx.indexOf('-');
					if(idxx > -1) {
						String posstr = idx.substring((idxx + 1)).trim();
						if (!isNumeric(posstr)) {
							return null;
						}
						pos = parseIndex(posstr);
					}
	                elem = lastChild;
					// Counted over all children, not only matching ones: with 5 children, last()-1
					// stores 4.
					int nodeCount = elem.parent.childCount - pos;
	                while (elem != null) {
						if (elem.matchesName(elemName)) {
							if (pos == 0) {
								break;
							}
		                    pos--;
						}
	                    elem = elem.prevSibling;
	                }
					if (elem != null) elem.arrayIndex = nodeCount;
                } else {
                    return null;
				}				
			} else {
                // Without an index the first child with a matching name wins; at the root the
                // search is skipped and the name is checked against this node below.
                if (!mightBeRoot) {
                    elem = firstChild;
                    while (elem != null) {
						if (elem.matchesName(elemName)) {
							break;
						}
                        elem = elem.nextSibling;
                    }
                }
            }
        }
		
        // When this node's name matches at the root, it replaces any child found above.
        if (mightBeRoot && matchesName(elemName)) {
            elem = this; // '/' or root node
        }

        if(st.hasMoreTokens() && elem != null) {
            return elem.selectPath(st, false, zeroBased);
        } else {
			return elem;
        }
    }

	/**
	 * Zero-based counterpart of selectPath for PathQuery tokens: "@" or "$" stays on the current
	 * node, and ".." yields null.
	 */
	public PathNode selectByQuery(PathQuery q) {
		PathNode elem = null;
        String elemName = q.nextToken();
        if(elemName.equals("@") || elemName.equals("$")) {
            elem = this;
        } else if (elemName.equals("..")) {
            return null;
		} else {
			String[] idxhlp = {""};
			elemName = splitIndex(elemName, idxhlp);
			
			String idx = idxhlp[0];
			if(idx.length() > 0 && firstChild != null) {
				if (isNumeric(idx)) {
					int indexOf = parseIndex(idx);
					// Bounds are zero-based and checked against all children.
					if (indexOf < 0 || indexOf >= childCount) {
						return null;
					}
					
					elem = firstChild;
					while (elem != null) {
						if (elem.matchesName(elemName)) {
							indexOf--;
						}
						// Stops once the count drops below zero, so "[1]" selects the second
						// matching child.
						if (indexOf < 0) {
							break;
						}
						elem = elem.nextSibling;
					}
					if (elem != null) elem.arrayIndex = parseIndex(idx);
				} else if (idx.startsWith("last()")) {
					int pos = 0;
					int idxx = idx.indexOf("-");
					if(idxx > -1) {
						String posstr = idx.substring((idxx + 1)).trim();
						if (!isNumeric(posstr)) {
							return null;
						}
						pos = parseIndex(posstr);
					}
					
	                elem = lastChild;
					int nodeCount = elem.parent.childCount - pos;
	                while (elem != null) {
						if (elem.matchesName(elemName)) {
							if (pos == 0) {
								break;
							}
		                    pos--;
						}
	                    elem = elem.prevSibling;
	                }
					// Stored zero-based here: with 5 children, last()-1 stores 3.
					if (elem != null) elem.arrayIndex = nodeCount - 1;
				} else {
					return null;
				}				
			} else {
            	elem = firstChild;
	            while (elem != null) {
					if (elem.matchesName(elemName)) {
						break;
					}
	                elem = elem.nextSibling;
	            }
            }
		} 
		

		if(q.hasMoreTokens() && elem != null) {
			return elem.selectByQuery(q);
        } else {
			return elem;
        }

	}
	
	/**
	 * An empty name or "*" matches any node; otherwise names compare ignoring case.
	 */
	public boolean matchesName(String name) {
		return name.length() == 0 || name.equals("*") ? true : this.name.equalsIgnoreCase(name);
	}
	
	/**
	 * Returns the part before the first bracket and writes the bracket content to idx[0]; text
	 * after the closing bracket is dropped, e.g. "a[2]x" gives name "a" and index "2". Without a
	 * closing bracket the whole token is the name and idx[0] is unchanged.
	 */
	private static String splitIndex(String elem, String[] idx) {
		String name = "";
		int start = 0, end = 0;
		// With backslashes present, \[, \] and \\ become literal characters in the name, so
		// "a\[b\][3]" gives name "a[b]" and index "3".
		if(elem.contains("\\")) {
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<elem.length(); i++) {
				char c = elem.charAt(i);
				if (c == '\\' && (i + 1) < elem.length()) {
					char next = elem.charAt(i + 1);
					if (next == '[' || next == ']' || next == '\\') {
						sb.append(elem.charAt(++i));
						continue;
					}
				}

				if (c == '[') {
					end = elem.indexOf("]", i);
					if (end > i) {
						idx[0] = elem.substring(i + 1, end);
						break;
					}
				}

				sb.append(c);
			}

			name = sb.toString();
		} else if(elem.contains("[")) {
			start = elem.indexOf("[");
			end = elem.indexOf("]", start);
			if(end > start) {
				idx[0] = elem.substring((start + 1), end);
				name = elem.substring(0, start);
			} else {
				name = elem;
			}
		} else {
			name = elem;
		}
		
		return name;
	}
	
	/**
	 * True for the empty string, since no character fails the test.
	 */
	private static boolean isNumeric(String val) {
		for(int i = 0; i < val.length(); i++) {
			if(!Character.isDigit(val.charAt(i))) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Builds the value from ASCII digit codes in int arithmetic, so very long digit strings wrap
	 * around.
	 */
	private static int parseIndex(String idx) {
		int result = 0;
		for(int i = 0; i < idx.length(); i++) {
			result = (result * 10) + (idx.charAt(i) - 48);
		}
		
		return result;
	}
	
	/**
	 * Passing lastChild puts the child at the end, or makes it the only child of an empty list.
	 */
	public void appendChild(PathNode child) {
		child.parent = this;
		insertAfter(lastChild, child);
	}

	/**
	 * childCount is raised before linking. An empty list or a null refChild puts newChild first;
	 * inserting after the last child makes it the new lastChild.
	 */
	private void insertAfter(PathNode refChild, PathNode newChild) {
		childCount++;
		if(firstChild == null || lastChild == null || refChild == null) {
			prependChild(newChild);
		} else {
			PathNode oldnext = refChild.nextSibling;
			refChild.nextSibling = newChild;
			newChild.prevSibling = refChild;
			newChild.nextSibling = oldnext;
			if(oldnext == null) {
				lastChild = newChild;
			}
		}
	}

	private void prependChild(PathNode child) {
		if(firstChild == null) {
			lastChild = child;
			firstChild = child;
			child.nextSibling = null; 
			child.prevSibling = null;
		}  else {
			child.nextSibling = firstChild;
			firstChild.prevSibling = child;
			firstChild = child;
		}
	}
	
	/**
	 * Returns the first matching child; "*" or "" returns the first child.
	 */
	public PathNode findByName(String name) {
		PathNode elem = firstChild;
		while(elem != null) {
			if(elem.matchesName(name)) {
				return elem;
			}
			
			elem = elem.nextSibling;
		}
		return null;
		
	}
	
	/**
	 * Zero-based; returns null when pos is at least the child count, and firstChild for a negative
	 * pos.
	 */
	public PathNode getChildAt(int pos) {
		PathNode elem = firstChild;
		while(pos-- > 0 && elem != null) {
			elem = elem.nextSibling;
		}
		
		return elem;
	}
	
	public String getText() {
		return value.toString();
	}
	
	public void setText(String text) {
		this.value.setLength(0);
		this.value.append(text);
	}

	/**
	 * Only value is replaced by a fresh buffer, so the copy's text can change without touching
	 * this node; every other field is as super.clone leaves it.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		PathNode copy = (PathNode) super.clone();
		copy.value = new StringBuffer(value.toString());
		return copy;
	}
}
