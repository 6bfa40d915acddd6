/*
 * Declares a package-private subclass of HelperBase that adds no members of its own.
 */
package AlbeRix;

class SalesforceDefaultHelper extends HelperBase {
}
