/* Stand-in for the object-pool library (see ObjectPool): makes, activates and destroys pooled objects. */
package nf.fr.eraasoft.pool;

public abstract class PoolableObjectBase<T> {
	public abstract T make() throws PoolException;

	public abstract void activate(T t) throws PoolException;

	public void destroy(T t) {
	}
}
