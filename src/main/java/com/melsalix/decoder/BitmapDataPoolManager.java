package com.melsalix.decoder;

import java.util.ArrayList;
import java.util.List;

import nf.fr.eraasoft.pool.ObjectPool;
import nf.fr.eraasoft.pool.PoolException;
import nf.fr.eraasoft.pool.PoolSettings;
import nf.fr.eraasoft.pool.PoolableObjectBase;
import nf.fr.eraasoft.pool.impl.PoolControler;

/**
 * Keeps one bitmap data pool per slot id.
 */
public class BitmapDataPoolManager{
	static final int DEFAULT_CAPACITY = 16;
	private static BitmapDataPoolManager self;
	/**
	 * Ids must be in 0..15. The list is pre-filled with nulls in the constructor so set(id) works,
	 * and any other id throws IndexOutOfBoundsException.
	 */
	private List<BitmapDataPool> bitmapDataPools = new ArrayList<BitmapDataPool>(DEFAULT_CAPACITY);
	
	/**
	 * Gets the single instance of BitmapDataPoolManager.
	 *
	 * @return single instance of BitmapDataPoolManager
	 */
	public static BitmapDataPoolManager getInstance(){
		if(self == null){
			self = new BitmapDataPoolManager();
		}
		return self;
	}
	
	/**
	 * Instantiates a new bitmap data pool manager.
	 */
	private BitmapDataPoolManager(){
		for(int i=0; i<DEFAULT_CAPACITY; i++){
			bitmapDataPools.add(null);
		}
	}
	
	/**
	 * Inits the pool.
	 *
	 * @param id the id
	 * @param width the width
	 * @param height the height
	 * @param bpp the bpp
	 * @return the bitmap data pool
	 */
	private BitmapDataPool initBitmapDataPool(int id, int width, int height, int bpp){
		// The old pool's settings are removed before the replacement is stored in the same slot.
		destroyBitmapDataPool(id);
		BitmapDataPool pool = new BitmapDataPool(width, height, bpp);
		bitmapDataPools.set(id, pool);
		return pool;
	}
	
	/**
	 * Gets the bitmap data pool.
	 *
	 * @param id the id
	 * @param width the width
	 * @param height the height
	 * @param bpp the bpp
	 * @return the bitmap data pool
	 */
	public BitmapDataPool getBitmapDataPool(int id, int width, int height, int bpp){
		// A pool is reused only when width, height and bpp all match. Any difference replaces the
		// pool in this slot.
		BitmapDataPool pool = bitmapDataPools.get(id);
		if(pool == null){
			return initBitmapDataPool(id, width, height, bpp);
		}
		else if(pool.width != width 
				|| pool.height != height
				|| pool.bpp != bpp){
			return initBitmapDataPool(id, width, height, bpp);
		}
		return pool;
	}
	
	/**
	 * Gets the bitmap data pool.
	 *
	 * @param id the id
	 * @return the bitmap data pool
	 */
	public BitmapDataPool getBitmapDataPool(int id){
		// Returns null if this slot was never initialised or has been destroyed.
		return bitmapDataPools.get(id);
	}
	
	/**
	 * Destroy pool.
	 *
	 * @param id the id
	 */
	private void destroyBitmapDataPool(int id){
		BitmapDataPool pool = bitmapDataPools.get(id);
		if(pool != null){
			PoolSettings.removePoolSetting(pool.poolSetting);
			bitmapDataPools.set(id, null);
		}
	}
	
	/**
	 * The Class BitmapDataPool.
	 */
	public class BitmapDataPool
	{
		private PoolSettings<BitmapData> poolSetting;
		private ObjectPool<BitmapData> bitmapPool;
		private int width;
		private int height;
		private int bpp;
		
		/**
		 * Instantiates a new bitmap data pool.
		 * @param width the width
		 * @param height the height
		 * @param bpp the bpp
		 */
		public BitmapDataPool(int width, int height, int bpp){
			this.width = width;
			this.height = height;
			this.bpp = bpp;
			
			poolSetting = new PoolSettings<BitmapData>(new PoolableObjectBase<BitmapData>() {
			
				@Override
				public BitmapData make() throws PoolException {
					// Captures the constructor arguments, so the setters below do not change the
					// size of objects made later.
					return new BitmapData(width, height, bpp);
				}

				@Override
				public void destroy(BitmapData t) {
					super.destroy(t);
				}

				// Nothing is reset on borrow, so a BitmapData keeps its flags and header from the
				// previous use.
				@Override
				public void activate(BitmapData t) throws PoolException {
				}
			});
			// The pool holds at least 2 and at most 6 BitmapData objects of one size.
			poolSetting.min(2).max(6);
			bitmapPool = poolSetting.pool();
			
			poolSetting.debug(true);
			// Registered here; destroyBitmapDataPool undoes this through
			// PoolSettings.removePoolSetting.
			PoolControler.addPoolSettings(poolSetting);
		}
		/**
		 * Pool.
		 *
		 * @return the object pool
		 */
		public ObjectPool<BitmapData> pool(){
			return bitmapPool;
		}
		
		/**
		 * Gets the width.
		 *
		 * @return the width
		 */
		public int getWidth() {
			return width;
		}
		
		/**
		 * Sets the width.
		 *
		 * @param width the new width
		 */
		public void setWidth(int width) {
			this.width = width;
		}
		
		/**
		 * Gets the height.
		 *
		 * @return the height
		 */
		public int getHeight() {
			return height;
		}
		
		/**
		 * Sets the height.
		 *
		 * @param height the new height
		 */
		public void setHeight(int height) {
			this.height = height;
		}
		
		/**
		 * Gets the bpp.
		 *
		 * @return the bpp
		 */
		public int getBpp() {
			return bpp;
		}
		
		/**
		 * Sets the bpp.
		 *
		 * @param bpp the new bpp
		 */
		public void setBpp(int bpp) {
			this.bpp = bpp;
		}
	}
}
