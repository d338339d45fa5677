package com.mivenex.Cmd;

/**
 * The installer status list of the other roles; the reply reaches the pages and the node's cache.
 */
public class ActionDeviceListInst extends ActionCmd {
}
