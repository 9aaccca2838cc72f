package com.mivorio.dev627090.app652671;

/**
 * Types a field the screens declare and clear when the cache service disconnects. Nothing is
 * ever assigned to it and none of its members are used, so it has none.
 */
public class CacheRefreshTask {
}
