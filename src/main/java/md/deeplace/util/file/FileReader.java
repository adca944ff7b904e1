/*
 * Loads a file's full contents into a byte array held by the instance; the file-taking
 * constructors read at once, and getBytes and getString return the last read result.
 */
package md.deeplace.util.file;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileReader{

  private byte[] fileContent;

  public FileReader(){
  }

  public FileReader(File file) throws FileNotFoundException, IOException{
    read(file);
  }

  public FileReader(String filePath) throws FileNotFoundException, IOException{
    read(filePath);
  }

  public void read(File file) throws FileNotFoundException, IOException{
    FileInputStream fis = new FileInputStream(file);
    try{
      // The buffer is sized from the file length at open time; readFully throws EOFException if
      // the file turns out shorter.
      fileContent = new byte[(int)file.length()];
      new DataInputStream(fis).readFully(fileContent);
    }
    finally{
      fis.close();
    }
  }

  public void read(String filePath) throws FileNotFoundException, IOException{
    File file = new File(filePath);
    this.read(file);
  }

  /**
   * Returns null if nothing has been read, e.g. after the no-argument constructor.
   */
  public byte[] getBytes(){
    return fileContent;
  }

  public String getString(){
    // Decodes with the platform default charset.
    return new String(fileContent);
  }

}
