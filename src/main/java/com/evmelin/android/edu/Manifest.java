/*
 * Defines two custom permission-name strings, both push related, as constants reachable through
 * the nested permission class.
 */
package com.evmelin.android.edu;

public final class Manifest {
  public static final class permission {
    public static final String tjsnkxx="baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.evmelin.android.edu.tjsnkxx";
    public static final String MIPUSH_RECEIVE="com.evmelin.android.edu.tjsnkxx.permission.MIPUSH_RECEIVE";
  }
}
