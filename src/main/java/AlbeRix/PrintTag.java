/*
 * A tag that writes its body text to the script output. The constructor collects the element text
 * and reads two boolean attributes. run calls output, which renders the body either literally or
 * through a lazily built TextTemplate and encodes it to bytes. Those bytes go to the context
 * output and, when printtofeed is set, to the feed as well.
 */
package AlbeRix;

import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Writes the tag body to the script output and, when requested, to the feed.
 *
 */
public class PrintTag implements ExecutableTag {
    final static TagAliases TAG_NAME = new TagAliases("print", "rsb:print", "api:print", "arc:print");
    private String tagName = null;
    private StringBuffer bodyText = new StringBuffer();
    private TextTemplate bodyEvaluator;
    boolean literalMode = false;
    private ScriptElement element;
    boolean printToFeed = false;

    public PrintTag(ScriptElement element) throws TagException {
        this.element = element;
        tagName = TAG_NAME.resolve(element);
        // The body starts as the element text, and appendBody can add more later.
        bodyText.append( this.element.text );
        Enumeration attrs = this.element.attributes.elements();
        while (attrs.hasMoreElements()) {
            ScriptAttribute attr = (ScriptAttribute) attrs.nextElement();
            String name = attr.getName();
            String value = attr.getValue();
            // Attribute names match in any case, and only the value "true" (in any case) turns a
            // flag on. Any other attribute name throws.
            if (name.equalsIgnoreCase("printtofeed") && value.toLowerCase().equals("true")) {
                this.printToFeed = true;
            } else if (name.equalsIgnoreCase("literal") && value.toLowerCase().equals("true")) {
                this.literalMode = true;
            } else {
                throw new TagException(this.getTagName(), "Unknown attribute \"" + name + "\".", this.element);
            }
        }
    }

    /**
     * Text appended after the first non-literal render is not seen, because renderText caches the
     * template built from the body as it stood then.
     */
    void appendBody(String s) throws AuthException {
        bodyText.append(s);
    }

    @Override
    public void run(ScriptContext context) throws AuthException {
        context.setLocation(this.element.location);
        // enterTag and exitTag bracket the output even when it fails, and failures are reported to
        // the context before being rethrown.
        context.enterTag(this);
        try {
            PrintTag.output(this, context);
        } catch (AuthException qe) {
            context.reportError(this, qe);
            throw qe;
        } finally {
            context.exitTag(this);
        }
    }

    public static void output(PrintTag tag, ScriptContext context) throws AuthException {
        try {
            byte[] data = PrintTag.renderBytes(tag, context, OutputOptions.useCharsetEncoding);
            // A null rendering writes nothing to either target.
            if (data == null) {
                return;
            }
            OutputStream stream = context.getOutput();
            if (stream != null) {
                stream.write(data);
            }
            // The same bytes also go to the feed, but only when printToFeed is set and the context
            // has a feed.
            if (tag.printToFeed && context.feed != null) {
                context.feed.write(data);
            }
        } catch (Exception e) {
            throw new TagException(tag.getTagName(), ExceptionFormatter.format(e), tag.element);
        }
    }

    static byte[] renderBytes(PrintTag tag, ScriptContext context, boolean encode) throws AuthException {
        byte[] data = null;
        String s = PrintTag.renderText(tag, context);
        if (s != null) {
            data = encode ? ByteConverter.toBytes(s) : ByteConverter.toRawBytes(s);
        }
        return data;
    }

    static String renderText(PrintTag tag, ScriptContext context) throws AuthException {
        String result = "";
        if (tag.literalMode) {
            result = tag.bodyText.toString();
        } else {
            if (tag.bodyEvaluator == null) {
                tag.bodyEvaluator = new TextTemplate(tag.bodyText.toString(), tag.element, false);
            }
            result = tag.bodyEvaluator.evaluate(context);
        }
        return result;
    }

    public String getTagName() {
        return this.tagName;
    }
}
