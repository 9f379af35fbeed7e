/*
 * Opens the file named by the first argument with ElfFileReader and prints the header's class,
 * byte order, type and machine. It then prints one line per section header, with the name looked
 * up in the section-name string table, and one line per program header with its type and flags. A
 * file that fails the header check gets a one-line message instead, and the reader is closed
 * either way.
 */
import com.belbelio.imagereaders.UnrecognisedFileFormatException;
import com.belbelio.imagereaders.elf.ElfFileReader;
import com.belbelio.imagereaders.elf.Elf_Ehdr;
import com.belbelio.imagereaders.elf.Elf_Phdr;
import com.belbelio.imagereaders.elf.Elf_Shdr;
import com.belbelio.imagereaders.fileio.IByteBuffer;

import java.io.File;

/**
 * Prints an ELF file's header, sections and segments.
 * Run after mvn -B package: java -cp target/classes examples/ElfInfo.java FILE
 */
public class ElfInfo {
	public static void main(String[] args) throws Exception {
		ElfFileReader reader = new ElfFileReader(new File(args[0]));
		try {
			Elf_Ehdr hdr = reader.getElfHeader();
			System.out.println("Class: " + (hdr.is64bit() ? "ELF64" : "ELF32"));
			// A parsed header always has e_ident[5] of 1 or 2, so every value other than 2 prints
			// as little endian.
			System.out.println("Data: " + (hdr.e_ident[5] == 2 ? "big endian" : "little endian"));
			System.out.println("Type: " + hdr.e_type);
			System.out.println("Machine: " + hdr.e_machine);
			IByteBuffer names = reader.getSectionHeaderStringTable();
			for(Elf_Shdr shdr : reader.readSectionHeaders()) {
				String name = "";
				// When the reader returns no string table, each section prints with an empty name.
				if(names != null) {
					// sh_name is a byte offset into the string table, so the name is read from
					// there up to its zero byte.
					names.seek(shdr.sh_name);
					name = names.readZeroTerminatedString();
				}
				System.out.println("Section " + name + " type " + shdr.sh_type);
			}
			for(Elf_Phdr phdr : reader.readProgramHeaders())
				System.out.println("Segment " + phdr.getTypeString() + " " + phdr.getFlagsString());
		} catch (UnrecognisedFileFormatException e) {
			System.out.println(args[0] + " is not an ELF file");
		} finally {
			// This is in finally so the file is released even when the header check throws.
			reader.close();
		}
	}
}
