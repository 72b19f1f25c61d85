package dalmetix.Enums;

/**
 * ATA буйруу (команда) аткаруунун жыйынтыгы
 * 
 */
public enum ATAResult
{
    ataOk,
    /**
     * Each failure has its own constant, so callers can tell an RDY timeout from a DRQ timeout.
     */
    ataRDYTimeout,
    ataDRQTimeout,
    ataERR,
    ataUserAborted,
    ataHangUp    
}
