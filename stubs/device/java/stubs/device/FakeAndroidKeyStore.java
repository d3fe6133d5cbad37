/*
 * Adds an in-memory "AndroidKeyStore" provider to the JVM once; its key store and AES key
 * generator share the static KEYS map, so a key generated for a spec's alias is what getKey with
 * that alias later returns, from any key store instance, until it is deleted.
 */
package stubs.device;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Robolectric has no "AndroidKeyStore" JCA provider, so MasterKey.Builder.build() fails with
 * "KeyStoreException: AndroidKeyStore not found". This registers an in-memory stand-in:
 * KeyStore "AndroidKeyStore" (a map) and KeyGenerator "AES" for that provider (software AES keys
 * stored under KeyGenParameterSpec's alias). Enough for MasterKey + EncryptedSharedPreferences
 * (Tink then encrypts with the JDK's AES/GCM). Works on OpenJDK/Temurin, which do not require
 * JCE providers to be signed.
 */
public final class FakeAndroidKeyStore {
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private FakeAndroidKeyStore() {}

    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new FakeProvider());
        }
    }

    static final class FakeProvider extends Provider {
        FakeProvider() {
            super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for Robolectric tests");
            put("KeyStore.AndroidKeyStore", FakeKeyStore.class.getName());
            put("KeyGenerator.AES", FakeAesKeyGenerator.class.getName());
        }
    }

    public static final class FakeKeyStore extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Load and store do nothing here: keys live only in KEYS for the life of this JVM, whereas
         * Android's key store keeps them across app runs.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class FakeAesKeyGenerator extends KeyGeneratorSpi {
        private String alias;
        private int keySize = 256;

        @Override protected void engineInit(SecureRandom random) {}
        @Override protected void engineInit(int keySize, SecureRandom random) { this.keySize = keySize; }

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            try { // android.security.keystore.KeyGenParameterSpec, read reflectively (sandbox class loader)
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (size > 0) keySize = size;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("expected a KeyGenParameterSpec, got " + spec, e);
            }
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator software = KeyGenerator.getInstance("AES", "SunJCE");
                software.init(keySize);
                SecretKey key = software.generateKey();
                if (alias != null) KEYS.put(alias, key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
