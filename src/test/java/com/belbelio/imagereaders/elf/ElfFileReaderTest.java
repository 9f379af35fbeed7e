/*
 * Tests ElfFileReader against small files built by ElfFileWriterTest.writeSample in a temporary
 * folder. The tests cover format detection, header fields in both classes and byte orders, section
 * and segment lookup, and walks of symbol, relocation and dynamic tables through their callbacks.
 * They also cover reading through a block cache and a timed file handle, and an ARM header round
 * trip. Each test opens its own readers and closes them. The sectionNames and symbols helpers turn
 * tables into strings so that a whole listing can be compared in one assertion.
 */
package com.belbelio.imagereaders.elf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbelio.imagereaders.UnrecognisedFileFormatException;
import com.belbelio.imagereaders.elf.arm.ArmElf_Ehdr;
import com.belbelio.imagereaders.elf.arm.ArmElf_Phdr;
import com.belbelio.imagereaders.fileio.DataByteBuffer;
import com.belbelio.imagereaders.fileio.IByteBuffer;
import com.belbelio.imagereaders.fileio.ImageReaderTimer;
import com.belbelio.imagereaders.fileio.TimerFileByteBuffer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElfFileReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Each call writes a fresh sample into its own temporary file, so no two tests share a file.
	 */
	private ElfFileReader sample(boolean is64, boolean isLittleEndian) throws IOException {
		return new ElfFileReader(ElfFileWriterTest.writeSample(tmp.newFile(), is64, isLittleEndian));
	}

	/**
	 * Renders each section as name:type, with the name found at the sh_name offset in the string
	 * table; entry 0 has offset 0 and so renders as ":0".
	 */
	private static List<String> sectionNames(ElfFileReader reader) throws IOException {
		IByteBuffer names = reader.getSectionHeaderStringTable();
		List<String> list = new ArrayList<String>();
		for(Elf_Shdr shdr : reader.readSectionHeaders()) {
			names.seek(shdr.sh_name);
			list.add(names.readZeroTerminatedString() + ":" + shdr.sh_type);
		}
		return list;
	}

	private static List<String> symbols(final ElfFileReader reader) throws IOException {
		final List<String> list = new ArrayList<String>();
		// Section 3 of the sample is .symtab. The callback returns true to walk every entry, and
		// it rethrows IOException from getName unchecked because the override declares no checked
		// exception.
		reader.processSymbolTable(reader.readSectionHeaders().get(3), new IElfSymCallback() {
			public boolean proccess(Elf_Sym sym, IByteBuffer strings, long symIndex) {
				try {
					list.add(symIndex + " " + sym.getName(strings) + " " + Long.toHexString(sym.st_value) + " " + sym.st_size + " " + sym.getTypeString() + " "
							+ sym.getBindString() + " " + sym.getVisibilityString() + " " + sym.st_shndx);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				return true;
			}
		});
		return list;
	}

	@Test
	public void recognisesOnlyElfFiles() throws IOException {
		// The 32-bit little-endian sample must be accepted. The other files must be rejected for
		// having no magic, for class byte 3, for being empty and for not existing.
		assertTrue(ElfFileReader.isSupportedFormat(ElfFileWriterTest.writeSample(tmp.newFile(), false, true)));
		File text = tmp.newFile();
		Files.write(text.toPath(), "This is a plain text file, not ELF.\n".getBytes());
		File badClass = tmp.newFile();
		Files.write(badClass.toPath(), new byte[] { 0x7f, 'E', 'L', 'F', 3, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		assertFalse(ElfFileReader.isSupportedFormat(text));
		assertFalse(ElfFileReader.isSupportedFormat(badClass));
		assertFalse(ElfFileReader.isSupportedFormat(tmp.newFile()));
		assertFalse(ElfFileReader.isSupportedFormat(new File(tmp.getRoot(), "missing")));
		// The constructor must not throw on a non-ELF file; the format check happens only when the
		// header is first requested.
		ElfFileReader reader = new ElfFileReader(text);
		try {
			reader.getElfHeader();
			fail("not ELF");
		} catch (UnrecognisedFileFormatException e) {
		}
		reader.close();
	}

	@Test
	public void readsTheHeaderInEitherClassAndByteOrder() throws IOException {
		for(boolean is64 : new boolean[] { false, true }) {
			// 32 bit big endian, 64 bit little endian
			ElfFileReader reader = sample(is64, is64);
			Elf_Ehdr hdr = reader.getElfHeader();
			assertEquals(is64, hdr.is64bit());
			// With is64 false the sample is big endian, so after the header is read the reader's
			// buffer must report big endian.
			assertEquals(!is64, reader.getBuffer().isBigEndian());
			// These expectations are type 2, machine 40, header size 52 or 64, program entry size
			// 32 or 56, section entry size 40 or 64, and string table index 6.
			assertEquals(Arrays.asList(2, 40, is64 ? 64 : 52, is64 ? 56 : 32, is64 ? 64 : 40, 6),
					Arrays.asList(hdr.e_type, hdr.e_machine, hdr.e_ehsize, hdr.e_phentsize, hdr.e_shentsize, hdr.e_shstrndx));
			assertEquals(1, hdr.e_version);
			assertEquals(7, hdr.getNumberOfSectionHeaders());
			assertEquals(2, hdr.getNumberOfSegmentHeaders());
			// Section data, then segment data (11 + 32 or 64 bytes), then the section table
			long data = hdr.e_ehsize + 11 + 11 + (is64 ? 72 + 48 + 64 : 48 + 24 + 32) + ElfFileWriterTest.SHSTRTAB.length;
			// For 32 bit, the data ends at 52 + 11 + 11 + 48 + 24 + 32 + 50 = 228. So e_shoff is
			// 228 + 11 + 32 = 271 and e_phoff is 271 + 7 * 40 = 551, with nothing between the
			// pieces.
			assertEquals(data + 11 + (is64 ? 64 : 32), hdr.e_shoff);
			assertEquals(hdr.e_shoff + 7 * hdr.e_shentsize, hdr.e_phoff);
			reader.close();
		}
	}

	@Test
	public void listsSectionsByNameAndOpensTheirData() throws IOException {
		ElfFileReader reader = sample(true, false);
		// Names come from the .shstrtab offsets 1, 9, 17, 25, 31 and 40 that writeSample gives
		// each section.
		assertEquals(Arrays.asList(":0", ".interp:1", ".strtab:3", ".symtab:2", ".rela:4", ".dynamic:6", ".shstrtab:3"), sectionNames(reader));
		Elf_Shdr strtab = reader.readSectionHeaders().get(2);
		// The .strtab data follows the 64-byte header and the 11 bytes of .interp data.
		assertEquals(64 + 11, strtab.sh_offset);
		assertEquals(11, strtab.sh_size);
		IByteBuffer data = reader.getSection(strtab);
		// Offset 6 skips the leading zero byte and main with its terminator.
		data.seek(6);
		assertEquals("data", data.readZeroTerminatedString());
		// getSection also accepts an index; section 1 is .interp.
		assertEquals("/lib/ld.so", reader.getSection(1).readZeroTerminatedString());
		// 7 is one past the last of the seven sections and -1 is negative, so both must throw
		// IOException.
		for(long index : new long[] { 7, -1 }) {
			try {
				reader.getSection(index);
				fail("index " + index);
			} catch (IOException e) {
			}
		}
		reader.close();
	}

	@Test
	public void listsSegmentsAndOpensTheirData() throws IOException {
		ElfFileReader reader = sample(false, true);
		List<Elf_Phdr> segments = reader.readProgramHeaders();
		assertEquals(2, segments.size());
		assertEquals("PT_INTERP", segments.get(0).getTypeString());
		// getFlagsString joins the names of the set flags with a plus sign, as PF_R+PF_W below
		// shows.
		assertEquals("PF_R", segments.get(0).getFlagsString());
		assertEquals("PT_DYNAMIC", segments.get(1).getTypeString());
		assertEquals("PF_R+PF_W", segments.get(1).getFlagsString());
		// 32 bytes is the 32-bit dynamic array of eight 4-byte words.
		assertEquals(32, segments.get(1).p_filesz);
		assertEquals("/lib/ld.so", reader.getSegment(segments.get(0)).readZeroTerminatedString());
		reader.close();
	}

	@Test
	public void walksASymbolTable() throws IOException {
		ElfFileReader reader = sample(true, true);
		// Entry 0 is the all-zero symbol. Info 0x12 splits into global binding and function type,
		// 0x21 into weak binding and object type, and other 2 gives hidden visibility.
		assertEquals(Arrays.asList("0  0 0 STT_NOTYPE STB_LOCAL STV_DEFAULT 0", "1 main 1000 42 STT_FUNC STB_GLOBAL STV_DEFAULT 1",
				"2 data 2000 8 STT_OBJECT STB_WEAK STV_HIDDEN 1"), symbols(reader));
		Elf_Shdr symtab = reader.readSectionHeaders().get(3);
		final int[] calls = { 0 };
		// Returning false stops the walk after the first symbol, so the callback runs exactly
		// once.
		reader.processSymbolTable(symtab, new IElfSymCallback() {
			public boolean proccess(Elf_Sym sym, IByteBuffer strings, long symIndex) {
				calls[0]++;
				return false;
			}
		});
		assertEquals(1, calls[0]);
		// getSymbol reads one entry by index without walking the table.
		assertEquals(0x2000, reader.getSymbol(symtab, 2).st_value);
		try {
			// The table holds three entries, so index 3 is past its end.
			reader.getSymbol(symtab, 3);
			fail("index past the table");
		} catch (IOException e) {
		}
		// With an entry size of 0 no entry can be located, and getSymbol must throw IOException.
		symtab.sh_entsize = 0;
		try {
			reader.getSymbol(symtab, 0);
			fail("entry size 0");
		} catch (IOException e) {
		}
		reader.close();
	}

	@Test
	public void walksARelocationSection() throws IOException {
		final List<String> list = new ArrayList<String>();
		for(boolean is64 : new boolean[] { false, true }) {
			ElfFileReader reader = sample(is64, false);
			// Section 4 is .rela; each entry is rendered as offset, info and addend, then symbol
			// and type.
			reader.processRelocationSection(reader.readSectionHeaders().get(4), new IElfRelCallback() {
				public void process(Elf_Rel rel) {
					list.add(Long.toHexString(rel.r_offset) + " " + Long.toHexString(rel.r_info) + " " + rel.r_addend
							+ " " + rel.r_sym() + " " + Integer.toHexString(rel.r_type()));
				}
			});
			reader.close();
		}
		// 32-bit info 0x102 splits into symbol 1 and type 2 in the low 8 bits. 64-bit info
		// 0x100000102 splits into symbol 1 and type 0x102 in the low 32 bits. The negative addend
		// -4 survives both big-endian layouts.
		assertEquals(Arrays.asList("100 102 -4 1 2", "104 201 8 2 1", "100 100000102 -4 1 102", "104 200000001 8 2 1"), list);
		// An Elf_Rel built from values splits info the 32-bit way: 0x1202 gives symbol 0x12 and
		// type 2.
		Elf_Rel rel = new Elf_Rel(0x100, 0x1202, 0);
		assertEquals(0x12, rel.r_sym());
		assertEquals(2, rel.r_type());
	}

	@Test
	public void walksTheDynamicArrayToDtNull() throws IOException {
		ElfFileReader reader = sample(false, false);
		final List<Long> list = new ArrayList<Long>();
		// Records offset, tag and value, and stops at tag 1 (DT_NEEDED), so a walk that starts at
		// the array's head sees only its first entry.
		IElfDynCallback all = new IElfDynCallback() {
			public boolean process(Elf_Dyn dyn, long offset) {
				list.addAll(Arrays.asList(offset, dyn.d_tag, dyn.d_value));
				return dyn.d_tag != 1;
			}
		};
		Elf_Shdr dynamic = reader.readSectionHeaders().get(5);
		reader.processDynamicSection(dynamic, all);
		assertEquals(Arrays.asList(dynamic.sh_offset, 1L, 6L), list);
		// Moving the start 8 bytes skips the first 32-bit entry. The walk then sees 0x70000001,
		// reaches DT_NULL, passes it to the callback and stops, so the trailing 5, 9 entry is
		// never read.
		dynamic.sh_offset += 8;
		list.clear();
		reader.processDynamicSection(dynamic, all);
		Elf_Phdr segment = reader.readProgramHeaders().get(1);
		// The segment still starts at the array's head, so its walk stops again at the first
		// entry.
		reader.processDynamicSegment(segment, all);
		long o = segment.p_offset;
		assertEquals(Arrays.asList(dynamic.sh_offset, 0x70000001L, 72L, dynamic.sh_offset + 8, 0L, 0L, o, 1L, 6L), list);
		reader.close();
	}

	@Test
	public void readsThroughTheCacheAndTheTimedFile() throws Exception {
		File file = ElfFileWriterTest.writeSample(tmp.newFile(), false, true);
		ElfFileReader plain = new ElfFileReader(file);
		// Blocks of 16 bytes, closed 100 ms after each open
		ElfFileReader cached = new ElfFileReader(file, 4, 16, 100);
		try {
			// The cached reader must give exactly the same listings as the plain one.
			assertEquals(sectionNames(plain), sectionNames(cached));
			assertEquals(symbols(plain), symbols(cached));
			assertEquals(plain.getElfHeader().e_phoff, cached.getElfHeader().e_phoff);
			// Sleeping for three times the 100 ms delay leaves the timer time to close the file.
			Thread.sleep(300);
			// Closed by now: the next uncached read opens the file again
			assertEquals("/lib/ld.so", cached.getSegment(cached.readProgramHeaders().get(0)).readZeroTerminatedString());
			Thread.sleep(300);
			// Moving the modification time back 10 seconds makes the file differ from when it was
			// opened, so the next read that reaches the file must throw.
			assertTrue(file.setLastModified(file.lastModified() - 10000));
			try {
				cached.getSection(1).readZeroTerminatedString();
				fail("file modified since opening");
			} catch (IOException e) {
			}
		} finally {
			plain.close();
			cached.close();
			// Stops the static timer so that no timer thread outlives this part of the test.
			ImageReaderTimer.close();
		}
		// Its own writes are no change to the file; closed after the timer, it starts no new timer
		File rw = tmp.newFile();
		// The file is backdated first, so the buffer's own write below changes the modification
		// time it later compares.
		assertTrue(rw.setLastModified(rw.lastModified() - 10000));
		TimerFileByteBuffer written = new TimerFileByteBuffer(rw, "rw", 100);
		written.write4bytes(1);
		// Waiting past the 100 ms delay means length has to reopen the file after the write
		// changed its time.
		Thread.sleep(300);
		assertEquals(4, written.length());
		ImageReaderTimer.close();
		written.close();
		// Finds the timer thread by name and requires it to end within a second, showing that the
		// later close started no new timer.
		for(Thread thread : Thread.getAllStackTraces().keySet()) {
			if(thread.getName().equals("ImageReader - Timer Thread")) {
				thread.join(1000);
				assertFalse(thread.isAlive());
			}
		}
	}

	@Test
	public void readsAnArmHeaderBackAsMachine40() throws IOException {
		// Class 1 and encoding 1 give a 32-bit little-endian header of 52 bytes, which exactly
		// fills the buffer.
		byte[] ident = { 0x7f, 'E', 'L', 'F', 1, 1, 1, ArmElf_Ehdr.ELFOSABI_ARM_AEBI, 0, 0, 0, 0, 0, 0, 0, 0 };
		DataByteBuffer buffer = new DataByteBuffer(new byte[52]);
		// The header is written with ArmElf_Ehdr and read back by the generic parser, which must
		// see machine 40, the entry point, and the EABI version bits in e_flags.
		new ArmElf_Ehdr(ident, 2, 1, 0x8000, 0, 0, 0x05000000, 52, 0, 0, 0, 0, 0).write(buffer);
		Elf_Ehdr hdr = new Elf_Ehdr(buffer);
		assertEquals(40, hdr.e_machine);
		assertEquals(0x8000, hdr.e_entry);
		assertEquals(0x05000000, hdr.e_flags & ArmElf_Ehdr.EF_ARM_EABIMASK);
		// The AEABI's first processor-specific segment type
		assertEquals(Elf_Phdr.PT_LOPROC, ArmElf_Phdr.PT_ARM_ARCHEXT);
	}
}
