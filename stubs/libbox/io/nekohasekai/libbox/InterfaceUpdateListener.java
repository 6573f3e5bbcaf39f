// Stand-in for libbox, sing-box's Android library (see README): told of each change of the default interface.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean isExpensive, boolean isConstrained);
}
