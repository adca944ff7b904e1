/*
 * Static helpers for normalising paths, copying files, and recursively creating and deleting
 * directories; the String overloads route through getPath before delegating to the File versions.
 */
package md.deeplace.util.file;

import java.io.File;

public class FileUtil{

  public static final String fsep = java.io.File.separator;

  public static String getPath(String path){
    // Forward slashes become the platform separator, e.g. "a/b" becomes "a\b" on Windows, and the
    // result is made absolute against the working directory.
    path = path.replace("/", fsep);
    return new File(path).getAbsolutePath();
  }

  public static String getWorkDir(){
    return System.getProperty("user.dir");
  }

  public static void copyFile(File srcFile, File destFile) throws Exception{
    if(!srcFile.isFile()){
      throw new Exception("The source file object is not a file.");
    }

    if(destFile.exists() && !destFile.isFile()){
      throw new Exception("The destination file object is not a file.");
    }

    // The destination's parent chain is created before writing, because FileOutputStream cannot
    // create missing directories.
    String destDirPath = destFile.getParent();
    if(destDirPath != null){
      createDir(destDirPath);
    }

    byte[] fileContent = new FileReader(srcFile).getBytes();
    new FileWriter(destFile).write(fileContent);
  }

  public static void copyFile(String srcFilePath, String destFilePath) throws Exception{
    copyFile(new File(getPath(srcFilePath)), new File(getPath(destFilePath)));
  }

  public static void createDir(File dir){
    if(!dir.exists()){
      // Recurses up through the parents until one exists, then creates each level on the way back
      // down.
      createDir(new File(getPath(dir.getParent())));
      dir.mkdir();
    }
  }

  public static void createDir(String dirPath){
    createDir(new File(getPath(dirPath)));
  }

  public static void deleteDir(File path){
    if(path.exists()){
      if(path.isDirectory()){
        File[] files = path.listFiles();
        // Children go first, because delete removes a directory only once it is empty.
        for(int i=0; i<files.length; i++){
          if(files[i].isDirectory()){
            deleteDir(files[i]);
          }
          else{
            files[i].delete();
          }
        }
      }
      path.delete();
    }
  }

  public static void deleteDir(String dirPath){
    deleteDir(new File(getPath(dirPath)));
  }

}
