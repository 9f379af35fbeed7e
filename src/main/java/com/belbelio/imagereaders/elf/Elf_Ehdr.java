/*
 * Models the ELF file header. Parsing starts at offset 0, rejects a missing magic or an unknown
 * class or encoding, and switches the buffer to the file's byte order before it reads any
 * multi-byte field. Writing emits the same layout. The class byte selects 4- or 8-byte widths for
 * the entry point and the two table offsets, which is why the header is 52 or 64 bytes long. When
 * either count field holds its escape value, section zero is read during parsing and the count
 * getters take the real count from it.
 */
package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.UnrecognisedFileFormatException;
import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.IOException;

/**
 * This class abstracts out the I/O to read and write an elf file header
 */
public class Elf_Ehdr {
	/**
	 * e_ident[4] is the class (1 = 32 bit, 2 = 64 bit) and e_ident[5] the data encoding
	 * (1 = little endian, 2 = big endian).
	 */
	public byte[] e_ident;
	public int e_type;
	public int e_machine;
	public long e_version;
	public long e_entry;
	public long e_phoff;
	public long e_shoff;
	public long e_flags;
	public int e_ehsize;
	public int e_phentsize;
	public int e_phnum;
	public int e_shentsize;
	public int e_shnum;
	/**
	 * Section index of the section-name string table; the sample files set it to 6, the .shstrtab
	 * section.
	 */
	public int e_shstrndx;
	/**
	 * Section zero, read only when it holds the section or segment count.
	 */
	private Elf_Shdr sectionZero;

	/**
	 * Stores e_ident as given without checking it, so is64bit and write depend on the caller
	 * putting the class at index 4 and the encoding at index 5.
	 */
	public Elf_Ehdr(byte[] e_ident, int e_type, int e_machine, long e_version, long e_entry, long e_phoff, long e_shoff, long e_flags, int e_ehsize, int e_phentsize,
			int e_phnum, int e_shentsize, int e_shnum, int e_shstrndx) {
		this.e_ident = e_ident;
		this.e_type = e_type;
		this.e_machine = e_machine;
		this.e_version = e_version;
		this.e_entry = e_entry;
		this.e_phoff = e_phoff;
		this.e_shoff = e_shoff;
		this.e_flags = e_flags;
		this.e_ehsize = e_ehsize;
		this.e_phentsize = e_phentsize;
		this.e_phnum = e_phnum;
		this.e_shentsize = e_shentsize;
		this.e_shnum = e_shnum;
		this.e_shstrndx = e_shstrndx;
	}
	/**
	 * Reads the header from offset 0 and sets the buffer's byte order from e_ident[5].
	 * @throws UnrecognisedFileFormatException if the buffer does not hold an ELF header
	 */
	public Elf_Ehdr(IByteBuffer buffer) throws UnrecognisedFileFormatException, IOException {
		// This check comes before any read, so a file shorter than e_ident fails as an
		// unrecognised format rather than as a read error.
		if(buffer.length() < 16)
			throw new UnrecognisedFileFormatException("Too short for an ELF header");
		buffer.seek(0);
		e_ident = buffer.readNbytes(16);
		if(e_ident[0] != 0x7f || e_ident[1] != 'E' || e_ident[2] != 'L' || e_ident[3] != 'F')
			throw new UnrecognisedFileFormatException("No ELF magic number");
		if((e_ident[4] != 1 && e_ident[4] != 2) || (e_ident[5] != 1 && e_ident[5] != 2))
			throw new UnrecognisedFileFormatException("Unknown ELF class " + e_ident[4] + " or data encoding " + e_ident[5]);
		// This must come before the first multi-byte read, because every field after e_ident is
		// decoded in the order set here.
		buffer.setBigEndian(e_ident[5] == 2);
		e_type = buffer.read2bytesUnsigned();
		e_machine = buffer.read2bytesUnsigned();
		e_version = buffer.read4bytesUnsigned();
		// is64bit reads e_ident[4], which has already been validated to 1 or 2 above.
		if(is64bit()) {
			e_entry = buffer.read8bytesUnsigned();
			e_phoff = buffer.read8bytesUnsigned();
			e_shoff = buffer.read8bytesUnsigned();
		} else {
			e_entry = buffer.read4bytesUnsigned();
			e_phoff = buffer.read4bytesUnsigned();
			e_shoff = buffer.read4bytesUnsigned();
		}
		e_flags = buffer.read4bytesUnsigned();
		e_ehsize = buffer.read2bytesUnsigned();
		e_phentsize = buffer.read2bytesUnsigned();
		e_phnum = buffer.read2bytesUnsigned();
		e_shentsize = buffer.read2bytesUnsigned();
		e_shnum = buffer.read2bytesUnsigned();
		e_shstrndx = buffer.read2bytesUnsigned();
		// e_shnum 0 and e_phnum 0xffff (PN_XNUM) say that the count is kept in section zero
		if(e_shoff != 0 && (e_shnum == 0 || e_phnum == 0xffff))
			sectionZero = new Elf_Shdr(buffer, this, 0L);
	}
	/**
	 * Sets the buffer's byte order from e_ident[5] and writes the header at offset 0.
	 */
	public void write(IByteBuffer buffer) throws IOException {
		// The byte order comes from e_ident rather than from the caller, so a header written into
		// a fresh buffer is encoded as its own identification says.
		buffer.setBigEndian(e_ident[5] == 2);
		buffer.seek(0);
		// e_ident must be 16 bytes long so that e_type lands at offset 16, where parsing expects
		// it.
		buffer.write(e_ident);
		buffer.write2bytesUnsigned(e_type);
		buffer.write2bytesUnsigned(e_machine);
		buffer.write4bytesUnsigned(e_version);
		if(is64bit()) {
			buffer.write8bytesUnsigned(e_entry);
			buffer.write8bytesUnsigned(e_phoff);
			buffer.write8bytesUnsigned(e_shoff);
		} else {
			buffer.write4bytesUnsigned(e_entry);
			buffer.write4bytesUnsigned(e_phoff);
			buffer.write4bytesUnsigned(e_shoff);
		}
		buffer.write4bytesUnsigned(e_flags);
		buffer.write2bytesUnsigned(e_ehsize);
		buffer.write2bytesUnsigned(e_phentsize);
		buffer.write2bytesUnsigned(e_phnum);
		buffer.write2bytesUnsigned(e_shentsize);
		buffer.write2bytesUnsigned(e_shnum);
		buffer.write2bytesUnsigned(e_shstrndx);
	}
	public boolean is64bit() {
		// Any class byte other than 2 counts as 32 bit; parsing rejects values other than 1 and 2,
		// but the field-wise constructor does not.
		return e_ident[4] == 2;
	}
	/**
	 * @return The section count: from the size field of section zero when e_shnum is 0
	 */
	public long getNumberOfSectionHeaders() {
		// Example: with e_shnum 0 and a section zero whose sh_size is 0xff00, the result is
		// 0xff00. If e_shoff was 0, section zero was never read and 0 is returned.
		if(e_shnum == 0 && sectionZero != null)
			return sectionZero.sh_size;
		return e_shnum;
	}
	/**
	 * @return The segment count: from the info field of section zero when e_phnum is 0xffff
	 */
	public long getNumberOfSegmentHeaders() {
		// Example: with e_phnum 0xffff and a section zero whose sh_info is 0xffff, the result is
		// 0xffff, as the writer test checks.
		if(e_phnum == 0xffff && sectionZero != null)
			return sectionZero.sh_info;
		return e_phnum;
	}
	/**
	 * @return The size of the ELF file header: 64 bytes for 64 bit files, 52 for 32 bit
	 */
	public static int getEntrySize(boolean is64Bit) {
		return is64Bit ? 64 : 52;
	}
}
