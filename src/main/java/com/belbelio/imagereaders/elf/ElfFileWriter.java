package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.UnrecognisedFileFormatException;
import com.belbelio.imagereaders.fileio.FileByteBuffer;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * This class is for writing (new) ELF files. It does not provide facilities for appending to an existing file.
 */
public class ElfFileWriter {
	/**
	 * Order of use: construct, write section and segment data, then the header tables, then close,
	 * which rewrites the header with the final offsets and counts.
	 */
	private final FileByteBuffer buffer;
	private final Elf_Ehdr elfHeader;

	/**
	 * @param fileName ELF file name
	 * @param is64Bit Whether to write a 64 bit file
	 * @param isLittleEndian endianness of the file (true = little)
	 * @param elfType object (executable, relocatable, shared object) file type to write
	 * @param architecture Specifies the machine type of the ELF
	 */
	public ElfFileWriter(File fileName, boolean is64Bit, boolean isLittleEndian, int elfType, int architecture) throws IOException {
		this.buffer = new FileByteBuffer(fileName, "rw");
		byte ident[] = new byte[16];
		ident[0] = 0x7f;
		ident[1] = 'E';
		ident[2] = 'L';
		ident[3] = 'F';
		ident[4] = (byte)(is64Bit ? 2 : 1); // ELF class: 2 = 64 bit, 1 = 32 bit
		ident[5] = (byte)(isLittleEndian ? 1 : 2); // data encoding: 1 = little endian, 2 = big endian
		ident[6] = 1; // ELF version
		
		this.elfHeader = new Elf_Ehdr(ident, elfType, architecture, 1L, 0L, 0L, 0L, 0L, Elf_Ehdr.getEntrySize(is64Bit), 0, 0, 0, 0, 0);
		// Writing the header now reserves its bytes, so section data starts after it; the zero
		// offsets and counts are filled in before close.
		elfHeader.write(buffer);
	}
	public void writeSection(Elf_Shdr shdr, byte[] data) throws IOException {
		// Data goes at the current position with no alignment; the header only records where it
		// landed.
		long offset = buffer.position();
		buffer.write(data);
		shdr.sh_offset = offset;
		shdr.sh_size = data.length;
	}
	public void writeSegment(Elf_Phdr header, byte[] data) throws IOException {
		long offset = buffer.position();
		buffer.write(data);
		
		header.p_offset = offset;
		header.p_filesz = data.length;
		header.p_memsz = data.length;
	}
	public void writeSectionHeaders(List<Elf_Shdr> headers) throws IOException {
		long offset = buffer.position();
		elfHeader.e_shoff = offset;
		elfHeader.e_shentsize = Elf_Shdr.getEntrySize(elfHeader);
		// Always write a null section zero
		Elf_Shdr zero = new Elf_Shdr();
		zero.sh_type = 0L;
		zero.sh_link = 0L;
		// From 0xff00 (SHN_LORESERVE) on, the section count is stored in the size field of section zero
		if(headers.size()+1 >= 0xff00) {
			elfHeader.e_shnum = 0;
			zero.sh_size = headers.size()+1;
		} else
			elfHeader.e_shnum = headers.size()+1;
		zero.write(buffer, elfHeader);
		for(Elf_Shdr shdr : headers)
			shdr.write(buffer, elfHeader);
	}
	public void writeProgramHeaders(List<Elf_Phdr> headers) throws IOException {
		long offset = buffer.position();
		// Section headers must be written first in this case, since section zero is read back from
		// e_shoff.
		if(headers.size() > 0xfffe) {
			if(elfHeader.e_shoff == 0)
				throw new IOException("Cannot write > 65534 segments without an extant section table");
			// Set the segment number to PN_XNUM (0xffff), then write the correct number of segments into section 0
			elfHeader.e_phnum = 0xffff;
			Elf_Shdr section = new Elf_Shdr(buffer, elfHeader, 0L);
			section.sh_info = headers.size();
			// Reading section zero moved the position, so seek to its slot, rewrite it, then
			// return to offset so the table lands where e_phoff will point.
			buffer.seek(elfHeader.e_shoff);
			section.write(buffer, elfHeader);
			buffer.seek(offset);
		} else {
			elfHeader.e_phnum = headers.size();
		}
		for(Elf_Phdr phdr : headers)
			phdr.write(buffer, elfHeader);
		// Set from the position captured before any seeks, so it points at the table start.
		elfHeader.e_phoff = offset;
		elfHeader.e_phentsize = Elf_Phdr.getEntrySize(elfHeader);
	}
	public Elf_Ehdr getElfHeader() {
		return elfHeader;
	}
	public void close() throws UnrecognisedFileFormatException, IOException {
		// Rewrite the ELF header now we have all the values to fill it.
		elfHeader.write(buffer);
		buffer.close();
	}
}
