package com.mivenex.Cmd;

/**
 * A gearbox command to the current device ("mode" is the gear); the reply rows
 * update the device nodes, as ActionDeviceStatus.
 */
public class ActionDeviceGearbox extends ActionDeviceStatus {
}
