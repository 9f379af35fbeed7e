/*
 * Holds one entry of an ELF dynamic array as a tag and a value. The entry is either read at the
 * buffer's current position in the 32- or 64-bit layout or built from two given values.
 */
package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.IOException;

/**
 * This class abstracts out the I/O to read an elf dynamic array entry
 */
public class Elf_Dyn {
	public long d_tag; //! Signed tag; 0 (DT_NULL) ends the array
	public long d_value; //! Value or address, as the tag says

	/**
	 * Reads one entry at the current position: 4 + 4 bytes, or 8 + 8 in 64-bit files.
	 */
	public Elf_Dyn(IByteBuffer buffer, boolean is64bit) throws IOException {
		if(is64bit) {
			d_tag = buffer.read8bytes();
			d_value = buffer.read8bytesUnsigned();
		} else {
			// In 32-bit files the tag is sign-extended from 4 bytes while the value is
			// zero-extended, so a tag such as 0x70000001 stays positive but negative tags keep
			// their sign.
			d_tag = buffer.read4bytes();
			d_value = buffer.read4bytesUnsigned();
		}
	}
	public Elf_Dyn(long d_tag, long d_value) {
		this.d_tag = d_tag;
		this.d_value = d_value;
	}
}
