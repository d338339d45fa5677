package com.mivenex.Cmd;

/**
 * Sets a status of the current device ("mode", e.g. arming 1 or 0); the reply rows
 * update the device nodes, as ActionDeviceStatus.
 */
public class ActionDeviceSetStatus extends ActionDeviceStatus {
}
