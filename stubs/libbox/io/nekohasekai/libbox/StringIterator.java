// Stand-in for libbox, sing-box's Android library (see README): a list of strings.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    int len();

    String next();
}
