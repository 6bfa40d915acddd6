package AlbeRix;

/** Marker for keys of connection options (see ConnectionConfig.get). */
public interface SessionKey
{
}
