package iaik.xml.crypto.xades;

import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Stand-in for the IAIK XML Security Toolkit's XAdES <code>SigningTime</code> property: the
 * time of signing as an xsd:dateTime.
 */
public class SigningTime extends XadesDOMStructure {

  private final Date time;

  public SigningTime(Date time) {
    this.time = time;
  }

  public Element marshal(Document doc, DOMCryptoContext context) {
    return createElement(doc, context, XMLNS, "SigningTime",
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(time));
  }
}
