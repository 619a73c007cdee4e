/*
 * Static wrappers that log info, error and debug messages through android.util.Log under one fixed
 * tag.
 */
package com.melsalix.utils;

import android.util.Log;

public class MyDebug {
  static String tag = "MyDebug";
  public static void i(String msg){
    Log.i(tag, msg);
  }
  public static void e(String msg){
    Log.e(tag, msg);
  }
  public static void d(String msg){
    Log.d(tag, msg);
  }
}
