/*
 * A script tag that runs its child tags and routes errors to its catch tags. addChild detaches
 * catch and finally children from the element, so run executes only the remaining children. Any
 * error is then offered to the catch tags in order, and the finally tag runs afterwards.
 */
package AlbeRix;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Runs its children, hands errors to the catch tags and finally runs the finally tag.
 *
 */
public class TryCatchTag implements ContainerTag, ExecutableTag {
    final static TagAliases TAG_NAME = new TagAliases("try", "rsb:try", "api:try", "arc:try");
    private String tagName = null;
    private Vector catchers;
    private ScriptElement element;
    private FinallyTag finallyBlock = null;

    public TryCatchTag(ScriptElement element) throws TagException {
        this.element = element;
        tagName = TAG_NAME.resolve(element);
        catchers = new Vector();
        // Any attribute is rejected, while a null or empty attribute table is allowed.
        if (this.element.attributes != null && this.element.attributes.size() != 0) {
            throw new TagException(this.getTagName(), this.getTagName() + " should not have any attributes.", this.element);
        }
    }

    @Override
    public void run(ScriptContext context) throws AuthException {
        context.setLocation(this.element.location);
        context.enterTag(this);
        try {
            try {
                Enumeration children = element.getChildren().elements();
                while (children.hasMoreElements()) {
                    // Children without a handler are skipped.
                    ExecutableTag tag = (ExecutableTag) ((ScriptElement) children.nextElement()).handler;
                    if (tag != null) {
                        tag.run(context);
                    }
                }

            } catch (AuthException qe) {
                handleError(qe, context);
            } catch (Exception e) {
                // Other exceptions are wrapped as a system error so catch tags always receive a
                // AuthException.
                handleError(new AuthException("system", ExceptionFormatter.format(e)), context);
            } finally {
                // This runs whether the body succeeded, a catch tag handled the error, or
                // handleError rethrew it.
                if (this.finallyBlock != null) {
                    this.finallyBlock.run(context);
                }
            }
        } catch (AuthException qe) {
            context.reportError(this, qe);
            throw qe;
        } finally {
            context.exitTag(this);
        }
    }

    private void handleError(AuthException qe, ScriptContext context) throws AuthException {
        boolean handled = false;
        // Catch tags are tried in the order they were added. Each one receives the error and runs,
        // and the first that reports the error as handled stops the search. With no catch tags, or
        // none that handle it, the original error is rethrown.
        for (int i = 0; i < catchers.size(); i++) {
            CatchTag catcher = (CatchTag) catchers.elementAt(i);
            catcher.setError(qe);
            catcher.run(context);
            if (catcher.isHandled()) {
                handled = true;
                break;
            }
        }
        if (!handled) {
            throw qe;
        }
    }

    @Override
    public void addChild(ScriptElement child) throws TagException {
        // Detaching removes the child from the body loop in run, and other children are left in
        // place.
        if (child.handler instanceof CatchTag) {
            element.detachChild(child);
            catchers.addElement(child.handler);
        } else if (child.handler instanceof FinallyTag) {
            // Only one finally tag is allowed per try.
            if (finallyBlock != null) {
                throw new TagException(TagAliases.qualify(getTagName(), "script"),
                        TagAliases.qualify(getTagName(), "finally")
                                + " can not be repeated within a "
                                + TagAliases.qualify(getTagName(), "script") + " section.",
                        element);
            }
            finallyBlock = (FinallyTag) child.handler;
            element.detachChild(child);
        }
    }

    public String getTagName() {
        return this.tagName;
    }
}
