/*
 * Gets each relocation entry in turn; returning void, it cannot stop early.
 */
package com.belbelio.imagereaders.elf;

public interface IElfRelCallback {
	public void process(Elf_Rel rel);
}
