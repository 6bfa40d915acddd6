/*
 * Adds no members of its own; it only extends ClientConfig.
 */
package AlbeRix;

public interface LoginOptions extends ClientConfig
{	
}
