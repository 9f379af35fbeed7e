/*
 * Reads, builds and writes one ELF program header entry, and renders its type and flags as text.
 * The reading constructor seeks to the entry's slot in the table described by the file header.
 * write emits bytes at the buffer's current position, so a caller writing a table must position
 * the buffer first and call write once per entry, in order. Both paths use one field order for
 * 32-bit files and another for 64-bit ones.
 */
package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.IOException;

/**
 * This class abstracts out the I/O to read and write an elf program header
 */
public class Elf_Phdr {
	public static final int PT_NULL    = 0;
	public static final int PT_LOAD    = 1;
	public static final int PT_DYNAMIC = 2;
	public static final int PT_INTERP  = 3;
	public static final int PT_NOTE    = 4;
	public static final int PT_SHLIB   = 5;
	public static final int PT_PHDR    = 6;
	public static final int PT_TLS     = 7;
	
	public static final int PT_LOOS    = 0x60000000;
	public static final int PT_HIOS    = 0x6FFFFFFF;
	public static final int PT_LOPROC  = 0x70000000;
	public static final int PT_HIPROC  = 0x7FFFFFFF;

	public static final int PF_X = 1;
	public static final int PF_W = 2;
	public static final int PF_R = 4;

	public static final int PF_MASKOS     = 0x0FF00000;
	public static final int PF_MASKPROC   = 0xF0000000;

	public long p_type;
	public long p_offset;
	public long p_vaddr;
	public long p_paddr;
	public long p_filesz;
	public long p_memsz;
	public long p_flags;
	public long p_align;
	
	public Elf_Phdr(IByteBuffer buffer, Elf_Ehdr ehdr, int seg) throws IOException {
		// The offset is e_phoff plus index times entry size, widened to long first so a large
		// product does not wrap in int arithmetic; with e_phoff 64, entry size 56 and seg 2 this
		// seeks to 176.
		buffer.seek(ehdr.e_phoff + (long)ehdr.e_phentsize*seg);
		if(ehdr.is64bit()) {
			// The 64-bit layout has flags second, right after type, while the 32-bit branch below
			// has flags seventh; both sequences must stay in step with write.
			p_type = buffer.read4bytesUnsigned();
			p_flags = buffer.read4bytesUnsigned();
			p_offset = buffer.read8bytesUnsigned();
			p_vaddr = buffer.read8bytesUnsigned();
			p_paddr = buffer.read8bytesUnsigned();
			p_filesz = buffer.read8bytesUnsigned();
			p_memsz = buffer.read8bytesUnsigned();
			p_align = buffer.read8bytesUnsigned();
		} else {
			p_type = buffer.read4bytesUnsigned();
			p_offset = buffer.read4bytesUnsigned();
			p_vaddr = buffer.read4bytesUnsigned();
			p_paddr = buffer.read4bytesUnsigned();
			p_filesz = buffer.read4bytesUnsigned();
			p_memsz = buffer.read4bytesUnsigned();
			p_flags = buffer.read4bytesUnsigned();
			p_align = buffer.read4bytesUnsigned();
		}
	}
	public Elf_Phdr(long type, long flags, long offset, long vaddr, long paddr, long filesz, long memsz, long align) {
		this.p_type = type;
		this.p_flags = flags;
		this.p_offset = offset;
		this.p_vaddr = vaddr;
		this.p_paddr = paddr;
		this.p_filesz = filesz;
		this.p_memsz = memsz;
		this.p_align = align;
	}
	/**
	 * Writes without seeking, so the bytes land at the current position; the number of bytes
	 * written, 56 or 32, must equal getEntrySize so that e_phentsize matches.
	 */
	public void write(IByteBuffer buffer, Elf_Ehdr ehdr) throws IOException {
		if(ehdr.is64bit()) {
			buffer.write4bytesUnsigned(p_type);
			buffer.write4bytesUnsigned(p_flags);
			buffer.write8bytesUnsigned(p_offset);
			buffer.write8bytesUnsigned(p_vaddr);
			buffer.write8bytesUnsigned(p_paddr);
			buffer.write8bytesUnsigned(p_filesz);
			buffer.write8bytesUnsigned(p_memsz);
			buffer.write8bytesUnsigned(p_align);
		} else {
			buffer.write4bytesUnsigned(p_type);
			buffer.write4bytesUnsigned(p_offset);
			buffer.write4bytesUnsigned(p_vaddr);
			buffer.write4bytesUnsigned(p_paddr);
			buffer.write4bytesUnsigned(p_filesz);
			buffer.write4bytesUnsigned(p_memsz);
			buffer.write4bytesUnsigned(p_flags);
			buffer.write4bytesUnsigned(p_align);
		}
	}
	/**
	 * @param ehdr header file for the elf
	 * @return The size of an entry in the program header table
	 */
	public static int getEntrySize(Elf_Ehdr ehdr) {
		// For 64-bit, two 4-byte fields plus six 8-byte fields give 8 + 48 = 56; for 32-bit, eight
		// 4-byte fields give 32.
		return ehdr.is64bit() ? 56 : 32;
	}
	/**
	 * @return A description of the segment type.
	 */
	public String getTypeString() {
		// A type above 0x7FFFFFFF turns negative when cast to int and matches no case, so it falls
		// to default, where the range checks use the uncast long.
		switch((int)p_type) {
		case PT_NULL: return "PT_NULL";
		case PT_LOAD: return "PT_LOAD";
		case PT_DYNAMIC: return "PT_DYNAMIC";
		case PT_INTERP: return "PT_INTERP";
		case PT_NOTE: return "PT_NOTE";
		case PT_SHLIB: return "PT_SHLIB";
		case PT_PHDR: return "PT_PHDR";
		case PT_TLS: return "PT_TLS";
		default:
			if(p_type >= PT_LOOS && p_type <= PT_HIOS) {
				return "OS Specific (" + p_type + ")";
			} else if(p_type >= PT_LOPROC && p_type <= PT_HIPROC) {
				return "Processor Specific (" + p_type + ")";
			} else
				return "Unknown (" + p_type + ")";
		}
	}
	/**
	 * @return A description of the segment permissions.
	 */
	public String getFlagsString() {
		// Names are joined with '+' in R, W, X order, then the masked groups; p_flags 5 gives
		// "PF_R+PF_X", and 0 gives an empty string.
		StringBuilder sb = new StringBuilder();
		String plus = "";
		plus = flag(sb, PF_R, "PF_R", plus);
		plus = flag(sb, PF_W, "PF_W", plus);
		plus = flag(sb, PF_X, "PF_X", plus);
		// Masked groups print the masked value in decimal: p_flags 0x00100004 gives "PF_R+OS
		// Specific (1048576)".
		plus = flagMask(sb, PF_MASKOS, "OS Specific", plus);
		plus = flagMask(sb, PF_MASKPROC, "Processor Specific", plus);
		return sb.toString();
	}
	
	/**
	 * Returns the separator for the next name: unchanged when the flag is absent, and "+" once
	 * anything has been appended.
	 */
	private String flag(StringBuilder sb, long flag, String flagString, String plus) {
		if((p_flags & flag) != 0) {
			sb.append(plus);
			plus = "+";
			sb.append(flagString);
		}
		return plus;
	}
	private String flagMask(StringBuilder sb, long mask, String flagString, String plus) {
		long value = p_flags & mask;
		if(value != 0) {
			sb.append(plus);
			plus = "+";
			sb.append(flagString);
			sb.append(" (");
			sb.append(value);
			sb.append(")");
		}
		return plus;
	}
}
