package com.renromex.buyuangstudio;

/**
 * The screen's binding to the cache service; the screen only ever clears it.
 */
final class CacheBinding {
}
