package com.belbelio.imagereaders.elf;

import com.belbelio.imagereaders.fileio.IByteBuffer;

/**
 * CallBack class to interpret symbol table entries in an elf file
 */
public interface IElfSymCallback {
	/**
	 * Return false to stop; strings is the linked string table and symIndex the entry's index in
	 * the table.
	 */
	boolean proccess(Elf_Sym sym, IByteBuffer strings, long symIndex);
}
