/*
 * Builds the sample ELF file that the reader tests share and checks the bytes the writer produces.
 * writeSample fills in-memory symbol, relocation and dynamic tables in the requested byte order
 * and hands them to ElfFileWriter with the string data as sections and segments. It then writes
 * both header tables, and each piece lands in the file in the order it is written. One test reads
 * the raw file with java.nio.ByteBuffer at fixed offsets; the other checks that counts too large
 * for the header are moved into section zero.
 */
package com.belbelio.imagereaders.elf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.belbelio.imagereaders.fileio.DataByteBuffer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElfFileWriterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Eleven bytes including the terminator; this length shifts every later offset the tests
	 * compute.
	 */
	static final byte[] INTERP = "/lib/ld.so\0".getBytes();
	/**
	 * Offsets 1 and 6 start main and data, the names the symbols below refer to.
	 */
	static final byte[] STRTAB = "\0main\0data\0".getBytes();
	// Names start at 1 (.interp), 9 (.strtab), 17 (.symtab), 25 (.rela), 31 (.dynamic) and 40 (.shstrtab)
	static final byte[] SHSTRTAB = "\0.interp\0.strtab\0.symtab\0.rela\0.dynamic\0.shstrtab\0".getBytes();
	// DT_NEEDED, DT_ARM_SYMTABSZ, DT_NULL, then an entry after the end of the array
	static final long[] DYNAMIC = { 1, 6, 0x70000001, 72, 0, 0, 5, 9 };

	/**
	 * Writes, in this order, sections 1 to 6 (.interp, .strtab, .symtab, .rela, .dynamic,
	 * .shstrtab), the data of segments PT_INTERP and PT_DYNAMIC, the section and program headers.
	 */
	static File writeSample(File file, boolean is64, boolean isLittleEndian) throws IOException {
		// The last two arguments come back from the file as e_type 2 and e_machine 40.
		ElfFileWriter writer = new ElfFileWriter(file, is64, isLittleEndian, 2, 40);
		// Three symbols of 24 bytes each in 64-bit files or 16 bytes in 32-bit files.
		byte[] symbols = new byte[is64 ? 72 : 48];
		DataByteBuffer buffer = table(symbols, isLittleEndian);
		// Symbol 0 is all zeros. Symbol 1 has name 1 (main), info 0x12, section 1, value 0x1000
		// and size 42. Symbol 2 has name 6 (data), info 0x21, other 2, value 0x2000 and size 8.
		new Elf_Sym(0, (short)0, (short)0, 0, 0, 0).write(buffer, is64);
		new Elf_Sym(1, (short)0x12, (short)0, 1, 0x1000, 42).write(buffer, is64);
		new Elf_Sym(6, (short)0x21, (short)2, 1, 0x2000, 8).write(buffer, is64);
		// Two entries of 24 or 12 bytes, matching the entry size given to .rela below.
		byte[] relocations = new byte[is64 ? 48 : 24];
		buffer = table(relocations, isLittleEndian);
		// Symbols 1 and 2 in the layout of each class; the 64-bit type 0x102 needs more than 8 bits
		new Elf_Rel(0x100, is64 ? 0x100000102L : 0x102, -4).write(buffer, is64, true);
		new Elf_Rel(0x104, is64 ? 0x200000001L : 0x201, 8).write(buffer, is64, true);
		byte[] dynamic = new byte[is64 ? 64 : 32];
		buffer = table(dynamic, isLittleEndian);
		// In 32-bit files each value is cast to int, and every value in DYNAMIC fits.
		for(long value : DYNAMIC) {
			if(is64)
				buffer.write8bytes(value);
			else
				buffer.write4bytes((int)value);
		}
		// The arguments are the name offset, type, link and entry size. .symtab and .dynamic link
		// to section 2 (.strtab) and .rela to section 3 (.symtab). Java evaluates the arguments
		// left to right, so the section data is written in list order.
		List<Elf_Shdr> sections = Arrays.asList(section(writer, 1, 1, 0, 0, INTERP), section(writer, 9, 3, 0, 0, STRTAB),
				section(writer, 17, 2, 2, is64 ? 24 : 16, symbols), section(writer, 25, 4, 3, is64 ? 24 : 12, relocations),
				section(writer, 31, 6, 2, is64 ? 16 : 8, dynamic), section(writer, 40, 3, 0, 0, SHSTRTAB));
		// Offset and sizes start at 0; writeSegment must fill them, since the reader later finds
		// p_filesz 32 and the interpreter string.
		Elf_Phdr interp = new Elf_Phdr(Elf_Phdr.PT_INTERP, Elf_Phdr.PF_R, 0, 0, 0, 0, 0, 1);
		writer.writeSegment(interp, INTERP);
		Elf_Phdr dyn = new Elf_Phdr(Elf_Phdr.PT_DYNAMIC, Elf_Phdr.PF_R | Elf_Phdr.PF_W, 0, 0, 0, 0, 0, 4);
		writer.writeSegment(dyn, dynamic);
		// Both header tables come after all the data, section headers first, so e_phoff equals
		// e_shoff + 7 * e_shentsize.
		writer.writeSectionHeaders(sections);
		writer.writeProgramHeaders(Arrays.asList(interp, dyn));
		// This is set after the tables are written and still appears in the file, so the header is
		// written when the writer closes; index 6 is .shstrtab.
		writer.getElfHeader().e_shstrndx = 6;
		writer.close();
		return file;
	}

	/**
	 * Wraps a byte array so that table entries are encoded in the file's byte order before being
	 * passed on as raw section data.
	 */
	private static DataByteBuffer table(byte[] data, boolean isLittleEndian) {
		DataByteBuffer buffer = new DataByteBuffer(data);
		buffer.setBigEndian(!isLittleEndian);
		return buffer;
	}

	/**
	 * Sets only name, type, link and entry size, then writes the data as the next section.
	 */
	private static Elf_Shdr section(ElfFileWriter writer, long name, long type, long link, long entsize, byte[] data) throws IOException {
		Elf_Shdr shdr = new Elf_Shdr();
		shdr.sh_name = name;
		shdr.sh_type = type;
		shdr.sh_link = link;
		shdr.sh_entsize = entsize;
		writer.writeSection(shdr, data);
		return shdr;
	}

	@Test
	public void writesHeaderAndTablesWhereTheLayoutPutsThem() throws IOException {
		for(boolean is64 : new boolean[] { false, true }) {
			// 32 bit big endian, 64 bit little endian
			byte[] raw = Files.readAllBytes(writeSample(tmp.newFile(), is64, is64).toPath());
			// raw[5] fixes the order of every field after e_ident; here the 64-bit sample is
			// little endian.
			ByteBuffer b = ByteBuffer.wrap(raw).order(is64 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
			int ehsize = is64 ? 64 : 52;
			// Read big endian in both cases, because the magic is four single bytes whose order
			// does not depend on the encoding.
			assertEquals(0x7f454c46, ByteBuffer.wrap(raw).getInt(0));
			assertEquals(is64 ? 2 : 1, raw[4]);
			assertEquals(is64 ? 1 : 2, raw[5]);
			assertEquals(2, b.getShort(16));
			assertEquals(40, b.getShort(18));
			assertEquals(1, b.getInt(20));
			// e_ehsize, e_phentsize, e_phnum, e_shentsize, e_shnum, e_shstrndx end the header
			assertEquals(Arrays.asList(ehsize, is64 ? 56 : 32, 2, is64 ? 64 : 40, 7, 6),
					Arrays.asList((int)b.getShort(ehsize - 12), (int)b.getShort(ehsize - 10), (int)b.getShort(ehsize - 8), (int)b.getShort(ehsize - 6),
							(int)b.getShort(ehsize - 4), (int)b.getShort(ehsize - 2)));
			// e_phoff sits at 32 in 64-bit headers, after the 8-byte e_entry at 24, and at 28 in
			// 32-bit headers; e_shoff follows it.
			int phoff = (int)(is64 ? b.getLong(32) : b.getInt(28));
			int shoff = (int)(is64 ? b.getLong(40) : b.getInt(32));
			// Section 1 (.interp): its data follows the header
			int shdr = shoff + (is64 ? 64 : 40);
			assertEquals(1, b.getInt(shdr + 4));
			assertEquals(ehsize, is64 ? b.getLong(shdr + 24) : b.getInt(shdr + 16));
			assertEquals(INTERP.length, is64 ? b.getLong(shdr + 32) : b.getInt(shdr + 20));
			// Program header 0: PT_INTERP, readable, after the data of all sections
			int phdr0Offset = (int)(is64 ? b.getLong(phoff + 8) : b.getInt(phoff + 4));
			assertEquals(Elf_Phdr.PT_INTERP, b.getInt(phoff));
			// p_flags is the second word of a 64-bit program header but lies at offset 24 in a
			// 32-bit one.
			assertEquals(Elf_Phdr.PF_R, b.getInt(phoff + (is64 ? 4 : 24)));
			// For 64 bit this is 64 + 11 + 11 + 72 + 48 + 64 + 50 = 320, just after the .shstrtab
			// data.
			assertEquals(ehsize + 11 + 11 + (is64 ? 72 + 48 + 64 : 48 + 24 + 32) + SHSTRTAB.length, phdr0Offset);
			assertEquals("/lib/ld.so", new String(raw, phdr0Offset, 10));
		}
	}

	@Test
	public void keepsLargeCountsInSectionZero() throws IOException {
		File file = tmp.newFile();
		ElfFileWriter writer = new ElfFileWriter(file, false, true, 1, 40);
		List<Elf_Shdr> sections = new ArrayList<Elf_Shdr>();
		// With section zero, 0xff00 (SHN_LORESERVE) sections
		for(int i = 1; i < 0xff00; i++)
			sections.add(new Elf_Shdr());
		// The loop adds 0xfeff headers and section zero brings the total to 0xff00. That is too
		// many for e_shnum, which must read back as 0 with the count in section zero's sh_size.
		writer.writeSectionHeaders(sections);
		// 0xffff segments need the escape value in e_phnum and the real count in section zero's
		// sh_info.
		writer.writeProgramHeaders(Collections.nCopies(0xffff, new Elf_Phdr(Elf_Phdr.PT_LOAD, Elf_Phdr.PF_R, 0, 0, 0, 0, 0, 0)));
		writer.close();

		ElfFileReader reader = new ElfFileReader(file);
		Elf_Ehdr hdr = reader.getElfHeader();
		assertEquals(0, hdr.e_shnum);
		assertEquals(0xffff, hdr.e_phnum);
		assertEquals(0xff00, hdr.getNumberOfSectionHeaders());
		assertEquals(0xffff, hdr.getNumberOfSegmentHeaders());
		assertEquals(0xffff, reader.readProgramHeaders().size());
		// 0xfeff is the last index and its all-zero header gives empty data, while 0xff00 is one
		// past the end.
		assertEquals(0, reader.getSection(0xfeff).length());
		try {
			reader.getSection(0xff00);
			fail("index past the section table");
		} catch (IOException e) {
		}
		reader.close();

		// This writer writes no section table to hold the overflowing segment count, so writing
		// 0xffff program headers must throw.
		writer = new ElfFileWriter(tmp.newFile(), true, true, 1, 40);
		try {
			writer.writeProgramHeaders(Collections.nCopies(0xffff, new Elf_Phdr(Elf_Phdr.PT_LOAD, 0, 0, 0, 0, 0, 0, 0)));
			fail("0xffff segments without a section table");
		} catch (IOException e) {
		}
		writer.close();
	}
}
