/*
 * Opens the Windows-MY key store through a provider, then reaches by reflection into the store's
 * internal entry list and appends a hash of each entry's first certificate to its alias. The
 * reflection helpers find members by name on one class only and make them accessible first. The
 * remaining methods list the renamed aliases and fetch a private key entry by one of them.
 */
package md.deeplace.xsig.mscapi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public class KeyStoreFactory {

	@SuppressWarnings("rawtypes")
	private static Object getField(Class cls, Object instance, String field) throws Exception {
		Field[] flds = cls.getDeclaredFields();
		for(int i = 0; i < flds.length; ++i) {
			Field fld = flds[i];
			if (fld.getName().equals(field)) {
				fld.setAccessible(true);
				return fld.get(instance);
			}
		}
		throw new Exception("Field not found");
	}

	private static Object executeMethod(Object instance, String method) throws Exception {
		// Matches by name alone among the runtime class's own declared methods, so with overloads
		// the first one returned is invoked; inherited methods are never found.
		Method[] methods = instance.getClass().getDeclaredMethods();
		for(int i = 0; i < methods.length; ++i) {
			Method met = methods[i];
			if (met.getName().equals(method)) {
				met.setAccessible(true);
				return met.invoke(instance);
			}
		}
		throw new Exception("Method not found");
	}

	private static Object executeMethod(Object instance, String method, Object[] args) throws Exception {
		Method[] methods = instance.getClass().getDeclaredMethods();
		for(int i = 0; i < methods.length; ++i) {
			Method met = methods[i];
			if (met.getName().equals(method)) {
				met.setAccessible(true);
				return met.invoke(instance, args);
			}
		}
		throw new Exception("Method not found");
	}
	
	public static KeyStore getMYKeyStore(Provider provider) throws KeyStoreException, Exception {
		KeyStore ks = KeyStore.getInstance("Windows-MY", provider);
		ks.load(null);
		Object keystorespi = getField(ks.getClass(), ks, "keyStoreSpi");
		@SuppressWarnings("unchecked")
		Collection<Object> entries = (Collection<Object>) getField(keystorespi.getClass().getSuperclass(), keystorespi, "entries");
		Iterator<Object> iter = entries.iterator();
		while (iter.hasNext()) {
			Object entry = iter.next();
			X509Certificate[] x509s = (X509Certificate[]) executeMethod(entry, "getCertificateChain");
			if (x509s != null) {
				if (x509s.length > 0) {
					// For example, an entry with alias "John" whose first certificate hashes to
					// -15 becomes "John -15"; entries with a null or empty chain keep their alias.
					String certHash = new Integer(x509s[0].hashCode()).toString();
					String newAlias = (String) executeMethod(entry,"getAlias") + " " + certHash;  
					executeMethod(entry,"setAlias",new Object[]{newAlias});
				}
			}
		}
		return ks;
	}
	
	public static KeyStore getMYKeyStore() throws KeyStoreException, Exception {
		// If the provider is not installed, getProvider returns null and KeyStore.getInstance
		// rejects the null provider with IllegalArgumentException.
		Provider provider = Security.getProvider("SunMSCAPI");
		return getMYKeyStore(provider);
	}
	
	public static Enumeration<String> getAliasesList(KeyStore store) throws KeyStoreException {
		Enumeration<String> aliasesList = store.aliases();
		String aliases = "";
		int i = 0;
		while(aliasesList.hasMoreElements())  {
			String alias = aliasesList.nextElement();
			aliases += "\t\t" + new Integer(++i).toString() + ": " + alias + ";\n";
		}
		System.out.println("\tAliases list obtained from Windows-MY store:\n" + aliases);
		// The printing loop above has used up the first enumeration, so a fresh one is returned.
		return store.aliases();
	}
	
	public static KeyStore.PrivateKeyEntry getPrivateKey(
			                      KeyStore store, 
			                      String alias) 
			throws NoSuchAlgorithmException, UnrecoverableEntryException,
			       KeyStoreException {
		// Returns null if the alias has no entry, and throws ClassCastException if the entry is
		// not a private key entry.
		return (KeyStore.PrivateKeyEntry) store.getEntry(
				alias,
				new KeyStore.PasswordProtection("".toCharArray())
		);
	}
	
}
