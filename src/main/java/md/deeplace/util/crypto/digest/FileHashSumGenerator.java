/*
 * Reads a whole file into memory through FileReader, hashes its bytes with the inherited SHA-1
 * digest and returns that digest as Base64 text.
 */
package md.deeplace.util.crypto.digest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import md.deeplace.util.file.FileReader;

public class FileHashSumGenerator extends HashSumGenerator{

  public String compute(File file) throws NoSuchAlgorithmException, FileNotFoundException, IOException{
    byte[] fileContent = new FileReader(file).getBytes();
    byte[] digest = digest(fileContent);
    return toBase64(digest);
  }

  /**
   * The path is wrapped in a File unchanged, so a relative path resolves against the working
   * directory.
   */
  public String compute(String filePath) throws NoSuchAlgorithmException, FileNotFoundException, IOException{
    File file = new File(filePath);
    return compute(file);
  }

}
