package md.deeplace.xsig.x509;

import java.util.Properties;

/**
*@package    md.deeplace.xsig.x509
*@class      RFC1779Factory
*
*<P>
*The RFC1779Factory class aimed to provide a map of the RFC1779 attribute
*keywords to the attribute names.
*</P>
*/

public class RFC1779Factory
{
   /**
    * Fills the supplied map with keyword-to-name pairs. Entries with these keys are overwritten
    * and other entries are left alone. Keys must be spelled exactly as they appear in the RFC1779
    * form of a subject, because getSubjectAttributes looks them up verbatim.
    */
   public static void fillUp( Properties rfc1779 )
   {
        rfc1779.setProperty( "CN",                 "commonName"              );
        rfc1779.setProperty( "L",                  "localityName"            );
        rfc1779.setProperty( "ST",                 "stateOrProvinceName"     );
        rfc1779.setProperty( "O",                  "organizationName"        );
        rfc1779.setProperty( "OU",                 "organizationalUnitName"  );
        rfc1779.setProperty( "C",                  "countryName"             );
        rfc1779.setProperty( "STREET",             "streetAddress"           );
        // In the RFC1779 form, attributes without a short keyword appear as "OID." followed by the
        // dotted identifier, so they are keyed that way here.
        rfc1779.setProperty( "OID.1.2.840.113549.1.9.1", "emailAddress"      );
        rfc1779.setProperty( "OID.2.5.4.5",        "serialNumber"            );
        rfc1779.setProperty( "OID.2.5.4.12",       "title"                   );
        rfc1779.setProperty( "OID.2.5.4.17",       "postalCode"              );
        rfc1779.setProperty( "OID.2.5.4.20",       "telephoneNumber"         );
        rfc1779.setProperty( "OID.2.5.4.41",       "name"                    );
   } // public static void fillUp( Properties rfc1779 )

   public static Properties getAttributeMap()
   {
        // Each call builds a new map, so changes made by one caller never reach another.
        Properties props = new Properties();

        fillUp( props );

        return props;
   } // public static Properties getAttributeMap()
} // public class RFC1779Factory
