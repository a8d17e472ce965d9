/*
 * Message codes: OnlineService's handler dispatches on 0, 4 and 5 and replies with 2 or 3.
 */
package com.velbetra.agent.forms.OnSyncService;

public class Messaging {

    public static final int EXEC_ONLINE_CMD = 0;
    public static final int MSG_COMMAND_COMPLETED = 2;
    public static final int MSG_COMMAND_ERROR = 3;
    public static final int CANCEL_ONLINE_CMD = 4;
    public static final int CANCEL_ONLINE_CMD_GROUP = 5;
}
