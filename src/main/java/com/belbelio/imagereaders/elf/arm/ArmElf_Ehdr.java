package com.belbelio.imagereaders.elf.arm;

import com.belbelio.imagereaders.elf.Elf_Ehdr;

public class ArmElf_Ehdr extends Elf_Ehdr {
	/**
	 * The top byte of e_flags holds the EABI version, so mask with this before comparing, because
	 * the lower bits carry the flags below.
	 */
	public static final int EF_ARM_EABIMASK = 0xFF000000;
	public static final int EF_ARM_BE8 = 0x00800000; // little-endian BE8
	public static final int EF_ARM_HASENTRY = 0x00000002; // legacy V3 EABI has entry point address
	public static final int EF_ARM_SYMSARESORTED = 0x00000004; // semantics unspecified
	public static final int EF_ARM_DYNSYMSUSESEGIDX = 0x00000008; // dynamic symtab uses section indices
	public static final int EF_ARM_MAPSYMSFIRST = 0x00000010; // $m or $d symbol exists for each segment

	public static final int ELFOSABI_ARM_AEBI = 64; // ARM EABI

	public ArmElf_Ehdr(byte[] e_ident, int e_type, long e_version, long e_entry, long e_phoff, long e_shoff, long e_flags, int e_ehsize, int e_phentsize, int e_phnum, int e_shentsize, int e_shnum,
			int e_shstrndx) {
		// 40 fills the e_machine slot with the Arm machine number, so callers never choose it.
		super(e_ident, e_type, 40, e_version, e_entry, e_phoff, e_shoff, e_flags, e_ehsize, e_phentsize, e_phnum, e_shentsize, e_shnum, e_shstrndx);
	}
}
