package AlbeRix;

import java.util.Vector;

/** Selects the values of JSON nodes: texts[0] is the document, texts[1] the path. */
public class JsonNodeReader
{
    public static Vector<String> selectNodes(String[] texts)
    {
        throw new UnsupportedOperationException();
    }
}
