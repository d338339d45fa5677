package com.mivenex.Cmd;

/**
 * A remote start or stop of the current device ("mode" 1 start, 0 stop); the reply rows
 * update the device nodes, as ActionDeviceStatus.
 */
public class ActionDeviceStart extends ActionDeviceStatus {
}
