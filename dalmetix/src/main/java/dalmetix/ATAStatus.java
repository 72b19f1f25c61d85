/*
 * Holds one ATA status register byte and one error register byte, and splits each bit into a
 * public boolean flag when constructed. Every field is final, so an instance is a fixed snapshot
 * of one register read. IsValid rejects bit combinations listed in its checks. IsSuspicious and
 * IsReady build on IsValid to classify the snapshot. ToString and equals work only on the decoded
 * flags, not on the raw bytes.
 */
package dalmetix;

public class ATAStatus {
    private final byte __StatusByte;
    private final byte __ErrorByte;

    /**
     * Each mask is applied to the byte promoted to int, and sign extension only sets bits above
     * bit 7, so a negative byte such as 0x80 still gives busy = true. Bits 3 and 5 of the error
     * byte are not decoded into any flag.
     */
    public ATAStatus(byte reg_alt_value, byte reg_error) {

        this.__StatusByte = reg_alt_value;
        this.__ErrorByte = reg_error;

        error = (reg_alt_value & 0x0001) != 0;
        index = (reg_alt_value & 0x0002) != 0;
        corr = (reg_alt_value & 0x0004) != 0;
        dreq = (reg_alt_value & 0x0008) != 0;
        drsc = (reg_alt_value & 0x0010) != 0;
        wrflt = (reg_alt_value & 0x0020) != 0;
        ready = (reg_alt_value & 0x0040) != 0;
        busy = (reg_alt_value & 0x0080) != 0;

        eramnf = (reg_error & 0x0001) != 0;
        ert0nf = (reg_error & 0x0002) != 0;
        erabrt = (reg_error & 0x0004) != 0;
        eridnf = (reg_error & 0x0010) != 0;
        erunc = (reg_error & 0x0040) != 0;
        erbbk = (reg_error & 0x0080) != 0;
    }

    /**
     * Writes every flag in a fixed order as "NAME: 1; " or "NAME: 0; " inside brackets. For
     * example, status 0x50 with error 0 gives DRSC: 1 and RDY: 1, and every other entry is 0.
     */
    public String ToString() {
        String R = "[";

        if (error) R += "ERR: 1; ";
        else
            R += "ERR: 0; ";

        if (index) R += "INDX: 1; ";
        else
            R += "INDX: 0; ";

        if (corr) R += "CORR: 1; ";
        else
            R += "CORR: 0; ";

        if (dreq) R += "DRQ: 1; ";
        else
            R += "DRQ: 0; ";

        if (drsc) R += "DRSC: 1; ";
        else
            R += "DRSC: 0; ";

        if (wrflt) R += "WRFLT: 1; ";
        else
            R += "WRFLT: 0; ";

        if (ready) R += "RDY: 1; ";
        else
            R += "RDY: 0; ";

        if (busy) R += "BSY: 1; ";
        else
            R += "BSY: 0; ";

        if (eramnf) R += "ERAMNF: 1; ";
        else
            R += "ERAMNF: 0; ";

        if (ert0nf) R += "ERT0NF: 1; ";
        else
            R += "ERT0NF: 0; ";

        if (erabrt) R += "ERABRT: 1; ";
        else
            R += "ERABRT: 0; ";

        if (eridnf) R += "ERIDNF: 1; ";
        else
            R += "ERIDNF: 0; ";

        if (erunc) R += "ERUNC: 1; ";
        else
            R += "ERUNC: 0; ";

        // The erbbk flag (error bit 0x80) is printed under the label ERICRC.
        if (erbbk) R += "ERICRC: 1; ";
        else
            R += "ERICRC: 0; ";

        return R + "]";
    }

    /**
     * Returns true in three cases: the status is invalid, BSY, DRDY and DSC are all clear, or the
     * write-fault bit is set. A status can be valid and still suspicious. For example, 0x04 (CORR
     * only) passes every check in IsValid, but it has BSY, DRDY and DSC clear, so this method
     * returns true.
     */
    public boolean IsSuspicious() {

        if (!IsValid())
            return true;

        if (!busy && !ready && !drsc)
            return true;

        if (wrflt)
            return true;

        return false;

    }

    /**
     * The checks are tried in order and the first match returns false; a status that matches none
     * of them is valid. For example, 0x00 is rejected by the all-zero check. 0x40 (ready only) is
     * rejected because it has no DSC and is not busy. 0x80 (busy only) passes. 0xFF is rejected by
     * the first check, and 0x7E is rejected by the fourth.
     */
    public boolean IsValid() {

        if (corr && wrflt && busy && ready && drsc)
            return false;
        // 0x00
        else if (!error && !index && !corr && !dreq && !drsc && !wrflt && !ready && !busy)
            return false;

        else if (!corr && !busy && !ready && !drsc)
            return false;
        else if (ready && wrflt && drsc && dreq && corr && index) {
            return false;
        } else if (ready && !drsc && !busy) {
            return false;
        } else if (!ready && drsc && !busy) {
            return false;
        } else if (wrflt && ready && !busy && !corr && !dreq && !drsc && !error && !index) {
            return false;
        } else
            return true;
    }

    /**
     * True only when BSY is clear, DRDY and DSC are set, and the status is valid. For example,
     * 0x50 is ready, and 0xD0 is not, because BSY is set.
     */
    public boolean IsReady() {
        return !busy && ready && drsc && IsValid();
    }

    public byte ErrorByte() {
        return __ErrorByte;
    }

    public byte StatusByte() {
        return __StatusByte;
    }

    /**
     * The flags from here down to busy come from status bits 0 to 7 in order, and the flags from
     * eramnf on come from the error register.
     */
    public final boolean error;
    public final boolean index;
    public final boolean corr;

    public final boolean dreq;
    public final boolean drsc;
    public final boolean wrflt;
    public final boolean ready;
    public final boolean busy;

    public final boolean eramnf;
    public final boolean ert0nf;
    public final boolean erabrt;
    public final boolean eridnf;
    public final boolean erunc;
    public final boolean erbbk;

    /**
     * Compares only the fourteen decoded flags. Two instances whose error bytes differ only in
     * bits 3 or 5 therefore compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ATAStatus other = (ATAStatus) obj;
        if (this.error != other.error) {
            return false;
        }
        if (this.index != other.index) {
            return false;
        }
        if (this.corr != other.corr) {
            return false;
        }
        if (this.dreq != other.dreq) {
            return false;
        }
        if (this.drsc != other.drsc) {
            return false;
        }
        if (this.wrflt != other.wrflt) {
            return false;
        }
        if (this.ready != other.ready) {
            return false;
        }
        if (this.busy != other.busy) {
            return false;
        }
        if (this.eramnf != other.eramnf) {
            return false;
        }
        if (this.ert0nf != other.ert0nf) {
            return false;
        }
        if (this.erabrt != other.erabrt) {
            return false;
        }
        if (this.eridnf != other.eridnf) {
            return false;
        }
        if (this.erunc != other.erunc) {
            return false;
        }
        if (this.erbbk != other.erbbk) {
            return false;
        }
        return true;
    }
}
