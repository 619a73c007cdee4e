/* Stand-in for the object-pool library (see ObjectPool): the register of open pools. */
package nf.fr.eraasoft.pool.impl;

import java.util.HashSet;
import java.util.Set;

import nf.fr.eraasoft.pool.PoolSettings;

public class PoolControler {
	private static final Set<PoolSettings<?>> pools = new HashSet<PoolSettings<?>>();

	public static synchronized void addPoolSettings(PoolSettings<?> settings) {
		pools.add(settings);
	}

	public static synchronized void removePoolSettings(PoolSettings<?> settings) {
		pools.remove(settings);
	}
}
