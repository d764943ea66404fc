package net.sf.meltalor.util;

import com.opensymphony.oscache.base.EntryRefreshPolicy;
import com.opensymphony.oscache.base.NeedsRefreshException;
import com.opensymphony.oscache.general.GeneralCacheAdministrator;

/**
 * OSCache缓存的封装
 *
 */
public class Cache {

	private GeneralCacheAdministrator admin = new GeneralCacheAdministrator();

	/**
	 * 取缓存,不存在或已过期时返回null
	 * @param key
	 * @return
	 */
	public Object getFromCache(String key) {
		try {
			return admin.getFromCache(key);
		} catch (NeedsRefreshException e) {
			// 不取消更新的话,其他读者会一直等待这个key的更新
			admin.cancelUpdate(key);
			return null;
		}
	}

	public void putInCache(String key, Object value) {
		if (value == null) {
			removeEntry(key);
			return;
		}
		admin.putInCache(key, value);
	}

	public void putInCache(String key, Object value, EntryRefreshPolicy policy) {
		if (value == null) {
			removeEntry(key);
			return;
		}
		admin.putInCache(key, value, policy);
	}

	public void putInCache(String key, Object value, String[] groups) {
		if (value == null) {
			removeEntry(key);
			return;
		}
		admin.putInCache(key, value, groups);
	}

	public void flushEntry(String key) {
		admin.flushEntry(key);
	}

	public void flushGroup(String group) {
		admin.flushGroup(group);
	}

	/**
	 * 使所有key中含有pattern的缓存过期
	 */
	public void flushPattern(String pattern) {
		admin.flushPattern(pattern);
	}

	public void removeEntry(String key) {
		admin.removeEntry(key);
	}
}
