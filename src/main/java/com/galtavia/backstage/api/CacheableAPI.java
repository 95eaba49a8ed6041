/*
 * Cache hooks that BackgroundHttpRequest calls around fire: check and restore before fetching,
 * store after a 200.
 */
package com.galtavia.backstage.api;

import java.io.IOException;

public interface CacheableAPI {
	boolean isCached();
	boolean restoreFromCache();
	void storeToCache() throws IOException;
}
