/*
 * Abstract base whose subclasses must supply a string form and an ordering comparison.
 */
package jalratra;

abstract class Enum {
    public abstract String toString();
    public abstract int compareTo(Object obj);
}
