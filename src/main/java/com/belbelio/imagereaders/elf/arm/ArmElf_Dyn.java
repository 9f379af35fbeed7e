package com.belbelio.imagereaders.elf.arm;

import com.belbelio.imagereaders.elf.Elf_Dyn;

/**
 * Arm dynamic tags take 0x70000000 to 0x70000003, the processor-specific range of d_tag.
 */
public class ArmElf_Dyn extends Elf_Dyn {
	// Arm specific tags
	public static final int DT_ARM_RESERVED1 = 0x70000000;
	public static final int DT_ARM_SYMTABSZ = 0x70000001; // Size in bytes of preemption, sym, and string tables
	public static final int DT_ARM_PREEMPTMAP = 0x70000002; // Address of preemption map table
	public static final int DT_ARM_RESERVED2 = 0x70000003;

	public ArmElf_Dyn(long d_tag, long d_value) {
		super(d_tag, d_value);
	}

}
