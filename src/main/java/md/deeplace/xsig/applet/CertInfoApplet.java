/*
 * Applet whose public methods, called from the page, look up a certificate through X509Factory and
 * return its subject attributes as JSON. Failures never reach the caller: a method returns an
 * empty string and records the error in two fields, which getLastErrorCode and getLastErrorMessage
 * read. The page should therefore check those getters after each call. A call that completes
 * resets them to 0 and an empty message.
 */
package md.deeplace.xsig.applet;

import java.applet.Applet;
import java.security.cert.X509Certificate;

import md.deeplace.xsig.log.LogFactory;
import md.deeplace.xsig.utils.KeyHolder;
import md.deeplace.xsig.x509.X509Factory;

public class CertInfoApplet extends Applet{

  private SecurityManager secManager;
  /**
   * 0 after the last call succeeded and 1 after it failed.
   */
  private int lastErrCode = 0;
  private String lastErrMessage = "";

  public void init(){
    // the page's calls need the sandbox off while the applet lives; destroy() puts it back
    secManager = System.getSecurityManager();
    System.setSecurityManager(null);
  }

  public void start(){
    System.out.println("CertInfoApplet Ver2.2\n:: LOADING...");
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
    // Falls back to toString when the exception has no message, so the page still gets some text.
    lastErrMessage = (err.getMessage() != null) ? err.getMessage().trim() : err.toString();
    String msg = LogFactory.formatException(err);
    System.out.println(msg);
  }

  private void initErr(){
    lastErrCode = 0;
    lastErrMessage = "";
  }

  public String getJSON(String idnp, String idno){
    try{
      KeyHolder kh = null;
      String custXML = "";
      // Builds a Customer element from whichever identifiers are non-blank. For example, idnp "
      // 123 " with a blank idno gives "<Customer><IDNP>123</IDNP></Customer>". If both are blank,
      // the key holder stays null.
      if( (idnp != null) && !idnp.trim().equals("") ){ custXML += "<IDNP>" + idnp.trim() + "</IDNP>"; }
      if( (idno != null) && !idno.trim().equals("") ){ custXML += "<IDNO>" + idno.trim() + "</IDNO>"; }
      if( !custXML.trim().equals("") ){
        kh = new KeyHolder("<Customer>" + custXML + "</Customer>");
      }
      else{
        kh = null;
      }
      X509Certificate cert = X509Factory.getCertificate(kh, null, null);
      // The error state is cleared only once the certificate is found; a later failure in the JSON
      // conversion sets it back to 1.
      initErr();
      return X509Factory.toJSONSimple(X509Factory.getSubjectAttributes(cert));
    } catch(Exception e){
      handleException(e);
      return "";
    }
  }

  public String getJSON(String custXML){
    try{
      KeyHolder kh = null;
      if( (custXML != null) && !custXML.trim().equals("") ){
        kh = new KeyHolder(custXML);
      }
      X509Certificate cert = X509Factory.getCertificate(kh, null, null);
      initErr();
      return X509Factory.toJSONSimple(X509Factory.getSubjectAttributes(cert));
    } catch(Exception e){
      handleException(e);
      return "";
    }
  }

  public String getJSONFull(String custXML){
    try{
      KeyHolder kh = null;
      if( (custXML != null) && !custXML.trim().equals("") ){
        kh = new KeyHolder(custXML);
      }
      X509Certificate cert = X509Factory.getCertificate(kh, null, null);
      initErr();
      // Same lookup as getJSON(String), but it uses the full toJSON form instead of toJSONSimple.
      return X509Factory.toJSON(X509Factory.getSubjectAttributes(cert));
    } catch(Exception e){
      handleException(e);
      return "";
    }
  }

  public int getLastErrorCode(){
    return lastErrCode;
  }

  public String getLastErrorMessage(){
    return lastErrMessage;
  }

}
