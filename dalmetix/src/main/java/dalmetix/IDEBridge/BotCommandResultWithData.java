/*
 * Immutable pair of a BotCommandResult and an integer code; IDEBridgeDisk returns that code to its
 * callers when a command does not end ok.
 */
package dalmetix.IDEBridge;

public final class BotCommandResultWithData {
    private final BotCommandResult __Result;
    private final int __IntResult;

    public BotCommandResultWithData(BotCommandResult result,int intResult)
    {
        __Result=result;
        __IntResult=intResult;
    }

    public int IntResult()
    {
        return  __IntResult;
    }
    public BotCommandResult Result()
    {
        return  __Result;
    }
    /**
     * True only for bcOk; error, timeout and aborted all count as not ok.
     */
    public boolean IsOk()
    {
        return __Result==BotCommandResult.bcOk;
    }
}
