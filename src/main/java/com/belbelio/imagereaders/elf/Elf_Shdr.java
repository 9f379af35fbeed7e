/*
 * Models one ELF section header entry. Reading seeks to e_shoff plus index times e_shentsize and
 * decodes ten fields in the buffer's current byte order. Six of those fields widen to 8 bytes in
 * 64-bit files. Writing emits the same layout at whatever position the caller left the buffer, so
 * placement belongs to the caller. Elf_Ehdr uses the reading constructor to fetch section zero
 * when a count overflows its header field.
 */
package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.IOException;

/**
 * This class abstracts out the I/O to read and write an elf section header
 */
public class Elf_Shdr {
	/**
	 * Held as long so unsigned 32-bit values fit; 64-bit values above Long.MAX_VALUE appear
	 * negative.
	 */
	public long sh_name; //! Offset of the name in the section header string table
	public long sh_type;
	public long sh_flags;
	public long sh_addr;
	public long sh_offset;
	public long sh_size;
	public long sh_link;
	public long sh_info;
	public long sh_addralign;
	public long sh_entsize;

	/**
	 * Leaves every field 0, which is the content of the null section at index 0. The tests fill in
	 * only name, type, link and entry size before handing the header to the writer.
	 */
	public Elf_Shdr() {
	}
	/**
	 * Reads entry index of the section header table.
	 */
	public Elf_Shdr(IByteBuffer buffer, Elf_Ehdr ehdr, long index) throws IOException {
		// The stride is the header's e_shentsize, not getEntrySize. Example: a 64-bit file with
		// e_shoff 0x400 and index 2 gives 0x400 + 64 * 2 = 0x480. The byte order must already be
		// set, as the parsing constructor of Elf_Ehdr ensures.
		buffer.seek(ehdr.e_shoff + ehdr.e_shentsize*index);
		// In 64-bit files flags, addr, offset, size, addralign and entsize take 8 bytes
		if(ehdr.is64bit()) {
			sh_name = buffer.read4bytesUnsigned();
			sh_type = buffer.read4bytesUnsigned();
			sh_flags = buffer.read8bytesUnsigned();
			sh_addr = buffer.read8bytesUnsigned();
			sh_offset = buffer.read8bytesUnsigned();
			sh_size = buffer.read8bytesUnsigned();
			sh_link = buffer.read4bytesUnsigned();
			sh_info = buffer.read4bytesUnsigned();
			sh_addralign = buffer.read8bytesUnsigned();
			sh_entsize = buffer.read8bytesUnsigned();
		} else {
			sh_name = buffer.read4bytesUnsigned();
			sh_type = buffer.read4bytesUnsigned();
			sh_flags = buffer.read4bytesUnsigned();
			sh_addr = buffer.read4bytesUnsigned();
			sh_offset = buffer.read4bytesUnsigned();
			sh_size = buffer.read4bytesUnsigned();
			sh_link = buffer.read4bytesUnsigned();
			sh_info = buffer.read4bytesUnsigned();
			sh_addralign = buffer.read4bytesUnsigned();
			sh_entsize = buffer.read4bytesUnsigned();
		}
	}
	/**
	 * Writes the entry at the buffer's current position.
	 */
	public void write(IByteBuffer buffer, Elf_Ehdr ehdr) throws IOException {
		// Six 8-byte fields and four 4-byte fields make 64 bytes; in 32-bit files ten 4-byte
		// fields make 40, matching getEntrySize.
		if(ehdr.is64bit()) {
			buffer.write4bytesUnsigned(sh_name);
			buffer.write4bytesUnsigned(sh_type);
			buffer.write8bytesUnsigned(sh_flags);
			buffer.write8bytesUnsigned(sh_addr);
			buffer.write8bytesUnsigned(sh_offset);
			buffer.write8bytesUnsigned(sh_size);
			buffer.write4bytesUnsigned(sh_link);
			buffer.write4bytesUnsigned(sh_info);
			buffer.write8bytesUnsigned(sh_addralign);
			buffer.write8bytesUnsigned(sh_entsize);
		} else {
			buffer.write4bytesUnsigned(sh_name);
			buffer.write4bytesUnsigned(sh_type);
			buffer.write4bytesUnsigned(sh_flags);
			buffer.write4bytesUnsigned(sh_addr);
			buffer.write4bytesUnsigned(sh_offset);
			buffer.write4bytesUnsigned(sh_size);
			buffer.write4bytesUnsigned(sh_link);
			buffer.write4bytesUnsigned(sh_info);
			buffer.write4bytesUnsigned(sh_addralign);
			buffer.write4bytesUnsigned(sh_entsize);
		}
	}
	/**
	 * @return The size of an entry in the section header table: 64 bytes for 64 bit files, 40 for 32 bit
	 */
	public static int getEntrySize(Elf_Ehdr ehdr) {
		// These sizes are the ones the tests read back as e_shentsize in written files.
		return ehdr.is64bit() ? 64 : 40;
	}
}
