/*
 * Holds nine register bytes indexed by IDERegister ordinal, with a mask bit for each register
 * written by Set.
 */
package dalmetix;

import dalmetix.Enums.IDERegister;

public class ATARegisters
{
	public ATARegisters()
	{
		__Regs = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		__RegsMask = 0;
	}
	
    public ATARegisters(byte[] regs, short mask)
    {
    	if (regs == null) throw new IllegalArgumentException("regs");
    	__Regs = regs;
    	__RegsMask = mask;
    }

    public byte Get(IDERegister reg) { return __Regs[reg.ordinal()]; }

    public void Set(IDERegister reg, byte value)
    {
        __Regs[reg.ordinal()] = value;
        __RegsMask |= (1 << reg.ordinal());
    }

    public short GetRegMask() { return __RegsMask; }

    /**
     * Fits the nine-bit mask into a byte: bits 1-7 are kept, and bit 0 takes the value of bit 8.
     * Mask 0x1FC becomes 0xFC | 1 = 0xFD.
     */
    public byte DriveMateCompatibleRegMask()
    {
        byte r = (byte) (__RegsMask & 0xFE);
        if (((__RegsMask >> 8) & 1) == 1) r |= 1;
        return r;
    }

    private byte[] __Regs = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private short __RegsMask = 0;
}
