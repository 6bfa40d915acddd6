/*
 * Splits a byte buffer into space-separated values, reading forward from pos up to end. readValue
 * picks each value's form from its first non-space byte: a {n} length prefix followed by a line
 * break and n raw bytes, a double-quoted string with backslash escapes, a parenthesised group
 * returned whole with its nesting, or a bare token ending at the next space. The row constructor
 * drops a leading '(' and a trailing ')' so the group's items can be read one by one.
 * readQuotedString works on the whole buffer rather than from pos.
 */
package AlbeRix;

class ValueReader {

    private byte[] bytes; 
	private int pos = 0;
	/**
	 * Exclusive read limit; the row constructor may lower it to hide a trailing ')'.
	 */
	private int end;

	ValueReader(byte[] bytes) {
		this(bytes, false);
	}

	ValueReader(byte[] bytes, boolean isRow) {
		this.bytes = bytes;
		this.end = bytes.length;
		if (isRow && end > 0) {
			if (this.bytes[0] == '(') {
				pos++;
			}
			if (this.bytes[end - 1] == ')') {
				end--;
			}
		}
	}

	byte[] nextValue() {
		return readValue(true);
	}

	/**
	 * At the end of input returns an empty array without moving pos.
	 */
	byte[] readValue(boolean isRowValue) {
		if (!hasMore()) {
			return Constants.EMPTY_BYTES;
		}

		byte[] res = null;
		try {
			int startpos = pos;
			byte firstByte = bytes[pos++];
			while (firstByte == ' ') {
				startpos = pos;
				firstByte = bytes[pos++];
			}
			
			// Example: "{5}\r\nhello x" reads the digits 5, moves pos past '}', the two line-break
			// bytes and five bytes, and returns "hello" with pos on "x".
			if (firstByte == '{') { // { digits + string }
				int limit = indexOf((byte)'}', pos);
				
				int len = NumberUtil.parseLength(ByteUtil.copyRange(bytes, startpos+1, limit-startpos-1));
				pos = (limit + 1) + "\r\n".length() + len;
				
				int valueend = pos;
				if(pos < end && bytes[pos] == ' ') {
					pos++;
				}
				
				res = slice(((limit + 1) + "\r\n".length()), valueend);
			} else if (firstByte == '"') { 
                ByteBuilder quoted = new ByteBuilder();
				
				// copyQuoted returns the closing quote's index; adding 2 skips it and one
				// following separator.
				pos = copyQuoted(bytes, pos, quoted) + 2;
                res = quoted.toByteArray();
			} else if (firstByte == '(') { // (<value>) | (v1,v2,..))
				int parencnt = 1;

				while (pos < end) {
					char c = (char)bytes[pos++];
					switch(c) {
						case '(':
							parencnt++;
							break;
						case ')':
							parencnt--;
							break;
						case '\\':
							break;
						// Literals and quoted strings inside the group are skipped whole, so
						// parentheses within them do not change the depth.
						case '{':
							int limit = indexOf((byte)'}', pos);
							int len = NumberUtil.parseLength(ByteUtil.copyRange(bytes, pos, (limit-pos)));
							pos = (limit + 1) + "\r\n".length() + len;
							break;
						case '"':
							pos = indexOf((byte)'"', pos);
							// A quote preceded by an odd run of backslashes is escaped and the
							// search goes on; an even run means the backslashes escape each other
							// and the quote closes the string.
							while (bytes[pos-1] == '\\') {
								if (bytes[pos-1] == '\\') {

									int j = 1;
									while (bytes[pos-1-j] == '\\') {
										++j;
									}

									if (j % 2 != 0) {
										pos = indexOf((byte)'"', pos+1);
										continue;
									}
								}
								break;
							}

							pos++;
							break;
					}
					
					if(parencnt == 0) {
						break;
					}
				}

				int valueend = pos;
				if(pos < end && bytes[pos] == ' ') {
					pos++;
				}

				// The group keeps its parentheses in the returned bytes.
				return slice(startpos, valueend);
			} else {
				// With no further space the token runs to end, and pos is set one past end so the
				// slice stops at end. Example: "abc def" returns "abc" with pos on 'd'.
				pos = 1 + indexOf((byte)' ', pos);
				if(pos == 0) {
					pos = end + 1;
				}
				res = slice(startpos, (pos-1));
			}
		} catch(IndexOutOfBoundsException e) {
			pos = end;
			res = Constants.EMPTY_BYTES;
		}
		
		return res;
	}

	/**
	 * Ignores pos and leaves it unchanged; takes the last quote before end as the closing one,
	 * then walks back past quotes that follow a backslash to find the opening one.
	 */
	byte[] readQuotedString() {
		if (!hasMore()) {
			return Constants.EMPTY_BYTES;
		}

		byte[] res = null;
		try {
			int close = findLast((byte)'"');
			int open = close;
			do {
				open = lastIndexOf((byte)'"', open-1);
			} while(open > 0 && bytes[open-1] == '\\');
			
			return slice(open + 1, close);
		} catch(IndexOutOfBoundsException e) {
			res = Constants.EMPTY_BYTES;
		}
		return res;
	}

    /**
     * Copies from j up to the next unescaped quote or the array end and returns where it stopped.
     * A backslash before '"' or '\' is dropped; before any other byte it is kept, so a\"b\n
     * becomes a"b\n.
     */
    static int copyQuoted(byte[] bytes, int j, ByteBuilder quoted) {
        int i = j;
        byte b;

        while (i < bytes.length && (b = bytes[i]) != '"') {
            if (b == '\\') {
                if (i < bytes.length - 1) {
					b = bytes[++i];
					if (b != '"' && b != '\\') {
						quoted.append((byte) '\\');
					}
				}
			}
			quoted.append(b);
            ++i;
        }
        return i;
    }

	/** 
	 * Quotes the passed String as (double) quoted string
	 */
    static String quote(String str, boolean excludeDelim) {
        StringBuffer quoted = new StringBuffer();
        char b;
        for (int i = 0; i < str.length(); i++) {
            b = str.charAt(i);

            if (b == '\\' || b == '"') {
                if (excludeDelim && (i == 0 || i + 1 == str.length())) {
                    continue;
                }
                quoted.append('\\');
            }
            quoted.append(b);
        }

        return '"' + quoted.toString() + '"';
    }
	
    boolean hasMore() {
        return pos < end;
    }

	private int indexOf(byte ch, int start) {
        for (int i = start; i < end; i++) {
            if (bytes[i] == ch) {
                return i;
            }
        }
        return -1;
	}
	
	private int findLast(byte ch) {
        return lastIndexOf(ch, end - 1);
	}

	/**
	 * Scans back to index 0 regardless of pos.
	 */
	private int lastIndexOf(byte ch, int start) {
        for (int i = start; i >= 0; i--) {
            if (bytes[i] == ch) {
                return i;
            }
        }
        return -1;
	}


	/**
	 * from is inclusive and to exclusive.
	 */
	private byte[] slice(int from, int to) {
		byte[] part = new byte[to - from];
		System.arraycopy(bytes, from, part, 0, to - from);
		return part;
	}

}
