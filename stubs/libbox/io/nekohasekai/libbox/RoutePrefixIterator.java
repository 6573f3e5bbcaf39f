// Stand-in for libbox, sing-box's Android library (see README): a list of address prefixes.
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
