/*
 * Holds a target File and writes byte arrays or strings to it, replacing any existing content; a
 * constructor or setFile must set the file before write is called.
 */
package md.deeplace.util.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileWriter{

  private File file;

  public FileWriter(){
  }

  public FileWriter(File file) throws FileNotFoundException, IOException{
    this.setFile(file);
  }

  public FileWriter(String filePath) throws FileNotFoundException, IOException{
    this.setFile(filePath);
  }

  public void setFile(File file) throws FileNotFoundException, IOException{
    this.file = file;
  }

  public void setFile(String filePath) throws FileNotFoundException, IOException{
    this.file = new File(filePath);
  }

  public void write(byte[] content) throws FileNotFoundException, IOException{
    // The stream opens in overwrite mode and closes in finally, so it is released even when the
    // write fails.
    FileOutputStream fos = new FileOutputStream(file.getPath());
    try{
      fos.write(content);
    }
    finally{
      fos.close();
    }
  }

  public void write(String content) throws FileNotFoundException, IOException{
    // Encodes with the platform default charset, so non-ASCII text can give different bytes on
    // different machines.
    write(content.getBytes());
  }

}
