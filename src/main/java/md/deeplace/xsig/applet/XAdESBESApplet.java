/*
 * Applet that makes XAdES-BES signatures over a document's hash, called from page JavaScript. sign
 * hashes the document and has XAdESBES sign that Base64 digest for the customer. checkIntegrity
 * recomputes the hash and compares it with the string the signature holds, while verify checks the
 * signature itself through XMLDSigEngine. Errors are recorded for getLastErrorCode and
 * getLastErrorMessage. They are then rethrown with an empty message, so the page reads the detail
 * from those getters.
 */
package md.deeplace.xsig.applet;

import java.applet.Applet;

import md.deeplace.util.crypto.digest.StringHashSumGenerator;
import md.deeplace.xsig.log.LogFactory;
import md.deeplace.xsig.xades.XAdESBES;
import md.deeplace.xsig.xmldsig.XMLDSigEngine;

import netscape.javascript.JSObject;

public class XAdESBESApplet extends Applet{

  private SecurityManager secManager;
  private int lastErrCode = 0;
  private String lastErrMessage = "";

  public void init(){
    // the page's calls need the sandbox off while the applet lives; destroy() puts it back
    secManager = System.getSecurityManager();
    System.setSecurityManager(null);
  }

  public void start(){
    System.out.println("XAdESBESApplet Ver1.2\n:: LOADING...");
    JSObject jsWindow = JSObject.getWindow(this);
    // Looks up the element with id "jsFunction"; when no such element exists, eval yields null and
    // the callback is skipped.
    JSObject jsFunction = (JSObject)jsWindow.eval("document.getElementById(\"jsFunction\")");

    // calls the page's JavaScript function named by the "jsFunction" element's value
    if( (jsWindow != null) && (jsFunction != null) ){
      try{
        jsWindow.call(jsFunction.getMember("value").toString(), null);
      } catch(Exception ex){
        ex.printStackTrace();
      }
    }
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

  private void handleException(Exception err){
    lastErrCode = 1;
    lastErrMessage = (err.getMessage() != null) ? err.getMessage().trim() : err.toString();
    String msg = LogFactory.formatException(err);
    System.out.println(msg);
  }

  private void initErr(){
    lastErrCode = 0;
    lastErrMessage = "";
  }

  public String sign(String docXML, String custXML) throws Exception{
    try{
      System.out.println("\tDocument XML:\n\t\t" + docXML);

      // Null or blank inputs fail before any hashing, and their message reaches the page only
      // through getLastErrorMessage.
      if( (docXML == null) || docXML.trim().equals("") ){
        throw new Exception("Document XML was not defined.");
      }

      System.out.println("\tCustomer XML:\n\t\t" + custXML);
      if( (custXML == null) || custXML.trim().equals("") ){
        throw new Exception("Customer XML was not defined.");
      }

      initErr();

      // signs the Base64 SHA-1 hash of the document rather than the document itself
      String hash = new StringHashSumGenerator().compute(docXML);
      return new XAdESBES().signBase64String(hash, custXML);
    } catch(Exception e){
      handleException(e);
      // The rethrown exception carries no message or cause; the detail survives only in
      // lastErrMessage.
      throw new Exception("");
    }
  }

  public boolean checkIntegrity(String docXML, String signatureXML) throws Exception{
    try{
      System.out.println("\tDocument XML:\n\t\t" + docXML);

      if( (docXML == null) || docXML.trim().equals("") ){
        throw new Exception("Document XML was not defined.");
      }

      System.out.println("\tSignature XML:\n\t\t" + signatureXML);
      if( (signatureXML == null) || signatureXML.trim().equals("") ){
        throw new Exception("Signature XML was not defined.");
      }

      initErr();

      // the signed content must equal the document's Base64 SHA-1 hash
      String hash = new StringHashSumGenerator().compute(docXML);

      String signedData = new XAdESBES().getSignedString(signatureXML);

      // Plain string equality: a document changed by even one character gives a different digest
      // and therefore false.
      return hash.equals(signedData);
    } catch(Exception e){
      handleException(e);
      throw new Exception("");
    }
  }

  /**
   * Unlike the other two methods, this takes no document and validates no input, so a null or
   * blank signature goes straight to the engine.
   */
  public boolean verify(String signatureXML) throws Exception{
    try{
      initErr();
      XMLDSigEngine xmlDSigner = new XMLDSigEngine();
      return xmlDSigner.verify(signatureXML);
    } catch(Exception e){
      handleException(e);
      throw new Exception("");
    }
  }

  public int getLastErrorCode(){
    return lastErrCode;
  }

  public String getLastErrorMessage(){
    return lastErrMessage;
  }

}
