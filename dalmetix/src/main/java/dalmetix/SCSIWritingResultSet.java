package dalmetix;

public class SCSIWritingResultSet {
    /**
     * Представляет собой набор результатов важной операции
     * IDE устройства, не отключаемой даже пользователем,
     * например операция перезаписи Dummy в конец CDR носителя
     */
    private SCSIResultWithData[] __Results;

    /**
     * True если операция не была завершена
     */
    private boolean __IsWritingNow;

    /**
     * A null results array throws IllegalArgumentException, but an empty array is accepted.
     */
    public SCSIWritingResultSet(SCSIResultWithData[] results, boolean isWritingNow) {
        if (results == null) {
            throw new IllegalArgumentException("results");
        }

        __Results = results;
        __IsWritingNow = isWritingNow;
    }

    public boolean IsWritingNow() {
        return __IsWritingNow;
    }

    /**
     * Returns the stored array itself, so changes made by a caller alter this set.
     */
    public SCSIResultWithData[] Results() {
        return __Results;
    }
}
