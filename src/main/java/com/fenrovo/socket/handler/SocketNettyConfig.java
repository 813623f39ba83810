/*
 * Two static string-keyed ConcurrentHashMaps, one of Boolean flags and one of objects, shared
 * process-wide.
 */
package com.fenrovo.socket.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SocketNettyConfig {

    public static Map<String,Boolean> send0X76Res=new ConcurrentHashMap<>();
    public static Map<String,Object> chargerUidObject=new ConcurrentHashMap<>();
}
