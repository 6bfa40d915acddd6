package AlbeRix;

/**
 * Adds nothing to ItemDefinition; it only marks the definition as an alias.
 */
class ItemAlias extends ItemDefinition
{
}
