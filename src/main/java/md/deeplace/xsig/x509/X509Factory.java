package md.deeplace.xsig.x509;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import md.deeplace.xsig.mscapi.KeyStoreFactory;
import md.deeplace.xsig.utils.KeyHolder;

/**
*@package    md.deeplace.xsig.x509
*@class      X509Factory
*
*<P>
*The X509Factory class aimed to provide the methods for managing the
*X.509 digital certificates.
*</P>
*/

public class X509Factory
{
   /*
   *Provider, is enabled by default.  We consider the SunMSCAPI provider as being regsitered.
   */
   public static final String DEFAULT_PROVIDER = "SunMSCAPI";

   /*
   *Name of the CryptoAPI provider.
   */
   public static final String CRYPTOAPI_PROVIDER = "CryptoAPI";

   /*
   *'Windows-MY' alias of the KeyStore which contains the certificates in the
   *'MY' store (local computer personal certificate) location.
   */
   public static final String   WIN_MY_STORE           = "Windows-MY"              ;

   /*
   *'Windows-ROOT' alias of the KeyStore which contains the certificates in the
   *'ROOT' store (local computer trusted root certificate authorities)
   * location.
   */
   public static final String   WIN_ROOT_STORE         = "Windows-ROOT"            ;

   /*
   *Qualified Certificate Statements extension OID.
   */
   public static final String   QCSTATEMENT_EXTENSION_OID           = "1.3.6.1.5.5.7.1.3";

   /*
   *Certificate Policies extension OID.
   */
   public static final String   CERTIFICATE_POLICIES_EXTENSION_OID  = "2.5.29.32";

   /**
    * Opens the key store used for certificate lookups. A blank store type is set to WIN_MY_STORE.
    * Only a blank provider name or DEFAULT_PROVIDER is accepted; any other name throws before a
    * store is opened.
    */
   private static KeyStore getKeyStore( String keyStoreType, String provider ) throws Exception
   {
        /* Is the supplied key store type */
        if( keyStoreType == null || keyStoreType.trim().equals("") )
        {
            keyStoreType = X509Factory.WIN_MY_STORE;
        }                     

        /*The key store provider */                                                                                                           
        KeyStore keyStore = null;                                                                     

        // Names are compared after trimming, so " SunMSCAPI " is accepted as the default provider.
        if( provider == null || provider.trim().equals("") || provider.trim().equals(X509Factory.DEFAULT_PROVIDER) )
        {
            // Security.getProvider returns null when no provider of this name is registered, so
            // the class depends on SunMSCAPI being present.
            Provider cspProvider = Security.getProvider( X509Factory.DEFAULT_PROVIDER );

            if( keyStoreType.equals(X509Factory.WIN_MY_STORE) )
            {
                keyStore = KeyStoreFactory.getMYKeyStore( cspProvider );
            }
            else
            {
                /*.... any other store of the provider, such as WIN_ROOT_STORE .... */
                keyStore = KeyStore.getInstance( keyStoreType, cspProvider );

                keyStore.load( null );
            } // else if( keyStoreType.equals(X509Factory.WIN_MY_STORE) )
        }
        else
        {
            throw new Exception( "The unregistered provider has been specified.\n"
                                 + "\tSpecified Provider Name: " + provider );
        } // else 

        /*.... please, return that which should be retrurned .... */
        return keyStore;
   } // private static KeyStore getKeyStore( String keyStoreType, String provider ) throws Exception

   /*
   *1. Returns the X.509 certificate that contains the corresponding elements
   *   extracting from the supplied key holder.
   *2. If the supplied key holder is 'null' then returns the very first
   *   certificate in the store.
   */
   public static X509Certificate getCertificate( KeyHolder kh, String storeType, String provider ) throws Exception
   {
        /* The X.509 certificate */
        X509Certificate cert = null;

        /*.... obtain the corresponding key store .... */
        KeyStore keyStore = X509Factory.getKeyStore( storeType, provider );

        /*.... instantiate the errot message .... */
        Exception ec = new Exception( "The system has not found the corresponding certificate." );
 
        /* If the supplied key holder instanse not initialized then find out the very first certificate */
        if( kh == null )
        {
            /*The store aliases list (Enumeration<String> alias) */
            Enumeration<String> aliasesList = keyStore.aliases();

            // With no key holder, the first alias in enumeration order is returned without any
            // validity check. If keyStore.aliases() is empty, execution falls through to the
            // search below.
            if( aliasesList.hasMoreElements() )
            {
                return (X509Certificate)keyStore.getCertificate( aliasesList.nextElement() );
            }
        } // if()

        /*.... try ..... */
        try
        {
             /*The store aliases list (Enumeration<String> alias) */
             Enumeration<String> aliasesList = KeyStoreFactory.getAliasesList( keyStore );


             /* Start the procedure for determination of the proper certificate ...... */
             while( aliasesList.hasMoreElements() )
             {
                  /* The alias of the obtained certificate entry */
                  String alias = aliasesList.nextElement();                

                  /*.... create an X.509 certificate object .... */
                  X509Certificate proccessedCert = (X509Certificate)keyStore.getCertificate( alias );

                  /* Extracting the certificate's subject */ 
                  String certSubject = X509Factory.getSubject( proccessedCert );   

                  /*Extract the certificate's issuer */ 
                  String issuer = proccessedCert.getIssuerX500Principal().toString();

                  /*
                  *Only the currently valid certificates whose subject contains 
                  *at least one element from the supplied key holder are considered.
                  */
                  if( X509Factory.isValidCert(proccessedCert) )
                  {
                        // A null kh reaches this point only when keyStore.aliases() returned
                        // nothing above.
                        if( kh.isExistInfoElement(certSubject) )
                        {
                             /*
                             *1. 'isPhysPersonCert' is a boolean Java type.
                             *2. Determines whether the certificate is related to the physical 
                             *   person or its a company. 
                             *3. If 'organizationName' presents in the certificate's subject then
                             *   it's a company.
                             */
                             Boolean isPhysPersonCert = X509Factory.isPhysPersonCertificate( proccessedCert );

                             /*
                             *Validate the 'organizationName' in the ceritificate subject.
                             */
                             if( (isPhysPersonCert) || (X509Factory.isDestOrgCertificate(kh,proccessedCert)) )
                             { 
                                  // Becomes true when proccessedCert is to replace the certificate
                                  // chosen so far.
                                  Boolean isUpdateCert = false;

                                  // Used only in the log line below; it plays no part in
                                  // selection.
                                  Boolean isQualifiedCert = X509Factory.isQualifiedCertificate( proccessedCert );
 
                                  /*
                                  *In case of several digital certificates of the sigle entity (one of them are company's, 
                                  *and others personal) - the personal one is preferred, otherwise the very latest.
                                  */
                                  Date certIssueDate = proccessedCert.getNotBefore();

                                  // Printed to standard output for every candidate that passes the
                                  // validity, key holder and organization filters.
                                  System.out.println( "\tProcessing the certificate.\n"
                                                    + "\t\tAlias name: \""                          + alias                + "\"" + ";\n"
                                                    + "\t\tCertificate's subject: \""               + certSubject          + "\"" + ";\n"
                                                    + "\t\tIssuer: \""                              + issuer               + "\"" + ";\n"
                                                    + "\t\tIssue Date: \""                          + certIssueDate        + "\"" + ";\n"
                                                    + "\t\tIs Physical Person Certificate: \""      + isPhysPersonCert     + "\"" + ";\n"
                                                    + "\t\tIs Qualified Certificate: \""            + isQualifiedCert      + "\""       
                                    );


                                  // Replacement rules: a personal certificate replaces a company
                                  // one, and between two of the same kind the later notBefore
                                  // wins. A company certificate never replaces a personal one, and
                                  // on an equal notBefore the one found first stays. Example:
                                  // company A, then personal B, then personal C issued after B
                                  // gives C. A company D issued after C still leaves C.
                                  if( cert != null )
                                  {
                                       /*
                                       *The certificate selected so far.
                                       */
                                       X509Certificate buffCert = cert;

                                       // The subject of the current choice is parsed again for
                                       // every new candidate.
                                       Boolean isBuffCertPhysPersonCert = X509Factory.isPhysPersonCertificate( buffCert );

                                       Date buffCertIssueDate = buffCert.getNotBefore(); 

                                       if( (isBuffCertPhysPersonCert == false) && (isPhysPersonCert == true) )
                                       {
                                            isUpdateCert = true;
                                       }               
                                       else if( ((isBuffCertPhysPersonCert == true) && (isPhysPersonCert == true)) 
                                              || ((isBuffCertPhysPersonCert == false) && (isPhysPersonCert == false)) )
                                       {
                                            // The comparison is strict, so a certificate with the
                                            // same notBefore does not replace the current choice.
                                            if( certIssueDate.after(buffCertIssueDate) )
                                            {
                                                isUpdateCert = true;
                                            } //if( certIssueDate.after(buffCertIssueDate) )
                                       } // else
  
                                  } // if( cert != null )
                                  else
                                  {
                                       // The first candidate that passes all filters is always
                                       // taken.
                                       isUpdateCert = true;
                                  } // else if( cert != null )

                                  if( isUpdateCert )
                                  {
                                       cert = proccessedCert;

                                       System.out.println( "\tThe certificate buffer has been updated." );
                                  } // if( isUpdateCert )
                                  else
                                  {
                                       System.out.println( "\tTrying the next certificate...\n" );
                                  } // else if( isUpdateCert )

                             } // if( (isPhysPersonCert) || ...

                        } // if( kh.isExistInfoElement(certSubject) )

                  } // if( X509Factory.isValidCert...

             } // while( aliasesList.hasMoreElements() )

        } // try
        catch( Exception e )
        {
            // Any failure during the search, whether from the store, kh or subject parsing,
            // surfaces as the same "not found" exception as a search that finds nothing.
            throw ec;
        } // catch( Excpetion e )      


        /* Whether the proper certificate isn't found */
        if( cert == null )
        {
            // Reached when no alias passed the validity, key holder and organization filters.
            throw ec;
        }

        /*.... please, return that which should be retrurned .... */
        return cert;     
   } // public static X509Certificate getCertificate( KeyHolder kh, String storeType, String provider ) throws Exception

  /*
  *Rturns an instance of the the 'X509Certficate' class with corresponding to
  *the supplied parameter valud;
  *1. The supplied parametr is the certificate's file (.cer).
  */
  public static X509Certificate getCertificate( String cerFilePath ) throws Exception
  {
       /* The X.509 certificate */
       X509Certificate cert = null;

       /*.... instantiate the errot message .... */
       Exception ec = new Exception( "The system has not found the corresponding certificate file." );

       /* try ... */
       try
       {
             File f = new File( cerFilePath );

             // canRead is also false for a path that does not exist, so a missing file ends in ec
             // as well.
             if( !f.canRead() )
             {
                   throw new IOException( " File " + f.toString() + " is unreadable" );
             } // if( !f.canRead() ) 

             FileInputStream fis = new FileInputStream( cerFilePath );

             /*.... the file is closed also when it holds no certificate .... */
             try
             {
                  // An "X.509" CertificateFactory reads either DER or Base64 encoding. Only the
                  // first certificate in the stream is returned.
                  CertificateFactory cf = CertificateFactory.getInstance( "X.509" );

                  cert = (X509Certificate)cf.generateCertificate( fis );
             } // try
             finally
             {
                  fis.close();
             } // finally
        } // try
        catch( Exception e )
        {
             // I/O and parsing errors, and a null path (new File(null) throws
             // NullPointerException), all become the same "file not found" exception.
             throw ec;
        } // catch( Excpetion e )      

        /*.... please, return that which should be retrurned .... */
        return cert;
  } // public static X509Certificate getCertificate( String cerFilePath ) throws Exception

   /*
   *Reuturns the X.500 distinguished name of the certificate's subject.
   *
   *@param certificate is the supplied X509 digital certificate; if 'null',
   *the very first certificate of the default store is used.
   *@return returns an X.500 distinguished name.
   */
   public static String getSubject( X509Certificate certificate ) throws Exception
   {
   
       /* If the certificate parameter wasn't specified. */
       if( certificate == null )
       {
             // A null certificate is replaced by the first alias of the default MY store, which
             // opens the store on every such call.
             certificate = X509Factory.getCertificate( null, null, null );
       }

       /* Returns an X.500 distinguished name */
       return certificate.getSubjectX500Principal().toString();
   } // public static String getSubject( X509Certificate certificate ) throws Exception

   /*
   *Returns the X.500 distinguished name of the certificate's subject in the
   *supplied format; without a format falls back to getSubject( certificate ).
   */
   public static String getSubject( X509Certificate certificate, String format ) throws Exception
   {
       /* If the certificate parameter wasn't specified. */
       if( certificate == null )
       {
             certificate = X509Factory.getCertificate( null, null, null );
       } // if( certificate == null )

       /* The certificate's subject */
       String cs = null;

       // A null, empty or blank format falls back to X500Principal.toString() through getSubject(
       // certificate ).
       if( (format == null) || (format.trim().equals("")) )
       {
            cs = X509Factory.getSubject( certificate );
       } // if( format == null )
       else
       {
            // X500Principal.getName accepts "RFC1779", "RFC2253" and "CANONICAL" and throws
            // IllegalArgumentException for any other format.
            cs = certificate.getSubjectX500Principal().getName( format );
       } // else if( format == null )

       return cs;
   } // public static String getSubject( X509Certificate certificate, String format ) throws Exception

   /*
   *Parses the RFC1779 form of the certificate's subject into a set of
   *attribute name / value pairs.
   */
   public static Properties getSubjectAttributes( X509Certificate certificate ) throws Exception
   {
       /*.... instantiate the properties and complete it with proper values .... */
       Properties subjectAttrs = new Properties();

       /*.... construct the mapping of RFC1779 attributes .... */
       Properties rfc1779 = RFC1779Factory.getAttributeMap();               

       /* Extracting the certificate's subject */
       String subject = X509Factory.getSubject( certificate, "RFC1779" );

        // Group 1 is the keyword, which has no quote, '=', comma or space. Group 2 is a quoted
        // value, which may contain commas. Group 3 is an unquoted value that runs to the next
        // comma. Example: CN="Unit, 1234567", OU=Sales yields ("CN", "Unit, 1234567") and ("OU",
        // "Sales").
        Pattern pattern = Pattern.compile( "([^\"=, ]*)=(?:(?:\"([^\"=]*)\")|([^\"=,]*))" );

        Matcher matcher = pattern.matcher( subject );

        while( matcher.find() )
        {
            /*.... the attribute name in string manner .... */
            String attrName = matcher.group(1).trim(); 
            // Keywords known to RFC1779Factory are replaced by their names, so CN becomes
            // commonName. Unknown keywords are kept as written.
            attrName = rfc1779.getProperty( attrName, attrName );

            String attrValue = "";

            /*.... the quoted attribute value .... */
            if( matcher.group(2) != null )
            {
                attrValue = matcher.group(2).trim();
            } // if( matcher.group(2) != null )

            /*.... the unquoted attribute value .... */
            if( matcher.group(3) != null )
            {
                attrValue = matcher.group(3).trim();
            } // if( matcher.group(3) != null )

            /*
            *1. Not allows to set or modify the property that contains an empty 
            *   (all but zero length) string. 
            */
            if( !attrName.equals("") && !attrValue.equals("") )
            {
                // Backed by a hash table, so a repeated attribute such as a second OU overwrites
                // the first and only the last value is kept.
                subjectAttrs.setProperty( attrName, attrValue );
            } // if( !attrName.equals("") && !attrValue.equals("") )
        } // while( matcher


       return subjectAttrs;
   } // public static Properties getSubjectAttributes( X509Certificate certificate ) throws Exception

   /*
   *1. Determines whether the certificate is related to the physical person
   *   or its a company. 
   *2. If 'organizationName' presents in the certificate's subject then
   *   it's a company.
   */
   public static Boolean isPhysPersonCertificate( X509Certificate cert ) throws Exception
   {
       /*.... instantiate the properties and complete it with proper values .... */
       Properties propSet = X509Factory.getSubjectAttributes( cert );       

       // An O attribute with an empty value was dropped by getSubjectAttributes, so such a
       // certificate also counts as personal.
       String org = propSet.getProperty( "organizationName" );

       if( org == null )
       {
            return true;
       } // if( org == null )

       /*.... please return that which should be returned .... */
       return false;
   } // public static Boolean isPhysPersonCertificate( X509Certificate cert ) throws Exception

   /*
   *Determines whether the certificate's 'organizationName' is one of the
   *elements of the supplied key holder.
   */
   public static Boolean isDestOrgCertificate( KeyHolder kh, X509Certificate cert ) throws Exception
   {
       /*.... instantiate the properties and complete it with proper values .... */
       Properties propSet = X509Factory.getSubjectAttributes( cert );

       // org is null when the subject has no organizationName. getCertificate calls this method
       // only after isPhysPersonCertificate returned false, so org is set there.
       String org = propSet.getProperty( "organizationName" );

       if( kh.isExistOneOfElements(org) )
       {
            return true;
       } // if( kh.isExistOneOfElements(org) )

       /*.... please return that which should be returned .... */
       return false;
   } // public static Boolean isDestOrgCertificate( KeyHolder kh, X509Certificate cert ) throws Exception

   /*
   *A certificate is considered qualified if it carries both the Qualified
   *Certificate Statements and the Certificate Policies extensions.
   */
   public static Boolean isQualifiedCertificate( X509Certificate cert ) throws Exception
   {
       /* Extensions flags */
       Boolean isQcStatementExtension = false;
       // Each extension counts whether it is marked critical or not, and both are required.
       Boolean isCertificatePolicies  = false;

       // getCriticalExtensionOIDs and getNonCriticalExtensionOIDs return null for a certificate
       // with no extensions, hence the null checks.
       Set<String> critSet = cert.getCriticalExtensionOIDs();

       if( (critSet != null) && (!critSet.isEmpty()) )
       {
            Iterator i = critSet.iterator();

            while( i.hasNext() )
            {
                 String oid = ((String)i.next()).trim();

                 if( oid.equals(X509Factory.QCSTATEMENT_EXTENSION_OID) )
                 {
                     /* Qualified Certificate Statement is TRUE. */
                     isQcStatementExtension = true;
                 } // if( oid.equals(X509Factory.QCSTATEMENT_EXTENSION_OID) )

                 if( oid.equals(X509Factory.CERTIFICATE_POLICIES_EXTENSION_OID) )
                 {
                     /* Certificate Policies is TRUE. */
                     isCertificatePolicies = true;
                 } // if( oid.equals(X509Factory.CERTIFICATE_POLICIES_EXTENSION_OID) )

            } // while( i.hasNext() )

       } // if( (critSet != null) && (!critSet.isEmpty()) )


       Set<String> nonCritSet = cert.getNonCriticalExtensionOIDs();

       if( (nonCritSet != null) && (!nonCritSet.isEmpty()) )
       {
            Iterator i = nonCritSet.iterator();

            while( i.hasNext() )
            {
                 String oid = ((String)i.next()).trim();
             
                 if( oid.equals(X509Factory.QCSTATEMENT_EXTENSION_OID) )
                 {
                     /* Qualified Certificate Statement is TRUE. */
                     isQcStatementExtension = true;
                 } // if( oid.equals(X509Factory.QCSTATEMENT_EXTENSION_OID) )

                 if( oid.equals(X509Factory.CERTIFICATE_POLICIES_EXTENSION_OID) )
                 {
                     /* Certificate Policies is TRUE. */
                     isCertificatePolicies = true;
                 } // if( oid.equals(X509Factory.CERTIFICATE_POLICIES_EXTENSION_OID) )

            } // while( i.hasNext() )

       } // if( (nonCritSet != null) && (!nonCritSet.isEmpty()) )


       if( isQcStatementExtension && isCertificatePolicies )
       {
            return true;
       } // if( isQcStatementExtension && isCertificatePolicies )

       /*.... please return that which should be returned .... */
       return false;
   } // public static Boolean isQualifiedCertificate( X509Certificate cert ) throws Exception

   /*
   *Check wheter the supplied certificate is valid.
   */
   public static Boolean isValidCert( X509Certificate cert )
   {
       try
       {
           // Checks against the current system time. checkValidity throws only the two exceptions
           // caught below, so any other outcome means valid.
           cert.checkValidity();
       } // try
       catch( CertificateExpiredException cee )
       {
           return false;
       } // catch( CertificateExpiredException cee )
       catch( CertificateNotYetValidException cnyve )
       {
           return false;
       } // catch( CertificateNotYetValidException cnyve )

       return true;
   } // public static Boolean isValidCert( X509Certificate cert )

   /*
   *Escapes the backslashes and quotes of an attribute value for a JSON string.
   */
   private static String escapeJSON( String value )
   {
       return value.replace( "\\", "\\\\" ).replace( "\"", "\\\"" );
   } // private static String escapeJSON( String value )

   /*
   *Form a JSON containing the certificate subject's attiributes.
   */
    public static String toJSON( Properties subjectAttrs )
    {
        /* Buuffer for the JSON form */
        String subj     = "";
        String attrName = "", attrValue = "";

        // Output order follows the Properties hash table, not the order of attributes in the
        // subject.
        Set s = subjectAttrs.entrySet();

        Iterator iterator = s.iterator();

        /*.... loop .... */
        while( iterator.hasNext() )
        {
             Map.Entry entry = (Map.Entry)iterator.next();

             /* The atribute's name and value */
             attrName = (String)entry.getKey();
             attrValue = X509Factory.escapeJSON( (String)entry.getValue() );

             System.out.println( "\tProcessing property.\n"
                                       + "\t\tName: \""   + attrName   + "\";\n" 
                                       + "\t\t"
                                       + "Value: \"" + attrValue + "\";"
                             );
             
             /* Splits a value of the form "<name>, <identification number>" */
             Pattern pattern = Pattern.compile( "^([^\",]*)[, ]+([0-9]{5,}?)$" );

             // The pattern needs a name without quotes or commas, then at least one comma or
             // space, then five or more digits at the end. The $ anchor makes the lazy {5,}? still
             // take every digit. Example: "Unit SRL, 1234567" splits into "Unit SRL" and
             // "1234567". "12345" alone fails because a separator is required.
             if( attrName.equals("commonName") || attrName.equals("name") )
             {
                 // Used only when the value carries no trailing number. The serialNumber entry is
                 // still emitted under its own key by the last branch.
                 String serialNumber = X509Factory.escapeJSON( subjectAttrs.getProperty( "serialNumber", "" ).trim() );

                 System.out.println( "serialNumber=\"" + serialNumber + "\"" );

                 Matcher matcher = pattern.matcher( attrValue ); 

                 // The if below runs matches() again from the start of the value, so these
                 // printouts change neither the branch taken nor the groups read.
                 System.out.println( attrName + ", matcher.matches() - " + matcher.matches() );
                 System.out.println( attrName + ", matcher.find() - " + matcher.find() );

                 // A matching value becomes a nested object with "name" and "idnp" members.
                 if( matcher.matches() )
                 {
                       subj += "\t\t\t\t" +  "\""               
                             + attrName                         
                             + "\": "
                             + "{" + "\n"
                             + "\t\t\t\t\t" 
                             + "\"name\": "                     
                             + "\""
                             + matcher.group(1).trim()
                             + "\","   + "\n"
                             + "\t\t\t\t\t" 
                             + "\"" 
                             + "idnp"                    // "IDENTIFCATION_NUMBER" 
                             + "\": "  
                             + "\""
                             + matcher.group(2).trim()
                             + "\""    + "\n"
                             + "\t\t\t\t"
                             + "}";

                 } // if( matcher.matches() )
                 else if( !serialNumber.trim().equals("") )
                 {
                        // Without a number in the value, a non-blank serialNumber is emitted as a
                        // sibling "idnp" member next to the unchanged value.
                        subj += "\t\t\t\t" +  "\""             
                             + attrName                 
                             + "\": "  
                             + "\"" 
                             + attrValue
                             + "\"," + "\n"
                             + "\t\t\t\t" +  "\""              
                             + "idnp"                  // "IDENTIFICATION_NUMBER" 
                             + "\": "  
                             + "\"" 
                             + serialNumber
                             + "\"";                                
                 } // else if( !serialNumber.trim().equals("") )
                 else
                 {
                        subj += "\t\t\t\t" +  "\""              
                             + attrName               
                             + "\": " 
                             + "\""
                             + attrValue 
                             + "\"";
                 } // else if( matcher.matches() )
             }
             else if( attrName.equals("organizationName") || attrName.equals("organizationalUnitName") )
             {
                 // Company attributes use the key "idno" and have no serialNumber fallback.
                 Matcher matcher = pattern.matcher( attrValue ); 

                 System.out.println( attrName + ", matcher.matches() - " + matcher.matches() );
                 System.out.println( attrName + ", matcher.find() - " + matcher.find() );

                 if( matcher.matches() )
                 {
                       subj += "\t\t\t\t" +  "\""               
                             + attrName                         
                             + "\": " + "{" + "\n"
                             + "\t\t\t\t\t" + "\"name\": "                     
                             + "\""
                             + matcher.group(1).trim()
                             + "\"," + "\n"
                             + "\t\t\t\t\t" + "\"" 
                             + "idno"                    // "IDENTIFCATION_NUMBER" 
                             + "\": "  
                             + "\""
                             + matcher.group(2).trim()
                             + "\"" + "\n"
                             + "\t\t\t\t" + "}";
                 }
                 else
                 {
                       subj += "\t\t\t\t\"" + attrName + "\": " + "\"" + attrValue + "\"";
                 }
             }// if( attrName.equals( "commonName" ) || ...
             else
             {
                       subj += "\t\t\t\t\"" + attrName + "\": " + "\"" + attrValue + "\"";
             } // else if( attrName.equals( "commonName" ) || ...

             // Every entry adds exactly one member, so placing a comma only when another entry
             // follows keeps the members valid and leaves none after the last.
             if( iterator.hasNext() )
             {
                 subj += ",";
             }

           /* Carriage return */
           subj = subj + "\n";

        } // while( iterator.hasNext() )

           // The members are wrapped as {"Key":{"X509Certificate":{"Subject":{...}}}}, which is
           // why they carry four tabs. An empty map gives an empty Subject object.
           subj = "{" + "\n"
                + "\t"    + "\"Key\": {"                    + "\n"
                + "\t\t"    + "\"X509Certificate\": {"       + "\n"
                + "\t\t\t"    + "\"Subject\": {"            + "\n"
                + subj
                + "\t\t\t" + "}"                            + "\n"
                + "\t\t"    + "}"                           + "\n"
                + "\t"    + "}"                             + "\n"
                + "}";

        /*.... please return that which should be returned .... */
        return subj;
    } // public static String toJSON( Properties subjectAttrs )

    /**
     * Follows the same rules as toJSON but produces one flat object with upper-cased keys, and the
     * split parts become sibling members. Example: commonName "Unit, 1234567" gives "COMMONNAME":
     * "Unit" and "IDNP": "1234567".
     */
    public static String toJSONSimple( Properties subjectAttrs )
    {
        /* Buuffer for the JSON form */
        String subj     = "";
        String attrName = "", attrValue = "";

        Set s = subjectAttrs.entrySet();

        Iterator iterator = s.iterator();

        /*.... loop .... */
        while( iterator.hasNext() )
        {
             Map.Entry entry = (Map.Entry)iterator.next();

             /* The atribute's name and value */
             attrName  = ((String)entry.getKey()).toUpperCase();
             attrValue = X509Factory.escapeJSON( (String)entry.getValue() );

             System.out.println( "\tProcessing property.\n"
                                       + "\t\tName: \""   + attrName   + "\";\n" 
                                       + "\t\t"
                                       + "Value: \"" + attrValue + "\";"
                             );
             
             /* Splits a value of the form "<name>, <identification number>" */
             Pattern pattern = Pattern.compile( "^([^\",]*)[, ]+([0-9]{5,}?)$" );

             if( attrName.equals( "commonName".toUpperCase() ) || attrName.equals( "name".toUpperCase() ) )
             {
                 String serialNumber = X509Factory.escapeJSON( subjectAttrs.getProperty( "serialNumber", "" ).trim() );

                 System.out.println( "serialNumber=\"" + serialNumber + "\"" );

                 Matcher matcher = pattern.matcher( attrValue ); 

                 if( matcher.matches() )
                 {
                       subj += "\t" 
                             + "\"" 
                             + attrName.toUpperCase()                         
                             + "\": "
                             + "\""
                             + matcher.group(1).trim()
                             + "\"" + "," + "\n"
                             + "\t" 
                             + "\"" 
                             + "IDNP" 
                             + "\": "  
                             + "\""
                             + matcher.group(2).trim()
                             + "\"";

                 } // if( matcher.matches() )
                 else if( !serialNumber.trim().equals("") )
                 {
                        subj += "\t" 
                             +  "\""             
                             + attrName.toUpperCase()                 
                             + "\": "  
                             + "\"" 
                             + attrValue
                             + "\"" 
                             + "," + "\n"
                             + "\t" 
                             + "\""
                             + "IDNP" 
                             + "\": "
                             + "\"" 
                             + serialNumber
                             + "\"";                                
                 } // else if( !serialNumber.trim().equals("") )
                 else
                 {
                        subj += "\t" 
                             + "\""              
                             + attrName.toUpperCase()                 
                             + "\": " 
                             + "\""
                             + attrValue 
                             + "\"";
                 } // else if( matcher.matches() )
             }
             else if( attrName.equals( "organizationName".toUpperCase() ) || attrName.equals( "organizationalUnitName".toUpperCase() ) )
             {
                 // Company attributes get an "IDNO" sibling and have no serialNumber fallback.
                 Matcher matcher = pattern.matcher( attrValue ); 

                 if( matcher.matches() )
                 {
                       subj += "\t" 
                             + "\"" 
                             + attrName                         
                             + "\": "
                             + "\""
                             + matcher.group(1).trim()
                             + "\"" + "," + "\n"
                             + "\t" 
                             + "\"" 
                             + "IDNO"
                             + "\": "
                             + "\""
                             + matcher.group(2).trim()
                             + "\"";
                 }
                 else
                 {
                       subj += "\t\"" + attrName + "\": " + "\"" + attrValue + "\"";
                 }
             }// if( attrName.equals( "commonName" ) || ...
             else
             {
                       subj += "\t\"" + attrName + "\": " + "\"" + attrValue + "\"";
             } // else if( attrName.equals( "commonName" ) || ...

             if( iterator.hasNext() )
             {
                 subj += ",";
             } // if( iterator.hasNext() )

           /* Carriage return */
           subj = subj + "\n";

        } // while( iterator.hasNext() )

           // Members are placed directly in the top-level object, one tab deep. An empty map gives
           // "{\n}".
           subj = "{" + "\n"
                + subj
                + "}";

        /*.... please return that which should be returned .... */
        return subj;
    } // public static String toJSONSimple( Properties subjectAttrs )
} // public class X509Factory
