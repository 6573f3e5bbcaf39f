/*
 * Handle that refreshes a route address set and closes, where either call may throw.
 */
package io.nekohasekai.libbox;

public interface AutoRedirectSession {
    void updateRouteAddressSet() throws Exception;
    
    void close() throws Exception;
}
