/*
 * Stand-in for the object-pool library in the version the app was built with (the served 1.1.2 lacks
 * PoolSettings.removePoolSetting): the members BitmapDataPoolManager and ITXVideoViewDrawer call.
 */
package nf.fr.eraasoft.pool;

public interface ObjectPool<T> {
	void returnObj(T t);
}
