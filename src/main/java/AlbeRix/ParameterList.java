package AlbeRix;

public class ParameterList
{
}
