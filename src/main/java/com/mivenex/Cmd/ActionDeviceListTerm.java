package com.mivenex.Cmd;

/**
 * The terminal status list of role R025; the reply reaches the pages and the node's cache.
 */
public class ActionDeviceListTerm extends ActionCmd {
}
