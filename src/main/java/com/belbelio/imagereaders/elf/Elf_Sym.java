/*
 * Holds one symbol table entry. It reads or writes the entry at the buffer's current position in
 * the 32-bit or 64-bit layout, unpacks the packed binding, type and visibility fields, and names
 * them for display. Callers such as ElfFileReader.processSymbolTable seek to each entry before
 * constructing one, and getName resolves st_name against a separate string table buffer.
 */
package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.IOException;

/**
 * This class abstracts out the I/O to read and write a elf symbol entry
 */
public class Elf_Sym {
	public static final int STB_LOCAL = 0;
	public static final int STB_GLOBAL = 1;
	public static final int STB_WEAK = 2;
	
	public static final int STB_LOOS = 10;
	public static final int STB_HIOS = 12;
	public static final int STB_LOPROC = 13;
	public static final int STB_HIPROC = 15;
	
	public static final int STT_NOTYPE = 0;
	public static final int STT_OBJECT = 1;
	public static final int STT_FUNC = 2;
	public static final int STT_SECTION = 3;
	public static final int STT_FILE = 4;
	public static final int STT_COMMON = 5;
	public static final int STT_TLS = 6;
	
	public static final int STT_LOOS = 10;
	public static final int STT_HIOS = 12;
	public static final int STT_LOPROC = 13;
	public static final int STT_HIPROC = 15;
	
	public static final int STV_DEFAULT = 0;
	public static final int STV_INTERNAL = 1;
	public static final int STV_HIDDEN = 2;
	public static final int STV_PROTECTED = 3;
	
	public long st_name; //! Offset into the string table to read the name from
	public long st_value; //! Value (e.g. address) of the symbol
	public long st_size; //! size of the data referred to
	public short st_info; //! Binding and type attributes
	public short st_other; //! visibility
	public int st_shndx; //! Section index that contains the symbol
	
	/**
	 * There is no seek here. The 64-bit form reads 4+1+1+2+8+8 = 24 bytes, with info, other and
	 * shndx before value and size; the 32-bit form reads 4+4+4+1+1+2 = 16 bytes, with those three
	 * last.
	 */
	public Elf_Sym(IByteBuffer buffer, boolean is64Bit) throws IOException {
		if(is64Bit) {
			st_name = buffer.read4bytesUnsigned();
			st_info = buffer.read1byteUnsigned();
			st_other = buffer.read1byteUnsigned();
			st_shndx = buffer.read2bytesUnsigned();
			st_value = buffer.read8bytesUnsigned();
			st_size = buffer.read8bytesUnsigned();
		} else {
			st_name = buffer.read4bytesUnsigned();
			st_value = buffer.read4bytesUnsigned();
			st_size = buffer.read4bytesUnsigned();
			st_info = buffer.read1byteUnsigned();
			st_other = buffer.read1byteUnsigned();
			st_shndx = buffer.read2bytesUnsigned();
		}
	}
	public Elf_Sym(long name, short info, short other, int shndx, long value, long size) {
		this.st_name = name;
		this.st_info = info;
		this.st_other = other;
		this.st_shndx = shndx;
		this.st_value = value;
		this.st_size = size;
	}
	/**
	 * Emits the fields in the same order the constructor reads them for each class.
	 */
	public void write(IByteBuffer buffer, boolean is64Bit) throws IOException {
		if(is64Bit) {
			buffer.write4bytesUnsigned(st_name);
			buffer.write1byteUnsigned(st_info);
			buffer.write1byteUnsigned(st_other);
			buffer.write2bytesUnsigned(st_shndx);
			buffer.write8bytesUnsigned(st_value);
			buffer.write8bytesUnsigned(st_size);
		} else {
			buffer.write4bytesUnsigned(st_name);
			buffer.write4bytesUnsigned(st_value);
			buffer.write4bytesUnsigned(st_size);
			buffer.write1byteUnsigned(st_info);
			buffer.write1byteUnsigned(st_other);
			buffer.write2bytesUnsigned(st_shndx);
		}
	}
	/**
	 * st_info packs binding in the high nibble and type in the low one: 0x12 gives bind 1
	 * (STB_GLOBAL) and type 2 (STT_FUNC).
	 */
	public int st_type() {
		return st_info & 0x0f;
	}
	public int st_bind() {
		return st_info >> 4;
	}
	public int st_visibility() {
		// Only the low two bits count; st_other 0x06 gives 2, STV_HIDDEN.
		return st_other & 0x03;
	}
	public String getName(IByteBuffer stringTable) throws IOException {
		// st_name is an offset from the start of the string table buffer; seeking moves that
		// buffer's position, which other readers of it must not rely on.
		stringTable.seek(st_name);
		return stringTable.readZeroTerminatedString();
	}
	public String getBindString() {
		int bind = st_bind();
		// Only the bounds of the OS and processor ranges have names; a binding inside a range,
		// such as 11, reports "Unknown (11)".
		switch(bind) {
		case STB_LOCAL: return "STB_LOCAL";
		case STB_GLOBAL: return "STB_GLOBAL";
		case STB_WEAK: return "STB_WEAK";
		case STB_LOOS: return "STB_LOOS";
		case STB_HIOS: return "STB_HIOS";
		case STB_LOPROC: return "STB_LOPROC";
		case STB_HIPROC: return "STB_HIPROC";
		}
		return "Unknown (" + bind + ")";
	}
	public String getTypeString() {
		int type = st_type();
		// As with binding, values inside the OS or processor ranges, such as 14, fall through to
		// "Unknown (14)".
		switch(type) {
		case STT_NOTYPE: return "STT_NOTYPE";
		case STT_OBJECT: return "STT_OBJECT";
		case STT_FUNC: return "STT_FUNC";
		case STT_SECTION: return "STT_SECTION";
		case STT_FILE: return "STT_FILE";
		case STT_COMMON: return "STT_COMMON";
		case STT_TLS: return "STT_TLS";
		case STT_LOOS: return "STT_LOOS";
		case STT_HIOS: return "STT_HIOS";
		case STT_LOPROC: return "STT_LOPROC";
		case STT_HIPROC: return "STT_HIPROC";
		}
		return "Unknown (" + type + ")";
	}
	public String getVisibilityString() {
		int visibility = st_visibility();
		switch(visibility) {
		case STV_DEFAULT: return "STV_DEFAULT";
		case STV_INTERNAL: return "STV_INTERNAL";
		case STV_HIDDEN: return "STV_HIDDEN";
		case STV_PROTECTED: return "STV_PROTECTED";
		}
		return "Unknown (" + visibility + ")";
	}
}
