/*
 * String codes naming the commands, grouped by area: drive setup, abort handling, monitor
 * registration, general drive access, SCSI, GPIO, serial port, log, media scan, fill eraser and
 * server information. Each is a compile-time constant, so code using one holds a copy of its text
 * and must be recompiled when a value changes.
 */
package talvodor.Communication;

//CONSIDER: Ensure the commands names are unique
public final class Commands
{        
        /**
         * Codes are short and have no fixed shape: most are letters, some contain underscores and
         * a few are digits only.
         */
        public static final String INITIALIZE_DRIVES_CONFIGURATION = "IDC";

        //Operation execution routine relative forced abort processing
        public static final String ABORT_OPERATION = "AO";
        /**
         * CAO differs from AO only by its leading C, so the two stay apart only when compared as
         * whole strings.
         */
        public static final String CANCEL_ABORT_OPERATION = "CAO";
        
        //Operating system registration/unregistration from a monitoring process
        public static final String REGISTER_IN_OS = "ROS";
        public static final String UNREGISTER_FROM_OS = "UFO";
        public static final String IS_REGISTERED_IN_OS = "IIO";
        public static final String GET_STATUS_FOR_MONITOR = "GSFM";
        
        //GP commands
        public static final String IDENTIFY_DEVICE = "ID";
        public static final String PROCESS_ATA_COMMAND = "PAC";
        public static final String READ_BYTE = "RB";
        public static final String READ_SECTOR_DIRECT = "RSD";
        public static final String READ_STATUS = "RS";
        public static final String READ_STATUS_IMMEDIATE = "RSI";
        public static final String READ_WORD = "RW";
        /**
         * R is a prefix of RB, RS, RSD, RSI, RW and RSC, and RS is a prefix of RSD, RSI and RSC,
         * so these codes are told apart only by full-string comparison.
         */
        public static final String RESET = "R";
        public static final String WRITE_BYTE = "WB";
        public static final String WRITE_SECTOR_DIRECT = "WSD";
        public static final String WRITE_WORD = "WW";        
        /**
         * Its value does not follow the initials of its name; the value, not the name, is what
         * distinguishes the command.
         */
        public static final String VERIFY_SECTORS = "SVC";
        
        //SCSI commands
        public static final String SCSI_INQUIRE = "SI";
        public static final String SCSI_READ_CAPACITY = "SRC";
        /**
         * These three are digit strings, not numbers, and they compare as text like every other
         * code here.
         */
        public static final String SCSI_READ_SECTORS = "1";
        public static final String SCSI_WRITE_SECTORS = "9";
        public static final String SCSI_READ_SECTORS_TIMEOUT = "2";
        public static final String SCSI_PLAN_READING_IN_CACHE = "SPRIC";
        public static final String SCSI_ERASE_WITH_PATTERN = "SEWP";
        public static final String SCSI_INITIALIZE_DISK_TO_DISK_COPY_MODE = "SIDTD";
        public static final String SCSI_STOP_DISK_TO_DISK_COPY_MODE = "SSDTD";
        public static final String SCSI_UPDATE_CHECKSUM_CALCULATION_STATE = "SUCCS";
        public static final String SCSI_GET_CHECKSUM_CALCULATION_STATE = "SGCCS";
        public static final String CALCULATE_CHECKSUM_AFTER_NEXT_READ = "CCANR";
        public static final String CHANGE_DISK_TO_DISK_COPY_MODE = "CDTDCM";
        public static final String CHANGE_DISK_TO_DISK_COPY_UNREADABLE_PATTERN = "CDTDCUP";
        public static final String SCSI_FLUSH_DISK_TO_DISK_COPY_MODE_STATE = "SFDTD";
        
        //GPIO commands
        public static final String GPIO_BULK_WRITE = "GW";
        public static final String GPIO_BULK_READ = "GR";
        public static final String GPIO_BEGIN_OPERATION = "GBO";
        public static final String GPIO_END_OPERATION = "GEO";
        
        //COM commands
        public static final String COM_IS_OPEN = "CIO";
        public static final String COM_GET_RECEIVED_BYTES_THRESHOLD = "CGRBT";
        public static final String COM_SET_RECEIVED_BYTES_THRESHOLD = "CSRBT";
        public static final String COM_GET_BAUD_RATE = "CGBR";
        public static final String COM_SET_BAUD_RATE = "CSBR";
        public static final String COM_GET_PORT_NAME = "CGPN";
        public static final String COM_SET_PORT_NAME = "CSPN";        
        public static final String COM_OPEN = "CO";
        public static final String COM_CLOSE = "CC";
        public static final String COM_READ = "CR";
        public static final String COM_WRITE = "CW";        
        public static final String COM_DATA_RECEIVED = "CDR";
        
        //Log commands
        public static final String LOG_GET_LAST_RECORDS = "LGLR";
        
        //Media scan commands
        public static final String MEDIA_SCAN_START = "MS_START";
        public static final String MEDIA_SCAN_END = "MS_END";
        public static final String MEDIA_SCAN_READ = "MS_R";
        public static final String MEDIA_SCAN_FLUSH_RESULTS = "MS_FR";
        public static final String COMPARE_BLOCK_OF_SECTORS = "CBOS";
        
        //Fill Eraser commands
        public static final String RUN_SH_COMMANDS = "RSC";
        public static final String COMPARE_BLOCK_WITH_PATTERN = "CBWP";
        public static final String START_FILL_ERASER = "START_FE";
        public static final String STOP_FILL_ERASER = "STOP_FE";
        /**
         * Checked against every other value in this class, each code here is currently distinct.
         */
        public static final String FLUSH_FILL_ERASER_RESULTS = "F_FE_R";
        
        //Remote connection establishing commands
        public static final String GET_SERVER_INFORMATION = "GSI";

                
	/**
	 * The class holds only static constants, so an instance carries no state.
	 */
	public Commands()
	{		
	}
}
