// Stand-in for libbox, sing-box's Android library (see README): the folders the core works in.
package io.nekohasekai.libbox;

public class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean fixAndroidStack;
}
