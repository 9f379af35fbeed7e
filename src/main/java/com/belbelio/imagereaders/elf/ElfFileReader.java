package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.IImageReader;
import com.belbelio.imagereaders.UnrecognisedFileFormatException;
import com.belbelio.imagereaders.fileio.CachingByteBuffer;
import com.belbelio.imagereaders.fileio.FileByteBuffer;
import com.belbelio.imagereaders.fileio.IByteBuffer;
import com.belbelio.imagereaders.fileio.TimerFileByteBuffer;
import com.belbelio.imagereaders.fileio.VirtualByteBuffer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstraction layer for reading ELF files.
 * Assumes that normally only sections or program entries are read. Accessor methods create
 * new ByteBuffer objects on each access (see IByteBuffer interface).
 */
public class ElfFileReader implements IImageReader {
	/**
	 * All reads go through buffer; fileBuffer is kept so close can reach the file under any
	 * wrapper.
	 */
	private final FileByteBuffer fileBuffer;
	private final IByteBuffer buffer;
	/**
	 * Parsed on the first getElfHeader call and reused afterwards.
	 */
	private Elf_Ehdr elfHeader;

	public ElfFileReader(File fileName) {
		// No caching here: buffer and fileBuffer are the same object.
		fileBuffer = new FileByteBuffer(fileName, "r");
		buffer = fileBuffer;
	}
	/**
	 * Initializes the reader
	 * WARNING: a reader does not implement the \c Closeable interface. Therefore, you must 
	 * manually call the \c close method when you are finished with the interface.
	 * @param fileName The ELF file to read
	 * @param numberOfEntriesCached Number of blocks to cache
	 * @param cacheBufferLength Length of each cached block
	 * @param cacheTimeoutInMilliseconds Timeout passed to the underlying timed file buffer
	 */
	public ElfFileReader(File fileName, int numberOfEntriesCached, long cacheBufferLength, int cacheTimeoutInMilliseconds) throws IOException{
		this.fileBuffer = new TimerFileByteBuffer(fileName, "r", cacheTimeoutInMilliseconds);
		this.buffer = new CachingByteBuffer(fileBuffer, numberOfEntriesCached, cacheBufferLength);
	}
	/**
	 * Returns a list of all the section headers in the ELF file.
	 */
	public List<Elf_Shdr> readSectionHeaders() throws IOException {
		Elf_Ehdr hdr = getElfHeader();
		// A count of zero yields an empty list.
		int number = (int)hdr.getNumberOfSectionHeaders();
		List<Elf_Shdr> list = new ArrayList<Elf_Shdr>();
		if(number > 0) {
			for(int i = 0;i < number;i++)
				list.add(new Elf_Shdr(buffer, hdr, i));
		}
		return list;
	}
	/**
	 * Returns a list of all the program headers in the ELF file
	 */
	public List<Elf_Phdr> readProgramHeaders() throws IOException {
		Elf_Ehdr hdr = getElfHeader();
		int number = (int)hdr.getNumberOfSegmentHeaders();
		List<Elf_Phdr> list = new ArrayList<Elf_Phdr>();
		for(int i = 0;i < number;i++)
			list.add(new Elf_Phdr(buffer, hdr, i));
		return list;
	}
	/**
	 * Loads a symbol table and calls the provided callback for every symbol in the table,
	 * until the callback returns false.
	 * @param shdr The symbol table section to load
	 * @param callBack Callback for each symbol. WARNING: do not use the buffer passed to the callback outside of the callback.
	 * @throws IOException
	 */
	public void processSymbolTable(Elf_Shdr shdr, IElfSymCallback callBack) throws IOException {
		Elf_Ehdr hdr = getElfHeader();
		// Note: the link field points to the string table required to read the symbol names
		IByteBuffer strings = getSection(shdr.sh_link);
		// The entry size must be positive; see entryCount.
		long number = entryCount(shdr);
		boolean is64bit = hdr.is64bit();
		// Each entry is found by an absolute seek, so a callback that moves the shared buffer does
		// not shift the next read. The walk stops early when the callback returns false.
		for(long i = 0;i < number;i++) {
			buffer.seek(shdr.sh_offset + i*shdr.sh_entsize);
			if(!callBack.proccess(new Elf_Sym(buffer, is64bit), strings, i))
				break;
		}
	}
	public Elf_Sym getSymbol(Elf_Shdr shdr, long symbolIndex) throws IOException {
		Elf_Ehdr hdr = getElfHeader();
		long number = entryCount(shdr);
		// Indexes at or past the entry count are rejected before any read.
		if(symbolIndex >= number)
			throw new IOException("Symbol index " + symbolIndex + " exceeds number of entries in the symbol table");
		buffer.seek(shdr.sh_offset + symbolIndex*shdr.sh_entsize);
		return new Elf_Sym(buffer, hdr.is64bit());
	}
	/**
	 * Processes every entry in a relocation section
	 * @param shdr Relocation section to read
	 * @param callBack Callback for each entry
	 * @throws IOException
	 */
	public void processRelocationSection(Elf_Shdr shdr, IElfRelCallback callBack) throws IOException {
		Elf_Ehdr hdr = getElfHeader();
		long number = entryCount(shdr);
		boolean is64bit = hdr.is64bit();
		// Section type 4 (SHT_RELA) carries explicit addends
		boolean isRela = shdr.sh_type == 4L;
		// Every entry is passed on; the callback cannot stop the walk.
		for(long i = 0;i < number;i++) {
			buffer.seek(shdr.sh_offset + i * shdr.sh_entsize);
			callBack.process(new Elf_Rel(buffer, is64bit, isRela));
		}
	}
	/**
	 * Processes all the dynamic definitions in the file
	 * @param shdr dynamic section header
	 */
	public void processDynamicSection(Elf_Shdr shdr, IElfDynCallback callBack) throws IOException {
		Elf_Ehdr hdr = getElfHeader();
		boolean is64bit = hdr.is64bit();
		buffer.seek(shdr.sh_offset);
		// Entries are read back to back, so the callback must leave the buffer position where it
		// found it. The DT_NULL entry itself still reaches the callback.
		do {
			// The offset given to the callback is where this entry starts in the file buffer.
			long position = buffer.position();
			Elf_Dyn entry = new Elf_Dyn(buffer, is64bit);
			if(!callBack.process(entry, position))
				break;
			// A tag of 0 (DT_NULL) marks the end of the dynamic array
			if(entry.d_tag == 0L)
				break;
		} while(true);
	}
	public void processDynamicSegment(Elf_Phdr phdr, IElfDynCallback callBack) throws IOException {
		Elf_Ehdr hdr = getElfHeader();
		boolean is64bit = hdr.is64bit();
		// Same walk as processDynamicSection, started from the segment's file offset.
		buffer.seek(phdr.p_offset);
		do {
			long position = buffer.position();
			Elf_Dyn entry = new Elf_Dyn(buffer, is64bit);
			if(!callBack.process(entry, position))
				break;
			// A tag of 0 (DT_NULL) marks the end of the dynamic array
			if(entry.d_tag == 0L)
				break;
		} while(true);
	}
	/**
	 * Opens a given section for reading
	 * @param shdr The section to open
	 * @return A byte buffer for the section
	 */
	public IByteBuffer getSection(Elf_Shdr shdr) throws IOException {
		// The view spans sh_size bytes from sh_offset of the shared buffer.
		return new VirtualByteBuffer(buffer, shdr.sh_offset, shdr.sh_size);
	}
	/**
	 * Opens a given section for reading
	 * @param index The index of the section to open
	 * @return A byte buffer for the section
	 */
	public IByteBuffer getSection(long index) throws IOException {
		Elf_Ehdr hdr = getElfHeader();
		if(index < 0 || index >= hdr.getNumberOfSectionHeaders())
			throw new IOException();
		// Reads the section header at that index, then opens its data.
		return getSection(new Elf_Shdr(this.buffer, hdr, index));
	}
	public IByteBuffer getSegment(Elf_Phdr header) throws IOException {
		return new VirtualByteBuffer(buffer, header.p_offset, header.p_filesz);
	}
	/**
	 * @return A byte buffer to the string table containing the section headers
	 */
	public IByteBuffer getSectionHeaderStringTable() throws IOException {
		Elf_Ehdr header = getElfHeader();
		// Index 0 means there is no table, so callers must handle null.
		if(header.e_shstrndx == 0)
			// No string table section or section headers
			return null;
		return getSection(header.e_shstrndx);
	}
	/**
	 * Returns the ELF file header of the file
	 */
	public Elf_Ehdr getElfHeader() throws UnrecognisedFileFormatException, IOException {
		if(elfHeader == null) {
			elfHeader = new Elf_Ehdr(buffer);
		}
		return elfHeader;
	}
	/**
	 * Closes the file reader. Note that this reader does not extend the \c Closeable interface, and therefore is not
	 * closed by the virtual machine automatically.
	 * @throws IOException
	 */
	public void close() throws IOException {
		fileBuffer.close();
	}
	/**
	 * @param file
	 * @return true if an ELF header could be read from the file
	 */
	public static boolean isSupportedFormat(File file) {
		ElfFileReader reader = new ElfFileReader(file);
		// Any IOException, including UnrecognisedFileFormatException, yields false; the file is
		// closed either way and close failures are ignored.
		try {
			// Reading the file header will throw an IOException on invalid elf files
			reader.getElfHeader();
		} catch (IOException e) {
			return false;
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		return true;
	}
	public IByteBuffer getBuffer()
	{
		return this.buffer;
	}
	private static long entryCount(Elf_Shdr shdr) throws IOException {
		// Guards the division below. Example: sh_size 160 with sh_entsize 16 gives 10 entries, and
		// leftover bytes are dropped.
		if(shdr.sh_entsize <= 0)
			throw new IOException("Invalid entry size " + shdr.sh_entsize + " in section table");
		return shdr.sh_size / shdr.sh_entsize;
	}
}
