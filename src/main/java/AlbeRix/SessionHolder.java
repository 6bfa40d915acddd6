package AlbeRix;

public class SessionHolder
{
}
