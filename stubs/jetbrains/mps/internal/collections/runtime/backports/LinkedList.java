// Stand-in for the collections runtime's LinkedList (the maker's language runtime is not published).
package jetbrains.mps.internal.collections.runtime.backports;

public class LinkedList<T> extends java.util.LinkedList<T> {
}
