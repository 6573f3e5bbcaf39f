// Stand-in for libbox, sing-box's Android library (see README): an empty type.
package io.nekohasekai.libbox;

public interface ShellSession {
}
