package com.mivenex.Cmd;

/**
 * Fetches the BLE key of the current device (authkey, srvauth) from the server; the reply rows
 * update the device nodes, as ActionDeviceStatus.
 */
public class ActionDeviceBtKey extends ActionDeviceStatus {
}
