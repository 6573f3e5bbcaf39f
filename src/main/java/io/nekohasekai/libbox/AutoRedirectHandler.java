/*
 * Callbacks that take leveled log messages and return three integer file descriptors, each of
 * which may throw.
 */
package io.nekohasekai.libbox;

public interface AutoRedirectHandler {
    void writeLog(int level, String message);
    
    int judgeFlowFileDescriptor() throws Exception;
    
    int redirectListenerFileDescriptor() throws Exception;
    
    int routeAddressSetFileDescriptor() throws Exception;
}
