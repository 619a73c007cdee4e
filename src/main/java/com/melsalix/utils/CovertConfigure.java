/*
 * Computes a per-channel covert flag for the logged-in user; the static type selects the scenario.
 * Depending on the scenario, the flag comes from the per-channel character strings, from
 * ITX.infoCovertCh and from ITX.loginGroup. Some branches also write 1 back into ITX.infoCovertCh.
 */
package com.melsalix.utils;

import com.dorvero.bigbrother.common.ITX;

public class CovertConfigure{
   
  public static final int IPX_COVERT_SCENARIO = 0;               
  public static final int SCENARIO_CAMAUTH_AND_COVERT = 1;     
  public static final int SCENARIO_ONLY_COVERT = 2;   
  public static final int IGNORE_COVERT = 3;   
  /**
   * Selects the branch getCovert takes; a value outside 0–3 matches no branch and yields false.
   */
  public static int type = IPX_COVERT_SCENARIO;
  public static String info_cam_for_IPX = "";
  public static String info_cam_for_SNF = "";
  public static String disp = "0";
  
  /**
   * ch_index must be valid for ITX.infoCovertCh; the second scenario also reads info_cam_for_SNF
   * without a length check.
   */
  public static boolean getCovert(int ch_index){
    boolean bool = false;
    if(type==IPX_COVERT_SCENARIO){
      if(info_cam_for_IPX.length()> ch_index  && (info_cam_for_IPX.charAt(ch_index) == '1')){  
        ITX.infoCovertCh[ch_index] = 1;
        bool = true;  
      }else{
        // 3-bit mask: admin, manager, user
        String strCovert = Integer.toBinaryString(ITX.infoCovertCh[ch_index]);
        while(strCovert.length()<3)  strCovert =  "0"+strCovert;
        // Only this branch upper-cases the group, and here "2" also counts as admin; the third
        // scenario compares "ADMIN" case-sensitively.
        if(( ITX.loginGroup.toUpperCase().equals("ADMIN") || ITX.loginGroup.toUpperCase().equals("2")) && strCovert.charAt(0) == '1'){
          bool =  true;  
        }else if((ITX.loginGroup.toUpperCase().equals("MANAGER")) && strCovert.charAt(1) == '1'){
          bool =  true;    
        }else if(ITX.loginGroup.toUpperCase().equals("USER") && strCovert.charAt(2) == '1'){
          bool =  true;    
        }   
      }
    }else if(type == SCENARIO_CAMAUTH_AND_COVERT ){
      if(ITX.infoCovertCh[ch_index] == 0){ 
        bool = false;
      }else{ 
        if(info_cam_for_SNF.charAt(ch_index)=='1' ){
          ITX.infoCovertCh[ch_index] = 1;  
          bool = false; 
        }else{
          bool = true;   
        }
      }
    }else if(type == SCENARIO_ONLY_COVERT){
      if(ITX.infoCovertCh[ch_index]==1){
        if(ITX.loginGroup.equals("ADMIN")){
          bool = false;
        }else{
          bool = true;  
        }
      }else{
        bool = false;  
      }
    }else if(type==IGNORE_COVERT){
      bool = false; 
    }
    return bool;
  }
}
