/*
 * Declares an empty package-private class with no members or behavior.
 */
package calvara.purity.framework;

class AnalysisStructureClosure
{
}
