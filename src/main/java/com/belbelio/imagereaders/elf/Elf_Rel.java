package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.IOException;

/**
 * This class abstracts out the I/O to read and write a elf relocation entry
 */
public class Elf_Rel {
	/**
	 * Entries are 8 or 12 bytes in 32-bit files and 16 or 24 in 64-bit files, the larger size when
	 * isRela.
	 */
	public long r_offset;
	public long r_info;
	public long r_addend;
	private boolean is64bit;
	
	public Elf_Rel(IByteBuffer buffer, boolean is64bit, boolean isRela) throws IOException {
		this.is64bit = is64bit;
		if(is64bit) {
			this.r_offset = buffer.read8bytesUnsigned();
			this.r_info = buffer.read8bytesUnsigned();
			// The addend is read signed; entries without one get addend 0.
			if(isRela)
				r_addend = buffer.read8bytes();
			else
				r_addend = 0;
		} else {
			this.r_offset = buffer.read4bytesUnsigned();
			this.r_info = buffer.read4bytesUnsigned();
			if(isRela)
				r_addend = buffer.read4bytes();
			else
				r_addend = 0;
		}
	}
	public Elf_Rel(long offset, long info, long addend) {
		this.r_offset = offset;
		this.r_info = info;
		this.r_addend = addend;
	}
	public void write(IByteBuffer buffer, boolean is64bit, boolean isRela) throws IOException {
		if(is64bit) {
			buffer.write8bytesUnsigned(this.r_offset);
			buffer.write8bytesUnsigned(this.r_info);
			if(isRela)
				buffer.write8bytes(r_addend);
		} else {
			buffer.write4bytesUnsigned(this.r_offset);
			buffer.write4bytesUnsigned(this.r_info);
			// Only the low 32 bits of the addend are written.
			if(isRela)
				buffer.write4bytes((int)r_addend);
		}
	}
	/**
	 * Splits r_info at bit 8 in a 32-bit entry: 0x1202 gives symbol 0x12 and type 2; and at bit 32
	 * in an entry read from a 64-bit file: 0x600000004 gives symbol 6 and type 4.
	 */
	public long r_sym() {
		return is64bit ? r_info >>> 32 : r_info >> 8;
	}
	public int r_type() {
		return (int)(is64bit ? r_info & 0xffffffffL : r_info & 0xff);
	}
}
