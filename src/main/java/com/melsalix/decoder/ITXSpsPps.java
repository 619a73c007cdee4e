/*
 * Supplies fixed H.264 parameter-set byte arrays for a decoder, chosen from the codec type, frame
 * type and resolution code read from an ITXCodecHeader. get_sps_from_icodec picks one of the
 * per-resolution SPS tables, and get_pps_from_icodec picks the second table for the same codec
 * family. Both methods return the shared static arrays themselves, so a caller that writes into a
 * returned array changes it for every later caller. A null result means the header does not apply,
 * and h264_fail marks a resolution code with no table.
 */
package com.melsalix.decoder;

import com.melsalix.util.icodecHeader.ITXCodecHeader;

public class ITXSpsPps
{
	/**
	 * Tables for codec type 2, one per resolution code; the header-byte values in them are used as
	 * given.
	 */
	static byte[] h264_ntsc_cif_anf = {0 ,0 , 0 , 1 , 103 , 66 , -128 , 30 , -12 , 11 , 15 , -120};
	static byte[] h264_ntsc_2cif_anf = {0 , 0, 0 , 1 , 103 , 66 , -128 , 30 , -12 , 5 , -125 , -30 };
	static byte[] h264_ntsc_4cif_anf = {0 , 0, 0 , 1 , 103 , 66 , -128 , 30 , -12 , 5 , -127 , -24 , -128 };
	static byte[] h264_pal_cif_anf = {0 , 0, 0 , 1 , 103 , 66 , -128 , 30 , -12 , 11 , 4 , -94 };
	static byte[] h264_pal_2cif_anf = {0 , 0, 0 , 1 , 103 , 66 , -128 , 30 , -12 , 5 , -127 , 40 , -128 };
	static byte[] h264_pal_4cif_anf = {0 , 0, 0 , 1 , 103 , 66 , -128 , 30 , -12 , 5 , -128 , -110 , 32 };
	static byte[] h264_second_anf = {0, 0, 0, 1, 104, -34, 60, -128 , };

	/**
	 * Same content as the matching tables above except the fifth byte; returned only from the
	 * frame-type-0 branch.
	 */
	static byte[] h264_ntsc_cif_anf_nonidc = {0 ,0 , 0 , 1 , 7 , 66 , -128 , 30 , -12 , 11 , 15 , -120};
	static byte[] h264_ntsc_2cif_anf_nonidc = {0 , 0, 0 , 1 , 7 , 66 , -128 , 30 , -12 , 5 , -125 , -30 };
	static byte[] h264_ntsc_4cif_anf_nonidc = {0 , 0, 0 , 1 , 7 , 66 , -128 , 30 , -12 , 5 , -127 , -24 , -128 };
	static byte[] h264_pal_cif_anf_nonidc = {0 , 0, 0 , 1 , 7 , 66 , -128 , 30 , -12 , 11 , 4 , -94 };
	static byte[] h264_pal_2cif_anf_nonidc = {0 , 0, 0 , 1 , 7 , 66 , -128 , 30 , -12 , 5 , -127 , 40 , -128 };
	static byte[] h264_pal_4cif_anf_nonidc = {0 , 0, 0 , 1 , 7 , 66 , -128 , 30 , -12 , 5 , -128 , -110 , 32 };

	/**
	 * Tables for codec type 1, one per resolution code.
	 */
	static byte[] h264_ntsc_cif_otm = {0 , 0, 0 , 1 , 103 , 66 , 0 , 30 , -102 , 116 , 11 , 15 , -56 };
	static byte[] h264_ntsc_2cif_otm = {0 , 0, 0 , 1 , 103 , 66 , 0 , 30 , -102 , 116 , 5 , -125 , -14 };
	static byte[] h264_ntsc_4cif_otm = {0 , 0, 0 , 1 , 103 , 66 , 0 , 30 , -102 , 116 , 5 , -127 , -20 , -128 };
	static byte[] h264_pal_cif_otm = {0 , 0, 0 , 1 , 103 , 66 , 0 , 30 , -102 , 116 , 11 , 4 , -78 };
	static byte[] h264_pal_2cif_otm = {0 , 0, 0 , 1 , 103 , 66 , 0 , 30 , -102 , 116 , 5 , -127 , 44 , -128 };
	static byte[] h264_pal_4cif_otm = {0 , 0, 0 , 1 , 103 , 66 , 0 , 30 , -102 , 116 , 5 , -128 , -109 , 32 };
	static byte[] h264_second_otm = {0, 0, 0, 1, 104, -50, 50, 40 };

	/**
	 * One-byte result for a known codec with an unknown resolution, so callers can tell it apart
	 * from null.
	 */
	static byte[] h264_fail = {-1};

	/**
	 * Returns null for a null header, for a frame type other than 1, or for a codec type other
	 * than 1 or 2. Otherwise it returns the table for the resolution code, or h264_fail if the
	 * code is not listed. For example, codec 1 with resolution 17 gives h264_pal_cif_otm, and
	 * codec 2 with resolution 148 gives h264_pal_4cif_anf.
	 */
	public static byte[] get_sps_from_icodec(ITXCodecHeader h)
	{
		if(h == null) return null;
		if(h.getFrameType() != 1) return null;


		if(h.getCodecType() == 1){
			// Codes 132 and 148 reuse the tables for codes 4 and 20.
			if(h.getResolution() == 1) return h264_ntsc_cif_otm;
			else if(h.getResolution() == 2) return h264_ntsc_2cif_otm;
			else if(h.getResolution() == 4) return h264_ntsc_4cif_otm;
			else if(h.getResolution() == 132) return h264_ntsc_4cif_otm; // Half
			else if(h.getResolution() == 17) return h264_pal_cif_otm;
			else if(h.getResolution() == 18) return h264_pal_2cif_otm;
			else if(h.getResolution() == 20) return h264_pal_4cif_otm;
			else if(h.getResolution() == 148) return h264_pal_4cif_otm; // Half
			else return h264_fail;
		}else if(h.getCodecType() == 2){
			if(h.getFrameType() == 1){
				if(h.getResolution() == 1) return h264_ntsc_cif_anf;
				else if(h.getResolution() == 2) return h264_ntsc_2cif_anf;
				else if(h.getResolution() == 4) return h264_ntsc_4cif_anf;
				else if(h.getResolution() == 132) return h264_ntsc_4cif_anf; // Half
				else if(h.getResolution() == 17) return h264_pal_cif_anf;
				else if(h.getResolution() == 18) return h264_pal_2cif_anf;
				else if(h.getResolution() == 20) return h264_pal_4cif_anf;
				else if(h.getResolution() == 148) return h264_pal_4cif_anf; // Half
				else return h264_fail;
			}else if(h.getFrameType() == 0){
				if(h.getResolution() == 1) return h264_ntsc_cif_anf_nonidc;
				else if(h.getResolution() == 2) return h264_ntsc_2cif_anf_nonidc;
				else if(h.getResolution() == 4) return h264_ntsc_4cif_anf_nonidc;
				else if(h.getResolution() == 132) return h264_ntsc_4cif_anf_nonidc; // Half
				else if(h.getResolution() == 17) return h264_pal_cif_anf_nonidc;
				else if(h.getResolution() == 18) return h264_pal_2cif_anf_nonidc;
				else if(h.getResolution() == 20) return h264_pal_4cif_anf_nonidc;
				else if(h.getResolution() == 148) return h264_pal_4cif_anf_nonidc; // Half
				else return h264_fail;
			}
		}

		return null;
	}

	/**
	 * Uses the same null and frame-type checks as get_sps_from_icodec, but it ignores the
	 * resolution, since each codec family has only one table.
	 */
	public static byte[] get_pps_from_icodec(ITXCodecHeader h)
	{
		if(h == null) return null;
		if(h.getFrameType() != 1) return null;

		if(h.getCodecType() == 1){
			return h264_second_otm;
		}else if(h.getCodecType() == 2){
			return h264_second_anf;
		}

		return null;
	}
}
