package com.belbelio.imagereaders.elf;

/**
 * .dynamic section callback
 */
public interface IElfDynCallback {
	/**
	 * Return false to stop; offset is where the entry starts in the file buffer.
	 */
	public boolean process(Elf_Dyn dyn, long offset);
}
