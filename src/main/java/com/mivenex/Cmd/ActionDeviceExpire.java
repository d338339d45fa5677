package com.mivenex.Cmd;

/**
 * The service expiry query (active_date, expire_date); the reply rows
 * update the device nodes, as ActionDeviceStatus.
 */
public class ActionDeviceExpire extends ActionDeviceStatus {
}
