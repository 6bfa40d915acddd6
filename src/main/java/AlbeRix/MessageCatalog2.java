package AlbeRix;

/** A log category of the driver's trace log. */
public class MessageCatalog2
{
    public static final MessageCatalog2 LOG_CATEGORY = new MessageCatalog2("Function");

    private final String name;

    public MessageCatalog2(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
