/*
 * Applet exposing XMLDSigEngine's sign, remove and verify to the page. Each call builds a new
 * engine. Errors are printed with their stack trace to standard output instead of being thrown.
 */
package md.deeplace.xsig.applet;

import java.applet.Applet;

import md.deeplace.xsig.xmldsig.XMLDSigEngine;

public class SignApplet extends Applet{

  private SecurityManager secManager;

  public void init(){
    // the page's calls need the sandbox off while the applet lives; destroy() puts it back
    secManager = System.getSecurityManager();
    System.setSecurityManager(null);
  }

  public void start(){
    System.out.println("SignApplet Ver2.5\n:: LOADING...");
  }

  public void stop(){
    System.out.println(":: STOPPING...");
  }

  public void destroy(){
    System.out.println(":: UNLOADING...");
    if(secManager != null){
      System.setSecurityManager(secManager);
    }
  }

  /**
   * On failure this returns the exception message in place of the signed XML. The caller cannot
   * tell a result from an error by type alone, and the message may be null.
   */
  public String sign(String docXML, String custXML){
    try{
      XMLDSigEngine xmlDSigner = new XMLDSigEngine();
      return xmlDSigner.sign(docXML, custXML);
    }
    catch(Exception e){
      System.out.println(
        "The applet has encountered an error.\n" +
        "\tError Message: " + e.getMessage() + "\n" +
        "\tStack Trace:"
      );
      e.printStackTrace(System.out);
      return e.getMessage();
    }
  }

  /**
   * Same error handling as sign: the message of any exception comes back as the return value.
   */
  public String remove(String docXML, String custXML){
    try{
      XMLDSigEngine xmlDSigner = new XMLDSigEngine();
      return xmlDSigner.remove(docXML, custXML);
    }
    catch(Exception e){
      System.out.println(
        "The applet has encountered an error.\n" +
        "\tError Message: " + e.getMessage() + "\n" +
        "\tStack Trace:"
      );
      e.printStackTrace(System.out);
      return e.getMessage();
    }
  }

  /**
   * Any exception counts as a failed verification and gives false.
   */
  public boolean verify(String signedXML){
    try{
      XMLDSigEngine xmlDSigner = new XMLDSigEngine();
      return xmlDSigner.verify(signedXML);
    }
    catch(Exception e){
      System.out.println(
        "The applet has encountered an error.\n" +
        "\tError Message: " + e.getMessage() + "\n" +
        "\tStack Trace:"
      );
      e.printStackTrace(System.out);
      return false;
    }
  }

}
