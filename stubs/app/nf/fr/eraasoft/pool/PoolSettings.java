/*
 * Stand-in for the object-pool library (see ObjectPool): a pool's settings and the pool itself. The pool keeps at most
 * max idle objects, made min at a time when it opens; removePoolSetting closes it and destroys what it keeps.
 */
package nf.fr.eraasoft.pool;

import java.util.ArrayDeque;

import nf.fr.eraasoft.pool.impl.PoolControler;

public class PoolSettings<T> {
	private final PoolableObjectBase<T> factory;
	private final ArrayDeque<T> idle = new ArrayDeque<T>();
	private int min = 1, max = 10;
	private boolean debug;

	public PoolSettings(PoolableObjectBase<T> factory) {
		this.factory = factory;
	}

	public PoolSettings<T> min(int min) {
		this.min = min;
		return this;
	}

	public PoolSettings<T> max(int max) {
		this.max = max;
		return this;
	}

	public PoolSettings<T> debug(boolean debug) {
		this.debug = debug;
		return this;
	}

	public ObjectPool<T> pool() {
		synchronized (idle) {
			try {
				while (idle.size() < min) {
					idle.add(factory.make());
				}
			} catch (PoolException e) {
				if (debug) e.printStackTrace();
			}
		}
		return new ObjectPool<T>() {
			@Override
			public void returnObj(T t) {
				synchronized (idle) {
					if (idle.size() < max) idle.add(t);
					else factory.destroy(t);
				}
			}

			@Override
			public String toString() {
				return "pool idle=" + idle.size() + " max=" + max;
			}
		};
	}

	public static void removePoolSetting(PoolSettings<?> settings) {
		PoolControler.removePoolSettings(settings);
		settings.clear();
	}

	private void clear() {
		synchronized (idle) {
			while (!idle.isEmpty()) factory.destroy(idle.poll());
		}
	}
}
