package com.belbelio.imagereaders.elf.arm;

import com.belbelio.imagereaders.elf.Elf_Phdr;

public class ArmElf_Phdr extends Elf_Phdr {
	// Program header types defined by AEABI
	public static final int PT_ARM_ARCHEXT = 0x70000000; // Platform architecture compatibility information
	public static final int PT_ARM_EXIDX = 0x70000001; // Exception unwind tables
	/**
	 * This has the same value as PT_ARM_EXIDX, so both names match one header type and cannot both
	 * be case labels in one switch.
	 */
	public static final int PT_ARM_UNWIND = 0x70000001; // ABI compliant unwind tables

	// Bit mask selecting valid fields in the p_flags field for PT_ARM_ARCHEXT type program headers
	public static final int PT_ARM_ARCHEXT_FMTMSK = 0xFF000000;
	/**
	 * These masks split p_flags into format (top byte), profile, and architecture (low byte), and
	 * bits 8-15 are unused. For example, 0x0141000A gives FMT_ABI, PROF_ARM and ARCHv7.
	 */
	public static final int PT_ARM_ARCHEXT_PROFMSK = 0x00FF0000;
	public static final int PT_ARM_ARCHEXT_ARCHMSK = 0x000000FF;
	// Encodings for p_flags/PT_ARM_ARCHEXT_FMTMSK field
	public static final int PT_ARM_ARCHEXT_FMT_ABI = 0x01000000; // Architecture format defined by the ABI
	public static final int PT_ARM_ARCHEXT_FMT_OS = 0x00000000; // Architecture format defined by the OS
	// Encodings for p_flags/PT_ARM_ARCHEXT_PROFMSK field
	public static final int PT_ARM_ARCHEXT_PROF_NONE = 0x00000000;
	/**
	 * Each profile byte is the ASCII code of the profile letter: 0x41 'A', 0x52 'R', 0x4D 'M'.
	 */
	public static final int PT_ARM_ARCHEXT_PROF_ARM = 0x00410000; // Classic Arm architecture and 'A' profiles
	public static final int PT_ARM_ARCHEXT_PROF_RT = 0x00520000; // Thumb-only 'R' profile
	public static final int PT_ARM_ARCHEXT_PROF_MC = 0x004D0000; // Thumb-only 'M' and 'SM' profiles
	// Encodings for p_flags/PT_ARM_ARCHEXT_ARCHMSK field
	public static final int PT_ARM_ARCHEXT_ARCH_UNKN = 0x00000000; // Unknown
	public static final int PT_ARM_ARCHEXT_ARCHv4 = 0x00000001; // Arch v4
	public static final int PT_ARM_ARCHEXT_ARCHv4T = 0x00000002; // Arch v4T
	public static final int PT_ARM_ARCHEXT_ARCHv5T = 0x00000003; // Arch v5T
	public static final int PT_ARM_ARCHEXT_ARCHv5TE = 0x00000004; // Arch v5TE
	public static final int PT_ARM_ARCHEXT_ARCHv5TEJ = 0x00000005; // Arch v5TEJ
	public static final int PT_ARM_ARCHEXT_ARCHv6 = 0x00000006; // Arch v6
	public static final int PT_ARM_ARCHEXT_ARCHv6KZ = 0x00000007; // Arch v6KZ
	public static final int PT_ARM_ARCHEXT_ARCHv6TZ = 0x00000008; // Arch v6TZ
	public static final int PT_ARM_ARCHEXT_ARCHv6K = 0x00000009; // Arch v6K
	public static final int PT_ARM_ARCHEXT_ARCHv7 = 0x0000000A; // Arch v7
	public static final int PT_ARM_ARCHEXT_ARCHv6M = 0x0000000B; // Arch v6-M
	public static final int PT_ARM_ARCHEXT_ARCHv6SM = 0x0000000C; // Arch v6S-M
	public static final int PT_ARM_ARCHEXT_ARCHv7EM = 0x0000000D; // Arch v7E-M

	// Arm specific program header flags
	public static final int PF_ARM_SB = 0x10000000; // Segment contains the location addressed by the static base
	public static final int PF_ARM_PI = 0x20000000; // Segment is position-independent
	public static final int PF_ARM_ABS = 0x40000000; // Segment must be loaded at its base address
	/**
	 * As an int this is negative and widens to 0xFFFFFFFF80000000 against a long. Test (p_flags &
	 * PF_ARM_ENTRY) != 0 and never compare the masked value with this constant.
	 */
	public static final int PF_ARM_ENTRY = 0x80000000; // Segment contains the entry point

	public ArmElf_Phdr(long p_type, long p_flags, long p_offset, long p_vaddr, long p_paddr, long p_filesz, long p_memsz, long p_align) {
		super(p_type, p_flags, p_offset, p_vaddr, p_paddr, p_filesz, p_memsz, p_align);
	}
}
