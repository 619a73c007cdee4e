/* Stand-in for the object-pool library (see ObjectPool): the exception a factory may throw. */
package nf.fr.eraasoft.pool;

public class PoolException extends Exception {
	public PoolException(String message) {
		super(message);
	}
}
