package AlbeRix;

/**
 * A script tag that takes the elements nested in it while the script is built.
 */
public interface ContainerTag
{
    /**
     * Called for each nested element while the script is built; may reject it with TagException.
     */
    void addChild(ScriptElement child) throws TagException;
}
