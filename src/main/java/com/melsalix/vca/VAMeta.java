package com.melsalix.vca;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Parses a little-endian frame header of 24 bytes followed by ckcount chunks, each with an 8-byte
 * header and a type-specific body.
 */
public class VAMeta {
	public interface ChkBody { }
	
	public class ChkHeader { // chunk header
		int size;
		int type;
		int priv;
	};

	public class ChkBodyOBJ implements ChkBody { // OBJ
		int id;				// oid
		int nEvents;		// num of event index
		int oClass;			// classification
		int hValid; 		// hdata valid flag
		int area;			// area
		int tFrames;		// tframes
		int isStatic;		// static object check flag
		int reserved1;
		int reserved2;
		int reserved3;
		int fn_srdet;		// detected frame no.
		int rectX;			// X
		int rectY;			// Y
		int rectW;			// W
		int rectH;			// H
		int hdata;	// read only when hValid == 1
	};
	
	
	public class ChkBodyCNT implements ChkBody { // CNT
		int id;
		int reserved;		// reserved
		int value;
	};

	final int IVCA_META_CKTYPE_JNK = 0;
	final int IVCA_META_CKTYPE_OBJ = 1;
	final int IVCA_META_CKTYPE_CNT = 2;
	final int IVCA_META_CKTYPE_FGM = 3;
	final int IVCA_META_CKTYPE_SHM = 4;
	final int IVCA_META_CKTYPE_DBG = 5;

	int signature;
	int framenum;
	int size;
	int chid;
	int track_ref;
	int ckcount;
	int framerate;
	int n_width;
	int n_height;
	int p_width;
	int p_height;

	
	ChkHeader chh[];
	ChkBody chb[];
	
	
	public VAMeta(byte [] data) {
		ByteBuffer bf = ByteBuffer.wrap(data);
		bf.order(ByteOrder.LITTLE_ENDIAN);
		
		signature = bf.getInt();
		framenum = bf.getInt();
		size = bf.getInt();
		chid = bf.get();
		track_ref = bf.get();
		// Read as an unsigned byte, so counts up to 255 are kept.
		ckcount = bf.get() & 0xFF;
		framerate = bf.get();
		n_width = bf.getShort();
		n_height = bf.getShort();
		p_width = bf.getShort();
		p_height = bf.getShort();
		
		// Each slot in chb stays null for chunk types that have no parsed body (JNK, FGM, SHM, DBG
		// and unknown types).
		chh = new VAMeta.ChkHeader[ckcount];
		chb = new VAMeta.ChkBody[ckcount];
		
		for(int i=0 ;i < ckcount; i++ ) {
			chh[i] = new VAMeta.ChkHeader();
			
			// The chunk size is used to skip the body of chunks whose type has no parsed body.
			chh[i].size = bf.getInt();
			chh[i].type = bf.getShort();
			chh[i].priv = bf.getShort();
			
			
			// Types without a parsed body consume no body bytes here; they are skipped after the
			// switch by their stored size.
			switch(chh[i].type) {
				case IVCA_META_CKTYPE_JNK:
					
				break;
				case IVCA_META_CKTYPE_OBJ:
					chb[i] = new VAMeta.ChkBodyOBJ();
					((VAMeta.ChkBodyOBJ)chb[i]).id = bf.getInt();
					((VAMeta.ChkBodyOBJ)chb[i]).nEvents = bf.getShort();
					((VAMeta.ChkBodyOBJ)chb[i]).oClass = bf.get();
					((VAMeta.ChkBodyOBJ)chb[i]).hValid = bf.get();
					((VAMeta.ChkBodyOBJ)chb[i]).area = bf.getInt();
					((VAMeta.ChkBodyOBJ)chb[i]).tFrames = bf.getInt();
					((VAMeta.ChkBodyOBJ)chb[i]).isStatic = bf.get();
					((VAMeta.ChkBodyOBJ)chb[i]).reserved1 = bf.get();
					((VAMeta.ChkBodyOBJ)chb[i]).reserved2 = bf.get();
					((VAMeta.ChkBodyOBJ)chb[i]).reserved3 = bf.get();
					((VAMeta.ChkBodyOBJ)chb[i]).fn_srdet = bf.getInt();
					((VAMeta.ChkBodyOBJ)chb[i]).rectX = bf.getShort();
					((VAMeta.ChkBodyOBJ)chb[i]).rectY = bf.getShort();
					((VAMeta.ChkBodyOBJ)chb[i]).rectW = bf.getShort();
					((VAMeta.ChkBodyOBJ)chb[i]).rectH = bf.getShort();
					// The OBJ body is 32 bytes, plus 2 more only when hValid is exactly 1.
					if(((VAMeta.ChkBodyOBJ)chb[i]).hValid == 1)
						((VAMeta.ChkBodyOBJ)chb[i]).hdata = bf.getShort();
				
				break;
				// The CNT body is always 8 bytes: a 2-byte id, 2 reserved bytes and a 4-byte
				// value.
				case IVCA_META_CKTYPE_CNT:
					chb[i] = new VAMeta.ChkBodyCNT();
					((VAMeta.ChkBodyCNT)chb[i]).id = bf.getShort();
					((VAMeta.ChkBodyCNT)chb[i]).reserved = bf.getShort();
					((VAMeta.ChkBodyCNT)chb[i]).value = bf.getInt();
					
				break;
				case IVCA_META_CKTYPE_FGM:
					
				break;
				case IVCA_META_CKTYPE_SHM:
					
				break;
				case IVCA_META_CKTYPE_DBG:
					
				break;
			
			}
			if(chb[i] == null)
				bf.position(bf.position() + chh[i].size);
			
			
			
			
			
		}
	}

	@Override
	public String toString() {
		// The chunk classes have no toString of their own, so the arrays print default object
		// identities.
		return "VAMeta [signature=" + signature + ", framenum=" + framenum + ", size=" + size + ", chid=" + chid
				+ ", track_ref=" + track_ref + ", ckcount=" + ckcount + ", framerate=" + framerate + ", n_width="
				+ n_width + ", n_height=" + n_height + ", p_width=" + p_width + ", p_height=" + p_height + ", chh="
				+ Arrays.toString(chh) + ", chb=" + Arrays.toString(chb) + "]";
	}
	
	
}
