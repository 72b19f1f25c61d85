/*
 * Possible outcomes of a bot command: ok, error, timeout or aborted.
 */
package dalmetix.IDEBridge;

public enum BotCommandResult
{
    bcOk,
    bcError,
    bcTimeout,
    bcAborted
}
