/*
 * Holds one verification outcome as a numeric code and message.
 */
package md.deeplace.xsig.xmldsig;

public class VerificationResult {
   public int code = 0;
   public String message = "";   
}
