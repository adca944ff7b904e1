/*
 * Checks the file helpers. copyFile creates missing folders and fails when a folder in the
 * destination path is a file, and deleteDir removes a whole non-empty tree. It also checks that
 * the file and string hash generators give the same Base64 digest for the same three characters.
 */
package md.deeplace.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import md.deeplace.util.crypto.digest.FileHashSumGenerator;
import md.deeplace.util.crypto.digest.StringHashSumGenerator;
import md.deeplace.util.file.FileReader;
import md.deeplace.util.file.FileUtil;
import md.deeplace.util.file.FileWriter;

import org.junit.Test;

public class UtilTest {

  @Test
  public void copyFileCreatesFoldersAndDeleteDirRemovesThem() throws Exception {
    // nanoTime gives each run its own folder under the temp directory.
    File root = new File(System.getProperty("java.io.tmpdir"), "util-test-" + System.nanoTime());
    File src = new File(root, "src.txt");
    FileUtil.createDir(root.getPath());
    new FileWriter(src).write("abc");
    // x and y do not exist yet; copyFile must create them.
    FileUtil.copyFile(src.getPath(), root.getPath() + "/x/y/dest.txt");
    assertEquals("abc", new FileReader(new File(root, "x/y/dest.txt")).getString());
    try {
      FileUtil.copyFile(src.getPath(), src.getPath() + "/dest.txt");
      fail("copied into a file");
    } catch (IOException e) {
      // the destination's folder is a file
    }
    // root still holds src.txt and x/y/dest.txt, so the removal must be recursive.
    FileUtil.deleteDir(root.getPath());
    assertFalse(root.exists());
  }

  @Test
  public void base64SHA1OfFileAndString() throws Exception {
    File file = File.createTempFile("hash", ".txt");
    file.deleteOnExit();
    new FileWriter(file).write("abc");
    assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", new FileHashSumGenerator().compute(file.getPath()));
    // Both generators must agree, so the file hash covers exactly the bytes FileWriter wrote.
    assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", new StringHashSumGenerator().compute("abc"));
  }
}
