/*
 * Paces decoded frames against the wall clock by returning how long to wait before each one, using
 * two schemes that share lastFrameTimeStamp. getSyncTime compares each frame's timestamp gap with
 * the clock time since the previous frame was due. getDelayTime keeps a fixed frame-to-clock
 * offset for forward 1x play and otherwise uses the speed-scaled gap between frames. An optional
 * SyncSource supplies direction and speed, defaulting to forward 1x when absent.
 */
package com.melsalix.stream;

import com.melsalix.util.icodecHeader.ITXCodecHeader;

public class SyncManager {
	private static SyncManager instance=null;
	private SyncSource mSyncSource;
	private long sysLastTime =-1;
	private long lastFrameTimeStamp;
		
	private boolean ignoreFlag = false;
	private boolean outputQueueclearFlag=false;
	private boolean inputQueueclearFlag =false;
	private long standardTimegap = 0;
	private long systemtime = 0;
	private long lastSystemtime = 0;
	private boolean isFirstFrame = true;
	int margin = 15;
	public int skiprate = 1;
	private boolean isSyncFirst = true;
	
	/**
	 * Creates the shared instance on the first call, with no SyncSource until setSyncSource is
	 * called.
	 */
	public static SyncManager getSyncManager(){
		if(instance==null){
			instance= new SyncManager();
		}
		return instance;
	}
	
	public SyncManager(SyncSource syncsource){
		this.mSyncSource = syncsource;
	}
	
	public SyncManager(){
		this(null);
	}

	public long getSyncTime(ITXCodecHeader header){
		// Frame time in ms is seconds*1000 plus the unsigned sub-second byte in 5 ms steps: 100 s
		// with subSec 40 gives 100200.
		long frmTimeStamp = header.getTimeStamp()*1000L;
		long subSec = (long)(0x00ff & header.getSubSec());
		frmTimeStamp += subSec*5;
		
		return getSyncTime(frmTimeStamp);
	}
	
	/**
	 * Returns the ms to wait, never negative. The first call only records the frame time and the
	 * clock, and returns 0.
	 */
	public long getSyncTime(long frmTimeStamp){
		
		long delay = 0;
		long nCurrentTime = System.currentTimeMillis();
		
		if(this.isSyncFirst){
			//frame sync 손실 시 첫 프레임 다시 시작
			this.isSyncFirst = false;
		}else{	
			long pts = frmTimeStamp - lastFrameTimeStamp;

			boolean bFF = true; //default : Foward
			int speed = 1; //default : 배속 
			if(this.mSyncSource!=null){
				bFF = mSyncSource.isForward();
				speed = mSyncSource.getSpeed();
			}
			
			long sysTimeGap = nCurrentTime - sysLastTime;
			if(!bFF){
				pts = -pts;
			}
			
			if(pts > 1500){
				pts = 1000;
			}
			
			if((speed>0)&&(speed!=1)){
				pts /= speed;
			}
			
			// Example: frames 40 ms apart with 10 ms passed since the last frame was due give a 30
			// ms wait; at speed 2 the 40 becomes 20, giving 10. A negative gap yields 0.
			if(sysTimeGap > pts){
				delay = 0;
			}else{
				delay = pts - sysTimeGap;
			}
			
		}
		// The reference clock is moved forward to the time this frame is due, so the next call
		// measures the clock gap from the same point as the timestamp gap.
		lastFrameTimeStamp = frmTimeStamp;
		sysLastTime = nCurrentTime + delay;
		
		if(delay<=0){
			return 0;
		}else
			return delay;
		
	}
	
	public boolean getisFirstFrame(){
		return isFirstFrame;
	}
	
	public void setIsFirstFrame(boolean isfirst){
		isFirstFrame = isfirst;
	}
	public int getDelayTime(ITXCodecHeader header,int threadPriority, boolean live){
		
		int delay =1000;
		
		// Maps the header's frame-rate code to a frame interval in ms, from code 1 at 1000 to code
		// 32 at 33. Code 0 also forces live pacing, and unknown codes keep 33.
		int bitrate = 33;
			// 코덱 헤더에서 fps값 읽어서 계산
			//default
		if(header.getFrameRate() == 0){bitrate = 33; live=true;}
		else if(header.getFrameRate() == 1){bitrate = 1000;}
		else if(header.getFrameRate() == 2){bitrate = 500;}
		else if(header.getFrameRate() == 4){bitrate = 333;}
		else if(header.getFrameRate() == 8){bitrate = 142;}
		else if(header.getFrameRate() == 16){bitrate = 66;}
		else if(header.getFrameRate() == 32){bitrate = 33;}
		
		long frmTimeStamp = header.getTimeStamp()*1000L;
		long subSec = (long)(0x00ff & header.getSubSec());
		frmTimeStamp += subSec*5;
		
		boolean bFF = true; //default : Foward
		
		int speed = 1; //default : 배속 
		if(this.mSyncSource!=null){
			bFF = mSyncSource.isForward();
			speed = mSyncSource.getSpeed();
		}
		
		if(bFF && speed==1){
			// The first forward 1x frame fixes standardTimegap as frame time minus clock, and
			// waits one frame interval.
			if(isFirstFrame){
				systemtime = System.currentTimeMillis();
				standardTimegap = frmTimeStamp - systemtime;
				delay = bitrate;
				isFirstFrame = false;
				return delay;
			}else{	
				systemtime = System.currentTimeMillis();
				// Within margin (15 ms) of that offset, the wait is skiprate*33 ms; outside it,
				// the drift is added. For example, an offset of 5040 against 5000 with skiprate 1
				// gives 40+33 = 73 ms.
				if((standardTimegap-margin<frmTimeStamp - systemtime) && (frmTimeStamp - systemtime<standardTimegap+margin)){					
					delay = skiprate*33;
				}else{
					delay = (int) (frmTimeStamp - systemtime
							- standardTimegap + skiprate*33);
				}
			}
			
			// Live streams instead wait the raw timestamp gap since the previous frame.
			if(live==true){
				delay = (int)(frmTimeStamp - lastFrameTimeStamp);
			}
			lastFrameTimeStamp = frmTimeStamp;
			
			// A non-positive wait becomes 1 ms, except on a minimum-priority thread.
			if((threadPriority != Thread.MIN_PRIORITY) && (delay<=0)){
				delay = 1;
			}
			
		}else{
			if(isFirstFrame){
				lastFrameTimeStamp = frmTimeStamp;		
				isFirstFrame = false;
				return delay;
			}else{				
				long frameGap;
				// The gap is measured in the play direction, so backward frames with falling
				// timestamps still give a positive gap. For example, frames 66 ms apart at speed 2
				// wait 33 ms; speed 0 leaves the gap at 0.
				if(bFF){					
					frameGap = frmTimeStamp - lastFrameTimeStamp;
				}else{
					frameGap = lastFrameTimeStamp - frmTimeStamp;
				}
				int scaledGap = 0;
				if(speed!=0)
					scaledGap = (int)(frameGap / speed);
				lastFrameTimeStamp = frmTimeStamp;
				
				// gaps above 2000 ms keep the default delay
				if((threadPriority != Thread.MIN_PRIORITY) && (scaledGap<=0)){
					delay = 1;
				}else if(scaledGap<=2000){
					delay = scaledGap;
				}
			}
		}
		
		return delay;
	}
	
	public long getSysLastTime() {
        return sysLastTime;
    }

    public void setSysLastTime(long sysLastTime) {
        this.sysLastTime = sysLastTime;
    }

    public long getLastFrameTimeStamp() {
        return lastFrameTimeStamp;
    }

    public void setLastFrameTimeStamp(long lastFrameTimeStamp) {
        this.lastFrameTimeStamp = lastFrameTimeStamp;
    }

	public synchronized void setIgnoreFlag(boolean flag){
		this.ignoreFlag = flag;
	}
	
	/**
	 * Shifts the stored frame time, which moves the base that both delay methods measure the next
	 * gap from.
	 */
	public void compensateFrameTime(long nMillisec){
		this.lastFrameTimeStamp += nMillisec;
	}
	
	public void setSyncSource(SyncSource syncSource){
		this.mSyncSource = syncSource;
	}
	
	public interface SyncSource{
		public boolean isForward();
		public int getSpeed();
	}

	public boolean getOutputQueueclearFlag() {
		return outputQueueclearFlag;
	}

	public void setOutputQueueclearFlag(boolean outputQueueflag) {
		outputQueueclearFlag = outputQueueflag;
	}
	

	public boolean getInputQueueclearFlag() {
		return inputQueueclearFlag;
	}

	public void setInputQueueclearFlag(boolean inputQueueflag) {
		this.inputQueueclearFlag = inputQueueflag;
	}
}
